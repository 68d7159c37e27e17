/*
 * Connects the push SDK to the local servers and plays the parts of the system and the user. The
 * call order matters: configure() and beforeStart() run before the app starts, and afterStart()
 * runs once it has. beforeStart() creates the AudidServer once per JVM, sets the push.server
 * system property and makes HTTPS trust that server. afterStart() drops the replaced config and
 * binds the agoo service. exec() and show() serve host lines. HandlingAgooService logs each
 * RECEIVE id it handles, and ElsHost.push waits on that log through handled().
 */
package com.norrero.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.service.notification.StatusBarNotification;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.agoo.AgooChannel;
import com.alibaba.sdk.android.push.oldagoo.AgooInnerService;
import com.ut.device.UTDevice;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pushserver.AgooHandlers;
import pushserver.AudidServer;
import pushserver.PushServer;
import uniffi.els.UniElsCloseReason;

/**
 * The push SDK's side of the device: the stand-in audid server (with the setting that points the
 * SDK at this machine and the trust in its certificate), the system's binding of the app's agoo
 * service, the app's push-config.json, the user tapping a push notification, the app's own calls
 * of the agoo channel and the push server closing connections.
 */
public final class PushHost {
    /**
     * Null until the first beforeStart(), then kept for every later start in the same JVM.
     */
    public static AudidServer audid;

    private PushHost() {}

    /** Before the app starts: installs it with this assets/push-config.json, as a user configures push. */
    public static void configure(String json) {
        // The app reads this through InstalledAssets when it starts; afterStart() removes it
        // again.
        InstalledAssets.replaced.put("push-config.json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Before the app starts: the servers on this machine and the setting that points at them. */
    static synchronized void beforeStart() throws Exception {
        // Synchronized with a null check, so only the first start creates the server and sets the
        // property and trust; later starts reuse them.
        if (audid == null) {
            audid = new AudidServer();
            System.setProperty("push.server", audid.address());
            // From here on, every HttpsURLConnection that uses the default factory trusts the
            // audid server's certificate.
            HttpsURLConnection.setDefaultSSLSocketFactory(audid.trust().sslSocketFactory());
        }
    }

    /** Once the app has started: the next start installs the app as shipped; binding the agoo service reaches it. */
    static void afterStart() {
        // Cleared once started, so a later start reads the shipped push-config.json unless
        // configure() is called again.
        InstalledAssets.replaced.clear();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, AgooInnerService.class);
        // Built through Robolectric so onCreate runs. Its binder is then returned to any
        // bindService for the agoo service's component.
        AgooInnerService service = Robolectric.buildService(HandlingAgooService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
    }

    /** The app's agoo service as the system runs it, with the id of each RECEIVE it has handled, in order. */
    public static class HandlingAgooService extends AgooInnerService {
        /**
         * Static across starts. It is copy-on-write because the service's worker thread appends
         * while host threads count.
         */
        static final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        protected void onHandleIntent(Intent intent) {
            // The id is added only after super returns, so a waiter that sees it knows handling
            // has finished; if super throws, nothing is recorded.
            super.onHandleIntent(intent);
            // Null intents and other actions are skipped; a RECEIVE without an "id" extra records
            // null.
            if (intent != null && "org.agoo.android.intent.action.RECEIVE".equals(intent.getAction())) received.add(intent.getStringExtra("id"));
        }
    }

    /** How many RECEIVEs of this message id the agoo service has handled. */
    static int handled(String id) {
        // Counts repeats, since each connected device's copy is handled and logged separately.
        return Collections.frequency(HandlingAgooService.received, id);
    }

    static void exec(AppHost host, String[] parts) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switch (parts[0]) {
            case "tap-notification": {
                NotificationManager manager = app.getSystemService(NotificationManager.class);
                // The newest active notification by post time is tapped; with none active the line
                // fails.
                StatusBarNotification newest = Stream.of(manager.getActiveNotifications())
                        .max(Comparator.comparingLong(StatusBarNotification::getPostTime))
                        .orElseThrow(() -> new IllegalStateException("no notification to tap"));
                // The tap sends the notification's content PendingIntent, then auto-cancel
                // notifications are removed as the system would remove them.
                newest.getNotification().contentIntent.send();
                if ((newest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(newest.getTag(), newest.getId());
                return;
            }
            case "audid":
                // `audid reset`: the server answers this device's next check with a reset signal.
                audid.resets.add(UTDevice.getUtdid(app));
                return;
            case "server-close": {
                // `server-close REASON [on-register]`: the server closes each connection, or the next one at its registration.
                UniElsCloseReason reason = UniElsCloseReason.valueOf(parts[1]);
                if (parts.length > 2) AgooHandlers.INSTANCE.setCloseOnRegister(reason);
                else for (PushServer.Session s : PushServer.INSTANCE.getSessions()) PushServer.INSTANCE.close(s, reason);
                return;
            }
            case "agoo":
                agoo(host, app, parts);
                return;
            case "age": {
                // `age DAYS`: the push SDK's stored message logs and clear time are that much older; with none stored, nothing is.
                if (!app.getDatabasePath("agoo_messages.db").exists()) return;
                // For example, "age 2" subtracts 172800000 ms from every row's time in both
                // tables.
                long ms = TimeUnit.DAYS.toMillis(Long.parseLong(parts[1]));
                // Flags 0 means read-write without creating the file.
                try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("agoo_messages.db").getPath(), null, 0)) {
                    for (String table : new String[] {"report_log", "message"}) db.execSQL("UPDATE " + table + " SET time = time - ?", new Object[] {ms});
                }
                SharedPreferences clear = app.getSharedPreferences("agoo_clear_msg", Context.MODE_PRIVATE);
                // An absent last_clear starts from 0 and goes negative. commit() writes at once,
                // so the SDK's next read sees it.
                clear.edit().putLong("last_clear", clear.getLong("last_clear", 0) - ms).commit();
                return;
            }
            default:
                // An unknown command fails with the whole line as the message.
                throw new IllegalArgumentException(String.join(" ", parts));
        }
    }

    /** `agoo enable|disable` and `agoo status MSGID STATUS`: the app's calls of the agoo channel, with what they give. */
    private static void agoo(AppHost host, Application app, String[] parts) throws Exception {
        AgooChannel channel = AgooChannel.getInstance();
        if (parts[1].equals("status")) {
            // The channel name is fixed to "accs"; a null answer prints as "agoo status null".
            byte[] answer = channel.reportPushStatus(app, parts[2], "accs", parts[3]);
            host.print("agoo status " + (answer == null ? null : new String(answer, StandardCharsets.UTF_8)));
            return;
        }
        // Holds the first callback result. poll waits up to 5 seconds and gives null on timeout,
        // which prints as "null".
        BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        CommonCallback callback = new CommonCallback() {
            @Override public void onSuccess(String response) { result.add("success " + response); }
            @Override public void onFailed(String code, String message) { result.add("failed " + code + " " + message); }
        };
        // Any word other than "enable" disables push.
        if (parts[1].equals("enable")) channel.enablePush(app, callback); else channel.disablePush(app, callback);
        host.print("agoo " + parts[1] + " " + result.poll(5, TimeUnit.SECONDS));
    }

    /** `show utdid`: the utdid in use and the one stored for the next start; `show audid`: the server's answers. */
    static void show(AppHost host, String what) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (what.equals("utdid")) {
            // The utdid in use can differ from the stored one until the next start; an absent
            // stored value prints null.
            host.print("utdid " + UTDevice.getUtdid(app) + " stored " + app.getSharedPreferences("utdid", 0).getString("utdid", null));
            return;
        }
        // The check runs a few seconds after the utdid is first read; then the device acts on the answer.
        for (long end = System.currentTimeMillis() + 6000; audid.answered.isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(50);
        Thread.sleep(300);
        for (String line : audid.answered) host.print(line);
    }
}
