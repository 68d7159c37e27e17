package com.norrero.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.WindowManager;

import com.getcapacitor.Bridge;
import com.norrero.app.MainActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Boots the app as Android would and plays the web page's and the system's part, one script line
 * at a time. The start's `./run` and the tests go through here alike.
 */
public final class AppHost {
    private static final long CALL_WAIT_MS = 2000;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Every line the host printed, in order. */
    public final List<String> output = new ArrayList<>();

    private final Object javascriptBridge;
    private final Method postMessage;
    private final Map<String, String> pendingCalls = new HashMap<>();
    private final Map<String, String> listeners = new HashMap<>();
    private int nextCallbackId = 1;

    private AppHost() throws Exception {
        // The device's system WebView, which Capacitor checks for before it builds the bridge.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);

        controller = Robolectric.buildActivity(MainActivity.class)
                .create().start().postCreate(null).resume().visible().windowFocusChanged(true);
        activity = controller.get();
        javascriptBridge = shadowOf(bridge().getWebView()).getJavascriptInterface("androidBridge");
        postMessage = javascriptBridge.getClass().getMethod("postMessage", String.class);
        pump(100, () -> false);
    }

    /** Starts the application (Robolectric has created it) and MainActivity. */
    public static AppHost start() throws Exception {
        return new AppHost();
    }

    public Bridge bridge() {
        return activity.getBridge();
    }

    /** Runs one script line; lineNumber names it in errors. */
    public void exec(int lineNumber, String line) throws Exception {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) return;
        String[] parts = text.split("\\s+", 3);
        switch (parts[0]) {
            case "call": {
                String[] target = parts[1].split("\\.", 2);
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
                show(parts[1]);
                return;
            default:
                throw new IllegalArgumentException("unknown line " + lineNumber + ": " + text);
        }
    }

    /** Sends a plugin call the way the page does and waits a while for its answer. */
    public void call(String plugin, String method, String options) throws Exception {
        String callbackId = post(plugin, method, new JSONObject(options));
        pendingCalls.put(callbackId, plugin + "." + method);
        pump(CALL_WAIT_MS, () -> !pendingCalls.containsKey(callbackId));
    }

    /** Registers a page listener for a plugin's event. */
    public void listen(String plugin, String eventName) throws Exception {
        String callbackId = post(plugin, "addListener", new JSONObject().put("eventName", eventName));
        listeners.put(callbackId, plugin + "." + eventName);
        pump(50, () -> false);
    }

    /** Runs the clock and the looper for the given time. */
    public void waitFor(long ms) {
        long step = 10;
        for (long passed = 0; passed < ms; passed += step) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(step, ms - passed)));
            drain();
        }
        pump(50, () -> false);
    }

    public void show(String what) {
        switch (what) {
            case "window": {
                int flags = activity.getWindow().getAttributes().flags;
                print("window keepScreenOn=" + ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
                return;
            }
            default:
                throw new IllegalArgumentException("nothing to show: " + what);
        }
    }

    /** Lets answers that are still on their way arrive before the script ends. */
    public void finish() {
        pump(CALL_WAIT_MS, pendingCalls::isEmpty);
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    private String post(String plugin, String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", options);
        postMessage.invoke(javascriptBridge, message.toString());
        return callbackId;
    }

    private void pump(long maxMs, BooleanSupplier done) {
        long end = System.currentTimeMillis() + maxMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            drain();
            if (done.getAsBoolean() || System.currentTimeMillis() >= end) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Reads the answers the app sent to the page. */
    private void drain() {
        for (RecordingWebView.Script script : RecordingWebView.take()) {
            String prefix = "window.Capacitor.fromNative(";
            if (!script.source.startsWith(prefix)) continue;
            try {
                JSONObject result = new JSONObject(
                        script.source.substring(prefix.length(), script.source.length() - 1));
                String callbackId = result.getString("callbackId");
                String event = listeners.get(callbackId);
                if (event != null) {
                    print("event " + event + " " + result.optJSONObject("data"));
                    continue;
                }
                String name = pendingCalls.remove(callbackId);
                if (name == null) continue;
                if (result.getBoolean("success")) {
                    JSONObject data = result.optJSONObject("data");
                    print(name + " resolve " + (data != null ? data : new JSONObject()));
                } else {
                    JSONObject error = result.getJSONObject("error");
                    String code = error.optString("code", "");
                    print(name + " reject " + error.optString("message") + (code.isEmpty() ? "" : " " + code));
                }
            } catch (Exception e) {
                throw new IllegalStateException("unreadable answer: " + script.source, e);
            }
        }
    }
}
