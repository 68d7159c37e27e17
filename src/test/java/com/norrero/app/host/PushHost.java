package com.norrero.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.alibaba.sdk.android.push.oldagoo.AgooInnerService;
import com.ut.device.UTDevice;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pushserver.AudidServer;

/**
 * The push SDK's side of the device: the stand-in audid server (with the setting that points the
 * SDK at this machine and the trust in its certificate), the system's binding of the app's agoo
 * service, the app's push-config.json, and the user tapping a push notification.
 */
public final class PushHost {
    public static AudidServer audid;

    private PushHost() {}

    /** Before the app starts: installs it with this assets/push-config.json, as a user configures push. */
    public static void configure(String json) {
        InstalledAssets.replaced.put("push-config.json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Before the app starts: the servers on this machine and the setting that points at them. */
    static synchronized void beforeStart() throws Exception {
        if (audid == null) {
            audid = new AudidServer();
            System.setProperty("push.server", audid.address());
            HttpsURLConnection.setDefaultSSLSocketFactory(audid.trust().sslSocketFactory());
        }
    }

    /** Once the app has started: the next start installs the app as shipped; binding the agoo service reaches it. */
    static void afterStart() {
        InstalledAssets.replaced.clear();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, AgooInnerService.class);
        AgooInnerService service = Robolectric.buildService(AgooInnerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
    }

    /** Taps the newest posted notification. */
    static void tapNotification() throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        StatusBarNotification newest = Stream.of(manager.getActiveNotifications())
                .max(Comparator.comparingLong(StatusBarNotification::getPostTime))
                .orElseThrow(() -> new IllegalStateException("no notification to tap"));
        newest.getNotification().contentIntent.send();
        if ((newest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(newest.getTag(), newest.getId());
    }

    /** `show utdid`: the utdid in use and the one stored for the next start; `show audid`: the server's answers. */
    static void show(AppHost host, String what) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (what.equals("utdid")) {
            host.print("utdid " + UTDevice.getUtdid(app) + " stored "
                    + app.getSharedPreferences("utdid", 0).getString("utdid", null));
            return;
        }
        // The check runs a few seconds after the utdid is first read.
        for (long end = System.currentTimeMillis() + 6000; audid.answered.isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(50);
        for (String line : audid.answered) host.print(line);
    }

    /** `audid reset`: the server answers this device's next check with a reset signal. */
    static void audid(String what) {
        if (!what.equals("reset")) throw new IllegalArgumentException("audid " + what);
        audid.resets.add(UTDevice.getUtdid(RuntimeEnvironment.getApplication()));
    }
}
