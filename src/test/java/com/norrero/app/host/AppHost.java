/*
 * Runs the app under Robolectric and plays a small script language against it. Each exec line
 * either calls a Capacitor plugin through the WebView's JavaScript interface, registers a
 * listener, or drives Android through intents, permissions, lifecycle or clock. Other lines are
 * handed to DeviceHost, Device, PushHost, WechatHost or ElsHost. Answers arrive as scripts the
 * bridge evaluates. drain takes them from RecordingWebView, matches callback ids against
 * pendingCalls and listeners, prints resolve, reject or event lines, and copies scalar answer
 * fields into vars for later ${name} substitution. pump is the one loop that idles the main
 * looper, runs device services and drains, until a condition holds or time runs out.
 */
package com.norrero.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;

import com.getcapacitor.Bridge;
import com.norrero.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Boots the app as Android would and plays the web page's and the system's part, one script line
 * at a time. The start's `./run` and the tests go through here alike.
 */
public final class AppHost {
    /**
     * The most that a call, a fingerprint answer, a permission answer or finish waits. A call
     * still unanswered after it stays in pendingCalls and prints whenever its answer arrives.
     */
    private static final long CALL_WAIT_MS = 2000;

    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /** Every line the host printed, in order. */
    public final List<String> output = new ArrayList<>();
    /** Values a line can name as ${name}: each field of the last answers, and what the device sets. */
    final Map<String, String> vars = new HashMap<>();

    /**
     * Built with this host before launch, because launch attaches it.
     */
    private final DeviceHost devices = new DeviceHost(this);
    /**
     * Looked up again by each launch, because a relaunched activity has a new bridge and WebView.
     */
    private Object javascriptBridge;
    private Method postMessage;
    /**
     * Callback id to "Plugin.method"; drain removes the entry when it prints the answer.
     */
    private final Map<String, String> pendingCalls = new HashMap<>();
    /**
     * Callback id to "Plugin.event"; entries are never removed, so every later event on that id
     * prints.
     */
    private final Map<String, String> listeners = new HashMap<>();
    /**
     * Requests already answered, so answering the same permission again records the state without
     * dispatching a second result for that request.
     */
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    private final Device device;
    /**
     * Grows for the host's whole life, so callback ids stay unique across relaunches.
     */
    private int nextCallbackId = 1;
    private final List<Intent> startedActivities = new ArrayList<>();
    /** How many of startedActivities a `show started` line has printed. */
    private int shownStarted;

    /**
     * Order matters here. The WebView package is set before launch, and the key store and push
     * setup go in before the start. Device is made only after launch has created the activity.
     */
    private AppHost() throws Exception {
        // The device's system WebView, which Capacitor checks for before it builds the bridge.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        DeviceKeyStore.install();
        PushHost.beforeStart();
        // The launcher intent is used for the first start.
        launch(null);
        device = new Device(this);
    }

    /** Creates MainActivity through create/start/resume with the intent that starts it (null: the launcher's). */
    private void launch(Intent intent) throws Exception {
        try {
            // Taking the lifecycle through windowFocusChanged(true) leaves the activity resumed,
            // visible and focused, as after a real launch.
            controller = Robolectric.buildActivity(MainActivity.class, intent)
                    .create().start().postCreate(null).resume().visible().windowFocusChanged(true);
        } finally {
            // In a finally, so PushHost's after-start step runs even when the activity fails to
            // start.
            PushHost.afterStart();
        }
        activity = controller.get();
        // The page-facing interface object is found by its name on the shadow WebView; postMessage
        // is then called on it by reflection.
        javascriptBridge = shadowOf(bridge().getWebView()).getJavascriptInterface("androidBridge");
        postMessage = javascriptBridge.getClass().getMethod("postMessage", String.class);
        devices.attach();
        // A never-true condition makes pump run for the full 100 ms, letting start-up work and its
        // first answers settle.
        pump(100, () -> false);
    }

    /** Hands an intent to MainActivity as its singleTask launch mode does: onNewIntent, or a new activity when none runs. */
    void deliver(Intent intent) throws Exception {
        // A destroyed activity is relaunched with the intent; a running one receives it through
        // onNewIntent.
        if (activity.isDestroyed()) launch(intent); else controller.newIntent(intent);
        pump(100, () -> false);
    }

    /** Starts the application (Robolectric has created it) and MainActivity. */
    public static AppHost start() throws Exception {
        return new AppHost();
    }

    public Bridge bridge() {
        return activity.getBridge();
    }

    /**
     * Runs a line that must come before the app starts (`push-config {json}` or `wechat-config {json}`
     * builds the app with that assets/push-config.json or wechat-config.json); false for any other line.
     */
    public static boolean beforeStart(String line) throws Exception {
        // Blank and # lines also return true, so the callers' start loops skip them. The prefix
        // lengths are 12 for "push-config " and 14 for "wechat-config ".
        String text = line.trim();
        if (text.startsWith("push-config ")) PushHost.configure(text.substring(12).trim());
        if (text.startsWith("wechat-config ")) WechatHost.configure(text.substring(14).trim());
        return text.isEmpty() || text.startsWith("#") || text.startsWith("push-config ") || text.startsWith("wechat-config ");
    }

    /** Runs one script line; lineNumber names it in errors. */
    public void exec(int lineNumber, String line) throws Exception {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) return;
        // Substitution happens before the split, in map order. A ${name} with no value is left as
        // written.
        for (Map.Entry<String, String> var : vars.entrySet()) text = text.replace("${" + var.getKey() + "}", var.getValue());
        // The limit of 3 keeps the rest of the line, spaces included, as the third part, so JSON
        // options stay whole.
        String[] parts = text.split("\\s+", 3);
        switch (parts[0]) {
            case "call": {
                String[] target = parts[1].split("\\.", 2);
                // A call with no options sends {}.
                call(target[0], target[1], parts.length > 2 ? parts[2] : "{}");
                return;
            }
            case "listen":
                listen(parts[1], parts[2]);
                return;
            case "wait":
                waitFor(Long.parseLong(parts[1]));
                return;
            case "show":
                // 5 is the length of "show ".
                show(text.substring(5).trim());
                return;
            case "intent":
                // 6 is the length of "intent ".
                intent(new JSONObject(text.substring(6).trim()));
                return;
            case "pause":
                controller.pause();
                pump(50, () -> false);
                return;
            case "resume":
                controller.resume();
                pump(50, () -> false);
                return;
            case "focus":
                controller.windowFocusChanged(Boolean.parseBoolean(parts[1]));
                pump(50, () -> false);
                return;
            case "biometric-status":
                FingerprintSensor.setStatus(Integer.parseInt(parts[1]));
                return;
            case "fingerprint": {
                // Counts open calls before the answer. A successful read ends the wait once one of
                // them resolves. On fail only 50 ms is pumped, and no resolve is waited for.
                int open = pendingCalls.size();
                FingerprintSensor.answer(parts[1]);
                pump(parts[1].equals("fail") ? 50 : CALL_WAIT_MS, () -> pendingCalls.size() < open);
                return;
            }
            case "keystore":
                DeviceKeyStore.add(parts[1], parts[2]);
                return;
            case "wechat":
                if (parts[1].equals("install")) WechatHost.install();
                else if (parts[1].equals("answer")) WechatHost.answerAuth(this, parts[2]);
                else if (parts[1].equals("cancel")) WechatHost.answerAuth(this, null);
                else throw new IllegalArgumentException("unknown line " + lineNumber + ": " + text);
                return;
            case "push":
                // 4 is the length of "push"; the rest is trimmed before parsing.
                ElsHost.push(this, new JSONObject(text.substring(4).trim()));
                return;
            case "grant":
            case "deny":
                answerPermission(parts[1], parts[0].equals("grant"));
                return;
            case "tap-notification":
            case "audid":
            case "server-close":
            case "agoo":
            case "age":
                // PushHost gets the line split on every run of spaces, not the three parts.
                PushHost.exec(this, text.split("\\s+"));
                pump(100, () -> false);
                return;
            default:
                // Lines not matched above are offered to DeviceHost first, and only its lines are
                // pumped here. Device handles the rest, and a line neither knows is an error.
                if (devices.exec(parts)) {
                    pump(100, () -> false);
                    return;
                }
                if (!device.exec(parts, text)) throw new IllegalArgumentException("unknown line " + lineNumber + ": " + text);
        }
    }

    /** Sends a plugin call the way the page does and waits a while for its answer. */
    public void call(String plugin, String method, String options) throws Exception {
        // Registering after post is in time, because answers are only read by drain inside pump.
        String callbackId = post(plugin, method, new JSONObject(options));
        pendingCalls.put(callbackId, plugin + "." + method);
        // The wait ends as soon as drain prints this call's answer, or after CALL_WAIT_MS.
        pump(CALL_WAIT_MS, () -> !pendingCalls.containsKey(callbackId));
    }

    /** Registers a page listener for a plugin's event. */
    public void listen(String plugin, String eventName) throws Exception {
        // Later events arrive under this addListener callback id, which is what drain looks up.
        String callbackId = post(plugin, "addListener", new JSONObject().put("eventName", eventName));
        listeners.put(callbackId, plugin + "." + eventName);
        pump(50, () -> false);
    }

    /** Runs the clock and the looper for the given time. */
    public void waitFor(long ms) {
        // The clock moves 10 ms at a time, with a drain after each step, so timed answers print in
        // order; waitFor(25) idles 10, 10 and then 5 ms.
        long step = 10;
        for (long passed = 0; passed < ms; passed += step) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(step, ms - passed)));
            drain();
        }
        pump(50, () -> false);
    }

    public void show(String what) throws Exception {
        switch (what) {
            case "window": {
                Window window = activity.getWindow();
                ViewGroup decor = (ViewGroup) window.getDecorView();
                boolean cover = false;
                // Counts as a privacy cover any direct child of the decor view whose class is
                // exactly View.
                for (int i = 0; i < decor.getChildCount(); i++) cover |= decor.getChildAt(i).getClass() == View.class;
                print("window keepScreenOn=" + ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
                        + String.format(" statusBar=#%08x navBar=#%08x", window.getStatusBarColor(), window.getNavigationBarColor())
                        + " lightIcons=" + WindowCompat.getInsetsController(window, decor).isAppearanceLightStatusBars()
                        + " privacyCover=" + cover);
                return;
            }
            case "keystore":
                DeviceKeyStore.show(this);
                return;
            case "notifications":
                for (StatusBarNotification posted : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
                    Notification n = posted.getNotification();
                    print("notification " + posted.getId() + " channel=" + n.getChannelId()
                            + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                            + (n.actions == null ? "" : " actions=" + Arrays.stream(n.actions).map(a -> a.title).toList()));
                }
                return;
            case "started": {
                // Prints only intents not yet shown, then records how many have been shown.
                List<Intent> started = startedActivities();
                started.subList(shownStarted, started.size()).forEach(i -> print("started activity " + describe(i)));
                shownStarted = started.size();
                // Service log lines are printed once and cleared.
                devices.serviceLog.forEach(this::print);
                devices.serviceLog.clear();
                return;
            }
            case "utdid":
            case "audid":
                PushHost.show(this, what);
                return;
            case "server":
                ElsHost.show(this);
                return;
            default:
                if (what.startsWith("files ")) {
                    showFiles(what.substring(6).trim());
                    return;
                }
                if (devices.show(what)) return;
                throw new IllegalArgumentException("nothing to show: " + what);
        }
    }

    /**
     * Delivers an intent to the running activity, as the system does for a launch mode that hands
     * later intents to onNewIntent: {"action", "type", "data", "extras": {name: string}, "streams": [uri]}.
     */
    public void intent(JSONObject json) throws Exception {
        // A missing action gives an intent with a null action.
        Intent intent = new Intent(json.optString("action", null));
        if (json.has("data")) intent.setData(Uri.parse(json.getString("data")));
        if (json.has("type")) intent.setType(json.getString("type"));
        JSONObject extras = json.optJSONObject("extras");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, extras.getString(key));
            }
        }
        JSONArray streams = json.optJSONArray("streams");
        if (streams != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < streams.length(); i++) uris.add(Uri.parse(streams.getString(i)));
            // SEND_MULTIPLE carries the whole list. Any other action carries only the first uri,
            // and an empty list adds nothing.
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else if (!uris.isEmpty()) {
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
        }
        deliver(intent);
    }

    /** The user's answer to a permission: recorded, and given to a prompt that waits for it. */
    public void answerPermission(String permission, boolean granted) {
        // Bare names get the platform prefix; READ_MEDIA_IMAGES becomes
        // android.permission.READ_MEDIA_IMAGES.
        String name = permission.contains(".") ? permission : "android.permission." + permission;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (granted) app.grantPermissions(name); else app.denyPermissions(name);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the activity's last request is answered, only if it asked for this permission, and
        // only once.
        if (request != null && Arrays.asList(request.requestedPermissions).contains(name) && answered.add(request)) {
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                // Each requested permission reports its current state, so a request for two where
                // the other was granted earlier reports both as granted.
                results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
            }
            // As the system answers: this also ends the activity's current request, so it can ask again.
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                    ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                    ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        }
        // Lets answers that the permission result set off arrive.
        settle(CALL_WAIT_MS);
    }

    /** Every activity the app has started, in the order it started them (Robolectric hands the newest first). */
    List<Intent> startedActivities() {
        List<Intent> latest = new ArrayList<>();
        // Robolectric returns started intents newest first. Inserting each at 0 restores the start
        // order: for A then B, it yields B then A, which leaves A, B.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) latest.add(0, i);
        // Reading consumes Robolectric's queue, so the history is kept here.
        startedActivities.addAll(latest);
        return startedActivities;
    }

    /** Lets the answers of waiting calls arrive, for at most maxMs. */
    void settle(long maxMs) {
        pump(maxMs, pendingCalls::isEmpty);
    }

    /** A path under cache/, files/ or external/ (the app's external files folder), else under shared storage. */
    File path(String path) {
        // The limit of 2 splits off only the first step. cache/share-inbox/x gives the cache
        // folder and share-inbox/x, while Download/a.jpg falls to shared storage.
        String[] parts = path.split("/", 2);
        File root;
        switch (parts[0]) {
            case "cache": root = activity.getCacheDir(); break;
            case "files": root = activity.getFilesDir(); break;
            case "external": root = activity.getExternalFilesDir(null); break;
            default: return new File(Device.storage(), path);
        }
        // A bare cache, files or external gives the folder itself.
        return parts.length > 1 ? new File(root, parts[1]) : root;
    }

    /** Files under cache/, files/ or external/, with sizes. */
    private void showFiles(String folder) {
        File dir = path(folder);
        // Sorted paths give a stable order. A folder that does not exist makes walk throw, which
        // prints "no folder".
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            paths.filter(Files::isRegularFile).sorted().forEach(path -> print(
                    "file " + dir.toPath().relativize(path) + " " + path.toFile().length()));
        } catch (IOException e) {
            print("no folder " + folder);
        }
    }

    /** The intent, and each content uri it hands on with the size read through its provider. */
    private String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.toUri(0));
        List<Uri> uris = new ArrayList<>();
        if (intent.getData() != null) uris.add(intent.getData());
        // Also takes uris from clip data, where an intent's stream uris can be carried.
        for (int i = 0; intent.getClipData() != null && i < intent.getClipData().getItemCount(); i++) uris.add(intent.getClipData().getItemAt(i).getUri());
        for (Uri uri : uris) {
            // Only content uris are opened, through the app's content resolver, to show that the
            // receiver could read them.
            if (!"content".equals(uri.getScheme())) continue;
            try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
                text.append(" ").append(uri).append(" ").append(in.readAllBytes().length);
            } catch (Exception e) {
                text.append(" ").append(uri).append(" unreadable");
            }
        }
        return text.toString();
    }

    /** Lets answers that are still on their way arrive before the script ends, and stops the device's server. */
    public void finish() {
        // Waits for calls still pending before the device is stopped.
        settle(CALL_WAIT_MS);
        device.stop();
    }

    public void print(String line) {
        output.add(line);
        // Also echoes to standard output, so a script run shows each line as it happens.
        System.out.println(line);
    }

    private String post(String plugin, String method, JSONObject options) throws Exception {
        // Callback ids are the counter as a string.
        String callbackId = String.valueOf(nextCallbackId++);
        // Matches the message shape the page posts to the bridge.
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", options);
        postMessage.invoke(javascriptBridge, message.toString());
        return callbackId;
    }

    void pump(long maxMs, BooleanSupplier done) {
        // Measured on the wall clock, not the shadow looper's clock.
        long end = System.currentTimeMillis() + maxMs;
        while (true) {
            // One round idles the main looper, runs device services and drains. The condition is
            // checked after the drain, so an answer read in this round ends the wait, and even
            // maxMs 0 gives one round.
            shadowOf(Looper.getMainLooper()).idle();
            devices.runServices();
            drain();
            if (done.getAsBoolean() || System.currentTimeMillis() >= end) return;
            try {
                // The short sleep gives work on other threads time to answer between rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops pumping.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Reads the answers the app sent to the page. */
    private void drain() {
        for (RecordingWebView.Script script : RecordingWebView.take()) {
            String prefix = "window.Capacitor.fromNative(";
            // Scripts other than the bridge's answers to the page go to DeviceHost.
            if (!script.source.startsWith(prefix)) {
                devices.answer(script);
                continue;
            }
            try {
                // Strips the prefix and the closing parenthesis, leaving the answer's JSON.
                JSONObject result = new JSONObject(
                        script.source.substring(prefix.length(), script.source.length() - 1));
                String callbackId = result.getString("callbackId");
                // Listener ids are checked first, because one listener is answered many times and
                // has no pending call.
                String event = listeners.get(callbackId);
                if (event != null) {
                    print("event " + event + " " + result.optJSONObject("data"));
                    continue;
                }
                String name = pendingCalls.remove(callbackId);
                // An id in neither map is skipped.
                if (name == null) continue;
                if (result.getBoolean("success")) {
                    JSONObject data = result.optJSONObject("data");
                    // Only scalar fields go into vars, and nested objects and arrays are skipped.
                    // For pickFolder, sessionId and name are kept and files is not.
                    for (Iterator<String> keys = data != null ? data.keys() : null; keys != null && keys.hasNext(); ) {
                        String key = keys.next();
                        if (!(data.get(key) instanceof JSONObject || data.get(key) instanceof JSONArray)) vars.put(key, String.valueOf(data.get(key)));
                    }
                    print(name + " resolve " + (data != null ? data : new JSONObject()));
                } else {
                    JSONObject error = result.getJSONObject("error");
                    String code = error.optString("code", "");
                    // The error code is appended only when one was sent, giving "X.m reject
                    // message CODE".
                    print(name + " reject " + error.optString("message") + (code.isEmpty() ? "" : " " + code));
                }
            } catch (Exception e) {
                // A malformed answer stops the run, naming the script that could not be read.
                throw new IllegalStateException("unreadable answer: " + script.source, e);
            }
        }
    }
}
