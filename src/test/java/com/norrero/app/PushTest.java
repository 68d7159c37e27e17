/*
 * Plays push scenarios through AppHost against the push SDK classes and a push server whose store
 * map the tests read directly. Methods run in name order. Test a runs without push-config and sees
 * push unconfigured, while the later tests pass CONFIG before the start, so the app is built with
 * it. Within one test, run keeps the host across calls and treats leading pre-start lines
 * specially only while no host exists. After each test the channel is closed.
 */
package com.norrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.push.agoo.AgooChannel;
import com.alibaba.sdk.android.push.utdid.UtdidManager;
import com.norrero.app.host.AppHost;
import com.norrero.app.host.PushHost;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import pushserver.PushServer;

/** Push through the app as ./run plays it. In name order: the first runs before any start configures push. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushTest {
    /**
     * A pre-start line: beforeStart writes this JSON as the app's push-config.json, so the app
     * starts with push configured.
     */
    private static final String CONFIG = "push-config {\"appKey\":\"333\",\"appSecret\":\"s3cret\",\"xiaomiAppId\":\"2882\",\"xiaomiAppKey\":\"5551\"}";
    /**
     * A server push of one notification with id m1 whose ext carries goal 7. Test d sends it twice
     * in a row to show that the second copy prints no event.
     */
    private static final String M1 = "push {\"message\": {\"id\":\"m1\",\"type\":\"notification\",\"title\":\"Hi\",\"content\":\"There\",\"ext\":{\"goal\":\"7\"}}}";
    /**
     * The server's state as the asserts read it, keyed as "device <id>", "push <id>", "status
     * <message id>" and "token <id> <channel>".
     */
    private static final Map<String, String> STORE = PushServer.INSTANCE.getStore();
    /**
     * Null until the first run in a test starts the app.
     */
    private AppHost host;

    /** Starts the app after the lines that come before the start, then plays the rest; gives what was printed. */
    private List<String> run(String... lines) throws Exception {
        // Leading lines go to beforeStart only while no host exists. On later calls i stays 0 and
        // every line goes to exec.
        int i = 0;
        while (host == null && AppHost.beforeStart(lines[i])) i++;
        if (host == null) host = AppHost.start();
        int from = host.output.size();
        // Lines are numbered from 1 by their index in this call's arguments, skipped pre-start
        // lines included, so an error names that position.
        for (; i < lines.length; i++) host.exec(i + 1, lines[i]);
        return host.output.subList(from, host.output.size());
    }

    @After
    public void closeChannel() {
        // Closes the push channel a test may have opened, so the next test begins with it closed.
        AgooChannel.getInstance().closeChannel();
    }

    @Test
    public void a_permissionSettingsAndRegisterRefusedWhileNotConfigured() throws Exception {
        // Register is refused while unconfigured, and checkPermission is denied before any grant.
        // The first request waits until the grant line answers it. After a deny, the next request
        // is answered by the second deny as not granted. The request after that resolves with
        // deniedForever true. openNotificationSettings resolves empty.
        assertEquals(Arrays.asList(
                "UniPush.registerPush reject push-config.json 未配置或 SDK 未初始化，推送不可用",
                "UniPush.checkPermission resolve {\"granted\":false,\"status\":\"denied\"}",
                "UniPush.requestPermission resolve {\"granted\":true,\"deniedForever\":false}",
                "UniPush.checkPermission resolve {\"granted\":true,\"status\":\"granted\"}",
                "UniPush.requestPermission resolve {\"granted\":false,\"deniedForever\":false}",
                "UniPush.requestPermission resolve {\"granted\":false,\"deniedForever\":true}",
                "UniPush.openNotificationSettings resolve {}"), run(
                "call UniPush.registerPush {}", "call UniPush.checkPermission {}",
                "call UniPush.requestPermission {}", "grant POST_NOTIFICATIONS", "call UniPush.checkPermission {}",
                "deny POST_NOTIFICATIONS", "call UniPush.requestPermission {}", "deny POST_NOTIFICATIONS",
                "call UniPush.requestPermission {}", "call UniPush.openNotificationSettings {}"));
        // Prints the activities started so far; the last one must be the notification settings
        // screen for this package.
        List<String> started = run("show started");
        assertTrue(started.get(started.size() - 1).startsWith(
                "started activity #Intent;action=android.settings.APP_NOTIFICATION_SETTINGS;S.android.provider.extra.APP_PACKAGE=com.norrero.app;"));
    }

    @Test
    public void b_oneUtdidUntilTheServerSignalsAReset() throws Exception {
        // After the reset line, the utdid read with the application and the one read with null are
        // the same value, so it is held once obtained.
        run("audid reset");
        String utdid = UtdidManager.getUtdid(RuntimeEnvironment.getApplication());
        assertEquals(utdid, UtdidManager.getUtdid(null));
        List<String> shown = run("show audid", "show utdid");
        assertTrue(shown.get(0), shown.get(0).startsWith("audid " + utdid + " -> {\"code\":0,\"data\":{\"utdid\":\""));
        // The utdid line's second field equals the held value and its fourth does not, and the
        // held value is unchanged afterwards.
        String[] now = shown.get(1).split(" ");
        assertEquals(utdid, now[1]);
        assertNotEquals(utdid, now[3]);
        assertEquals(utdid, UtdidManager.getUtdid(null));
    }

    @Test
    public void c_registerTokensSwitchStatusAndKick() throws Exception {
        // Before registerPush the channel is not ready, so enable fails with that error and a
        // status report answers null.
        assertEquals(Arrays.asList("agoo enable failed PUSH_20101 channel not ready", "agoo status null"),
                run(CONFIG, "agoo enable", "agoo status m9 8"));
        String registered = run("call UniPush.registerPush {}").get(0);
        // The device id is pulled out of the resolve by regex, and the whole line is rebuilt from
        // it to show nothing else was in the answer.
        String id = registered.replaceAll(".*\"deviceId\":\"(\\w+)\".*", "$1");
        assertEquals("UniPush.registerPush resolve {\"success\":true,\"deviceId\":\"" + id + "\"}", registered);
        assertTrue(STORE.containsKey("device " + id));
        assertEquals(Arrays.asList("UniPush.getDeviceId resolve {\"deviceId\":\"" + id + "\"}",
                "agoo disable success success", "agoo status {\"code\":0}"),
                run("call UniPush.getDeviceId {}", "agoo disable", "agoo status m9 8"));
        // disable is recorded on the server as off, and the status report for m9 as 8.
        assertEquals("off", STORE.get("push " + id));
        assertEquals("8", STORE.get("status m9"));
        run("agoo enable");
        assertEquals("on", STORE.get("push " + id));
        // MiPushRegister's token, queued at start while the channel was closed, is reported once it opens.
        assertTrue(STORE.get("token " + id + " XIAOMI").matches("[0-9a-f]{64}"));
        // After a KICKED_OUT close the status report answers null. A kick set for registration
        // makes registerPush reject with the kicked-out error.
        assertEquals(Arrays.asList("agoo status null", "UniPush.registerPush reject 推送注册失败: PUSH_20202 kicked out: the device id is online elsewhere"),
                run("server-close KICKED_OUT", "agoo status m9 4", "server-close KICKED_OUT on-register", "call UniPush.registerPush {}"));
    }

    @Test
    public void d_notificationOnceTapLastAndExpiredLogsDropped() throws Exception {
        // Listens for both events, registers, receives M1 twice, shows the posted notification,
        // taps it, then reads the last notification twice.
        List<String> out = run(CONFIG, "listen UniPush notification", "listen UniPush notificationClick",
                "call UniPush.registerPush {}", M1, M1, "show notifications", "tap-notification",
                "call UniPush.getLastNotification {}", "call UniPush.getLastNotification {}", "show notifications");
        String payload = "{\"title\":\"Hi\",\"body\":\"There\",\"goal\":\"7\"}";
        // Each push's outcome prints under its own line: the event, or nothing for the duplicate.
        String answered = "message answered {\"i\":\"m1\"}";
        // registerPush lines are filtered out because they carry a varying device id. Each message
        // line's varying middle is cut, so "message <n> ... answered" compares as "message
        // answered". The second read of the last notification is empty, so reading it clears it.
        assertEquals(Arrays.asList(answered, "event UniPush.notification " + payload, answered,
                "notification 3428 channel=goal-reminders title=Hi text=There",
                "event UniPush.notificationClick " + payload,
                "UniPush.getLastNotification resolve {\"data\":" + payload + "}",
                "UniPush.getLastNotification resolve {}"), out.stream().filter(l -> !l.startsWith("UniPush.register"))
                .map(l -> l.replaceAll("^message \\d+ .* answered", "message answered")).toList());
        // A week on, the REPORT at the next channel start drops the expired logs: m1 is new again.
        out = run("age 8", "server-close KICKED_OUT", "call UniPush.registerPush {}", M1);
        // The last line printed is a fresh event, so m1 was accepted again after the expired logs
        // were dropped.
        assertEquals("event UniPush.notification " + payload, out.get(out.size() - 1));
    }
}
