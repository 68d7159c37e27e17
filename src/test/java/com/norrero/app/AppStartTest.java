/*
 * Starts the app in AppHost and checks that every listed plugin is registered on the bridge. It
 * then switches KeepAwake on and off, checking the window after each step, and calls a plugin that
 * does not exist. The host's output lines are compared in order.
 */
package com.norrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.norrero.app.host.AppHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsWithEveryPluginAndKeepsTheScreenAwake() throws Exception {
        AppHost host = AppHost.start();
        for (String name : Arrays.asList("PrivacyScreen", "Wechat", "Alipay", "AudioSession", "Calendar",
                "KeepAwake", "UniPush", "BackgroundPlayback", "AudioRoute", "ApkInstaller",
                "ScreenOrientation", "ShareInbox", "ScreenshotInbox", "Biometric", "AdminApproval",
                "MediaSaver", "SocialPublishShare", "CountdownNotification", "Clipboard", "FolderPicker",
                "SystemAppearance")) {
            // A missing plugin fails with its name as the message.
            assertNotNull(name, host.bridge().getPlugin(name));
        }

        host.call("KeepAwake", "keepAwake", "{}");
        host.show("window");
        host.call("KeepAwake", "allowSleep", "{}");
        host.show("window");
        // An unknown plugin produces a reject line rather than an exception.
        host.call("Nope", "x", "{}");

        // Only keepScreenOn differs between the two window lines.
        assertEquals(Arrays.asList(
                "KeepAwake.keepAwake resolve {\"isKeptAwake\":true}",
                "window keepScreenOn=true statusBar=#ff757575 navBar=#ff000000 lightIcons=false privacyCover=false",
                "KeepAwake.allowSleep resolve {\"isKeptAwake\":false}",
                "window keepScreenOn=false statusBar=#ff757575 navBar=#ff000000 lightIcons=false privacyCover=false",
                "Nope.x reject unable to find plugin : Nope"), host.output);
    }
}
