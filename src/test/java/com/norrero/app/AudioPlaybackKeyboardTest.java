/*
 * Each test starts a fresh AppHost, plays host commands and compares the printed output exactly,
 * then destroys the host. Some tests also change the activity's AudioManager or window directly,
 * to set up state that the next script must react to or restore.
 */
package com.norrero.app;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.media.AudioManager;
import android.view.Window;

import androidx.core.view.WindowCompat;

import com.norrero.app.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio, playback, window and keyboard jobs, each played through the host as ./run plays it. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackKeyboardTest {
    /**
     * Prefixes of a "show audio" line; tests append the focus flag.
     */
    private static final String NORMAL = "audio mode=NORMAL speaker=false commDevice=none focus=";
    private static final String SCO = "audio mode=IN_COMMUNICATION speaker=false commDevice=BLUETOOTH_SCO focus=";
    /**
     * The resolve text of a plugin call that succeeded, ending in a newline.
     */
    private static final String OK = " resolve {\"success\":true}\n";
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @After
    public void destroy() throws Exception {
        // Each test ends by destroying the host, so services and listeners do not carry over to
        // the next test.
        host.exec(0, "destroy");
    }

    /** Plays the lines and returns what the host printed for them. */
    private String run(String script) throws Exception {
        // Clearing first makes the result cover only this script's output.
        host.output.clear();
        for (String line : script.split("\n")) host.exec(0, line);
        // Called once after all lines; the expected texts show that a call's late resolve or event
        // can appear after its own line.
        host.finish();
        // Output ends with a newline to match the text blocks, which end with one.
        return String.join("\n", host.output) + "\n";
    }

    private AudioManager audio() {
        // Uses the host activity's AudioManager, the one the plugins observe, so changes made here
        // act as outside changes.
        return host.activity.getSystemService(AudioManager.class);
    }

    @Test
    public void systemAppearance() throws Exception {
        // darkIcons true shows up as lightIcons=true, and the one background colour is applied to
        // both bars.
        String applied = "window keepScreenOn=false statusBar=#ff112233 navBar=#ff112233 lightIcons=true privacyCover=false\n";
        // A request without background, or with a colour that does not parse, is rejected and
        // leaves the applied colours in place.
        assertEquals("SystemAppearance.apply resolve {}\n" + applied
                + "SystemAppearance.apply reject background is required\n"
                + "SystemAppearance.apply reject invalid background color: blue-ish\n", run("""
                call SystemAppearance.apply {"background":"#112233","darkIcons":true}
                show window
                call SystemAppearance.apply {"darkIcons":false}
                call SystemAppearance.apply {"background":"blue-ish"}"""));
        // Something else repaints the bars; a configuration change brings the last good request back.
        Window window = host.activity.getWindow();
        window.setStatusBarColor(Color.BLACK);
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(false);
        // After the bars are repainted black, a configuration change reapplies the #112233
        // request.
        assertEquals(applied, run("config-change night\nshow window"));
    }

    @Test
    public void audioRoute() throws Exception {
        run("listen AudioRoute audioRouteChanged\ncall AudioRoute.startListening {}");
        // Puts the audio into communication mode with the speaker on, so the first headset event
        // has something to reset.
        audio().setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio().setSpeakerphoneOn(true);
        String event = "event AudioRoute.audioRouteChanged {\"connected\":";
        // Events fire only when the connected state flips: the wired headset raises connected true
        // and resets audio to NORMAL with the speaker off. Adding A2DP and removing the headset
        // raise nothing, and removing A2DP raises connected false.
        assertEquals(event + "true}\n" + NORMAL + "false\n" + event + "false}\nAudioSession.configureForRecording" + OK, run("""
                device add WIRED_HEADSET
                show audio
                device add BLUETOOTH_A2DP
                device remove WIRED_HEADSET
                device remove BLUETOOTH_A2DP
                call AudioSession.configureForRecording {}"""));
        // While recording, a new output leaves the routing alone.
        audio().setSpeakerphoneOn(true);
        // After stopListening, removing the A2DP device raises no event.
        assertEquals(event + "true}\naudio mode=NORMAL speaker=true commDevice=none focus=true\nAudioRoute.stopListening" + OK, run("""
                device add BLUETOOTH_A2DP
                show audio
                call AudioRoute.stopListening {}
                device remove BLUETOOTH_A2DP"""));
    }

    @Test
    public void audioSession() throws Exception {
        String recording = "AudioSession.configureForRecording" + OK;
        String playback = "AudioSession.configureForPlayback" + OK;
        // With an SCO device present, recording waits: audio stays NORMAL until BLUETOOTH_CONNECT
        // is granted, then switches to IN_COMMUNICATION on SCO. The call resolves only at "sco
        // connected". preferBuiltInMic recording ends in NORMAL with focus held.
        assertEquals(recording + NORMAL + "true\n" + playback + NORMAL + "false\n"
                + NORMAL + "false\n" + SCO + "false\n" + recording + SCO + "true\n"
                + playback + recording + recording + NORMAL + "true\n", run("""
                call AudioSession.configureForRecording {}
                show audio
                call AudioSession.configureForPlayback {}
                wait 600
                show audio
                device add BLUETOOTH_SCO
                call AudioSession.configureForRecording {}
                show audio
                grant BLUETOOTH_CONNECT
                show audio
                sco connecting
                sco connected
                show audio
                call AudioSession.configureForPlayback {}
                call AudioSession.configureForRecording {}
                wait 2500
                call AudioSession.configureForRecording {"preferBuiltInMic":true}
                show audio"""));
        // A second setup while the first still waits for SCO settles the first; the connection answers the second.
        assertEquals(recording + recording + SCO + "true\n", run("""
                call AudioSession.configureForRecording {}
                call AudioSession.configureForRecording {}
                sco connected
                show audio"""));
    }

    @Test
    public void backgroundPlayback() throws Exception {
        // The start intent the host records for the service.
        String service = "service #Intent;component=com.norrero.app/.BackgroundPlaybackService;end\n";
        String enable = "BackgroundPlayback.enable" + OK;
        String disable = "BackgroundPlayback.disable" + OK;
        // Prefix of the wake-lock line, followed by held=true or false.
        String lock = "wakelock playerapp:background-playback held=";
        // Two enables and a playing setNowPlaying start the service once and post notification
        // 9001 with the song as title, the singer as text and a single action. They also hold the
        // wake lock. The button sends pause because the state is playing, and a tap reports the
        // stored route, with the slash escaped in JSON.
        assertEquals(enable + enable + "BackgroundPlayback.setNowPlaying" + OK + "started " + service
                + "notification 9001 channel=background-playback title=Song text=Singer actions=[暂停]\n" + lock + "true\n"
                + "event BackgroundPlayback.audioCommand {\"command\":\"pause\"}\n"
                + "event BackgroundPlayback.playerRoute {\"route\":\"\\/player\\/7\"}\n", run("""
                listen BackgroundPlayback audioCommand
                listen BackgroundPlayback playerRoute
                call BackgroundPlayback.enable {}
                call BackgroundPlayback.enable {}
                call BackgroundPlayback.setNowPlaying {"playing":true,"title":"Song","artist":"Singer","position":3,"duration":200,"route":"/player/7"}
                show started
                show notifications
                show wakelock
                press-playback-action
                tap-playback"""));
        // The first look clears what the WebView saw before the pause.
        String pause = "show webview\npause\nshow webview\nresume";
        // Index 1 is the second "show webview": while playback is enabled, a pause ends with
        // onResume and resumeTimers recorded on the WebView.
        assertEquals("webview calls=[onResume, resumeTimers]", run(pause).split("\n")[1]);
        // Enables are counted: after one disable the lock is still held, and the second disable
        // stops the service and releases the lock. The started line shows the toggle intent from
        // the button press. Reset ends two enables in one call.
        assertEquals(disable + lock + "true\n" + disable
                + "started service #Intent;action=com.norrero.app.action.TOGGLE_PLAYBACK;component=com.norrero.app/.BackgroundPlaybackService;end\n"
                + "stopped " + service + lock + "false\n" + enable + enable + "BackgroundPlayback.reset" + OK
                + "started " + service + "stopped " + service, run("""
                call BackgroundPlayback.disable {}
                show wakelock
                call BackgroundPlayback.disable {}
                show started
                show notifications
                show wakelock
                call BackgroundPlayback.enable {}
                call BackgroundPlayback.enable {}
                call BackgroundPlayback.reset {}
                show started"""));
        // Once playback is disabled, a pause leaves no calls on the WebView.
        assertEquals("webview calls=[]", run(pause).split("\n")[1]);
        // An open-player intent that starts the app waits for the page to listen.
        assertEquals("event BackgroundPlayback.playerRoute {\"route\":\"\\/player\\/9\"}\n", run("""
                destroy
                intent {"action":"com.norrero.app.action.OPEN_PLAYER","extras":{"playerRoute":"/player/9"}}
                listen BackgroundPlayback playerRoute"""));
    }

    @Test
    public void privacyScreen() throws Exception {
        String window = "window keepScreenOn=false statusBar=#ff757575 navBar=#ff000000 lightIcons=false privacyCover=";
        // The cover appears on pause and on focus loss, and goes away on resume and on focus gain.
        assertEquals(window + "true\n" + window + "false\n" + window + "true\n" + window + "false\n",
                run("pause\nshow window\nresume\nshow window\nfocus false\nshow window\nfocus true\nshow window"));
    }

    @Test
    public void keyboard() throws Exception {
        // With an input focused and the IME shown, the parent shrinks to 282 at once, but the
        // WebView keeps 470 at 200 ms and only follows after 300 ms. After parent-layout and a
        // focus cycle, the WebView takes the parent's 200. With no focused input the layout
        // returns to 470, and destroy gives the WebView -1, which is MATCH_PARENT.
        assertEquals("""
                layout ime=true parent.height=282 parent.lp=-1/0 webView.lp=470
                layout ime=true parent.height=282 parent.lp=-1/0 webView.lp=470
                layout ime=true parent.height=282 parent.lp=-1/0 webView.lp=282
                layout ime=true parent.height=200 parent.lp=200/40 webView.lp=200
                layout ime=false parent.height=470 parent.lp=-1/0 webView.lp=470
                layout ime=false parent.height=470 parent.lp=-1/0 webView.lp=-1
                """, run("""
                page-focus input
                ime true
                show layout
                wait 200
                show layout
                wait 100
                show layout
                parent-layout 200 40
                focus false
                focus true
                wait 600
                show layout
                page-focus none
                focus false
                focus true
                wait 600
                show layout
                destroy
                show layout"""));
    }
}
