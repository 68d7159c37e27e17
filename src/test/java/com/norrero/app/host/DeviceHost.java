/*
 * Plays the system's side of audio, playback, window and keyboard jobs, and runs the app's started
 * services. `exec` handles lines that change audio devices, send SCO broadcasts, fire the playback
 * notification, show or hide the IME, set layout, change the night mode or destroy the activity.
 * `show` prints audio, wake lock, layout and WebView state, and `answer` replies to the page focus
 * script using the `page-focus` setting. `attach` must run for each new activity so IME changes
 * reach the window as insets. `runServices` drains Robolectric's queues of started and stopped
 * services, keeping one controller per service class.
 */
package com.norrero.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** The system's part for audio, playback, window and keyboard jobs, and started services run as the system runs them. */
final class DeviceHost {
    /**
     * Indexed by AudioManager.getMode(), whose values 0 to 3 are NORMAL, RINGTONE, IN_CALL and
     * IN_COMMUNICATION.
     */
    private static final String[] MODES = {"NORMAL", "RINGTONE", "IN_CALL", "IN_COMMUNICATION"};

    private final AppHost host;
    /**
     * Keyed by service class name; an entry exists from a service's first start until its stop.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One line per started or stopped service intent seen, including intents for other packages
     * that are not run.
     */
    final List<String> serviceLog = new ArrayList<>();
    /**
     * Set by `page-focus`; answer() reports it as the page's focus check.
     */
    private boolean pageFocusOnInput;
    /**
     * Each built device gets the next id, starting at 100, so devices of the same type stay
     * distinct.
     */
    private int nextDeviceId = 100;
    /**
     * Incremented before each start, so the first start id passed to a service is 1.
     */
    private int nextStartId;

    DeviceHost(AppHost host) {
        this.host = host;
    }

    /** For each new MainActivity: the IME's visibility reaches the window as insets. */
    void attach() {
        // The shadow calls imeInsets with the new visibility on every show or hide request.
        shadowOf(host.activity.getSystemService(InputMethodManager.class)).setSoftInputVisibilityHandler(this::imeInsets);
    }

    /** Runs one host line of this class; false if the line is not one of them. */
    boolean exec(String[] parts) throws Exception {
        switch (parts[0]) {
            case "device":
                device(parts[1].equals("add"), parts[2]);
                return true;
            case "sco": {
                // The SCO state constant is looked up by name, for example `sco connected` reads
                // SCO_AUDIO_STATE_CONNECTED.
                int state = ReflectionHelpers.getStaticField(AudioManager.class, "SCO_AUDIO_STATE_" + parts[1].toUpperCase());
                host.activity.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
                        .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
                return true;
            }
            case "press-playback-action":
                // Fires the first action's PendingIntent of the posted playback notification.
                playbackNotification().actions[0].actionIntent.send();
                return true;
            case "tap-playback":
                playbackNotification().contentIntent.send();
                // Sending the content intent only records the activity start, so the next started
                // activity is handed to the host to deliver.
                host.deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
                return true;
            case "ime": {
                InputMethodManager imm = host.activity.getSystemService(InputMethodManager.class);
                View webView = host.bridge().getWebView();
                // `true` shows the keyboard for the WebView; any other value hides it using the
                // WebView's window token.
                if (Boolean.parseBoolean(parts[1])) imm.showSoftInput(webView, 0);
                else imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
                return true;
            }
            case "page-focus":
                // Only the value `input` sets the flag; any other value clears it.
                pageFocusOnInput = parts[1].equals("input");
                return true;
            case "parent-layout": {
                View parent = (View) host.bridge().getWebView().getParent();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
                // Sets the height and bottom margin of the WebView's parent from the two numbers
                // on the line.
                lp.height = Integer.parseInt(parts[1]);
                lp.bottomMargin = Integer.parseInt(parts[2]);
                parent.setLayoutParams(lp);
                return true;
            }
            case "config-change": {
                Configuration config = new Configuration(host.activity.getResources().getConfiguration());
                // Clears only the night bits of uiMode and sets yes for `night`, no otherwise,
                // keeping the other uiMode bits.
                config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                        | (parts[1].equals("night") ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
                host.controller.configurationChange(config);
                return true;
            }
            case "destroy":
                // Already destroyed is a no-op. Pause runs only from RESUMED, so the controller
                // moves through pause, stop and destroy in order.
                if (host.activity.isDestroyed()) return true;
                if (host.activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) host.controller.pause();
                host.controller.stop().destroy();
                return true;
            default:
                return false;
        }
    }

    /** Prints one of this class's views of the system; false if `what` is not one of them. */
    boolean show(String what) {
        switch (what) {
            case "audio": {
                AudioManager am = audioManager();
                ShadowAudioManager shadow = shadowOf(am);
                ShadowAudioManager.AudioFocusRequest focus = shadow.getLastAudioFocusRequest();
                AudioDeviceInfo device = am.getCommunicationDevice();
                host.print("audio mode=" + MODES[am.getMode()] + " speaker=" + am.isSpeakerphoneOn() + " commDevice=" + (device == null ? "none" : typeName(device.getType()))
                        + " focus=" + (focus != null && focus.audioFocusRequest != shadow.getLastAbandonedAudioFocusRequest()));
                return true;
            }
            case "wakelock": {
                PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
                host.print(lock == null ? "wakelock none" : "wakelock " + shadowOf(lock).getTag() + " held=" + lock.isHeld());
                return true;
            }
            case "layout": {
                View webView = host.bridge().getWebView();
                View parent = (View) webView.getParent();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
                // The root insets may be null, and that case prints ime=false.
                WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(parent);
                host.print("layout ime=" + (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime()))
                        + " parent.height=" + parent.getHeight() + " parent.lp=" + lp.height + "/" + lp.bottomMargin
                        + " webView.lp=" + webView.getLayoutParams().height);
                return true;
            }
            case "webview":
                host.print("webview calls=" + RecordingWebView.takeCalls());
                return true;
            default:
                return false;
        }
    }

    /** The page's answer to a script the app evaluated with a callback: its focus check. */
    void answer(RecordingWebView.Script script) {
        // Only scripts with a callback that read document.activeElement are answered; others get
        // no value.
        if (script.callback != null && script.source.contains("document.activeElement")) {
            script.callback.onReceiveValue(String.valueOf(pageFocusOnInput));
        }
    }

    /** Runs the app's started services (not those only bound): created on the first start, given each start, destroyed when stopped. */
    void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains the started queue; each intent taken is removed from the shadow's queue.
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            if (ServiceBindings.onlyBound(i)) continue;
            serviceLog.add("started service " + i.toUri(0));
            ComponentName name = i.getComponent();
            // Intents with no component or for another package are logged but not run.
            if (name == null || !name.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) continue;
            ServiceController<? extends Service> service = services.get(name.getClassName());
            if (service == null) {
                // The class is loaded by name and created once; later starts reuse the same
                // instance.
                service = Robolectric.buildService(ReflectionHelpers.loadClass(getClass().getClassLoader(), name.getClassName()).asSubclass(Service.class), i).create();
                services.put(name.getClassName(), service);
            }
            // onStartCommand is called directly with flags 0 and a fresh start id for each start.
            service.get().onStartCommand(i, 0, ++nextStartId);
        }
        for (Intent i; (i = app.getNextStoppedService()) != null; ) {
            serviceLog.add("stopped service " + i.toUri(0));
            // Stopping a service never started has no controller, so only the log line is added.
            ServiceController<? extends Service> service = i.getComponent() == null ? null : services.remove(i.getComponent().getClassName());
            if (service != null) service.destroy();
        }
    }

    /** Adds or removes an audio device by its AudioDeviceInfo type name; headsets bring a mic too. */
    private void device(boolean add, String type) {
        // The type name maps to an AudioDeviceInfo constant, for example `wired_headset` reads
        // TYPE_WIRED_HEADSET. Only wired headsets and Bluetooth SCO get a mic.
        int code = ReflectionHelpers.getStaticField(AudioDeviceInfo.class, "TYPE_" + type.toUpperCase());
        boolean hasMic = code == AudioDeviceInfo.TYPE_WIRED_HEADSET || code == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
        AudioManager am = audioManager();
        ShadowAudioManager shadow = shadowOf(am);
        if (add) {
            if (hasMic) shadow.addInputDevice(device(code, AudioPort.ROLE_SOURCE), false);
            // Only the output device passes true as the shadow's second argument, and the input
            // device for a headset is added first.
            shadow.addOutputDevice(device(code, AudioPort.ROLE_SINK), true);
            return;
        }
        // Removes every device of that type, both inputs and outputs.
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_ALL)) {
            if (d.getType() != code) continue;
            if (d.isSource()) shadow.removeInputDevice(d, false); else shadow.removeOutputDevice(d, true);
        }
    }

    private AudioDeviceInfo device(int type, int role) {
        // The builder sets only the type; the port's role and handle id are then set by
        // reflection, and the handle id is taken from nextDeviceId.
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(AudioPort.class, port, "mRole", role);
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", nextDeviceId++);
        return device;
    }

    private AudioManager audioManager() {
        // The plugins take their AudioManager from the activity.
        return host.activity.getSystemService(AudioManager.class);
    }

    private static String typeName(int type) {
        for (Field f : AudioDeviceInfo.class.getFields()) {
            // Reverse lookup: the first public TYPE_ field whose value equals the type, with its
            // 5-character prefix cut off. An unmatched type prints as its number.
            if (f.getName().startsWith("TYPE_") && (int) ReflectionHelpers.getStaticField(f) == type) return f.getName().substring(5);
        }
        return String.valueOf(type);
    }

    /** The IME shown or hidden: the window's insets as the system gives them (40% of the display). */
    private void imeInsets(boolean visible) {
        ViewRootImpl root = host.activity.getWindow().getDecorView().getViewRootImpl();
        // Works on a copy of the current insets state, then hands the copy back to the controller.
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        Rect display = state.getDisplayFrame();
        InsetsSource ime = state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime());
        // The IME covers the bottom two fifths in integer arithmetic: for a display 1000 tall, the
        // frame runs from top 600 to bottom 1000 across the full width.
        ime.setFrame(new Rect(0, display.bottom - display.height() * 2 / 5, display.right, display.bottom));
        ime.setVisible(visible);
        root.getInsetsController().onStateChanged(state);
    }

    private Notification playbackNotification() {
        for (StatusBarNotification posted : host.activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Returns the first active notification on the `background-playback` channel; none
            // throws.
            if ("background-playback".equals(posted.getNotification().getChannelId())) return posted.getNotification();
        }
        throw new IllegalStateException("no playback notification");
    }
}
