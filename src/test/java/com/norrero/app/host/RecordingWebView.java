/*
 * Shadows WebView so the host can play the page. Pause and resume calls go into calls, and each
 * evaluated script goes into scripts with its callback. takeCalls() and take() drain these lists,
 * so each entry is returned once. The host answers a script by invoking its callback.
 */
package com.norrero.app.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the app hands the WebView, in order, for the host to play the page's part. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /** A script the app evaluated, with the callback that waits for the page's answer. */
    public static final class Script {
        public final String source;
        public final ValueCallback<String> callback;

        Script(String source, ValueCallback<String> callback) {
            this.source = source;
            this.callback = callback;
        }
    }

    /**
     * Static and shared by all WebViews. scripts is read and written only under its own lock,
     * because app code may evaluate scripts while the host takes them.
     */
    private static final List<Script> scripts = new ArrayList<>();
    private static final List<String> calls = new ArrayList<>();

    @Implementation
    @Override
    protected void onPause() {
        super.onPause();
        // Recorded after Robolectric's own handling, so the order matches the app's calls.
        calls.add("onPause");
    }

    @Implementation
    @Override
    protected void onResume() {
        super.onResume();
        calls.add("onResume");
    }

    @Implementation
    protected void pauseTimers() {
        // Only recorded; there is no super call.
        calls.add("pauseTimers");
    }

    @Implementation
    protected void resumeTimers() {
        calls.add("resumeTimers");
    }

    /** Takes the WebView's pause and resume calls made since the last look. */
    public static List<String> takeCalls() {
        // Copy then clear, so a call shows up in exactly one result.
        List<String> taken = new ArrayList<>(calls);
        calls.clear();
        return taken;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The callback is not invoked here; it waits until the host answers with the page's
        // result.
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.add(new Script(script, callback));
        }
    }

    /** Takes the scripts evaluated since the last call. */
    public static List<Script> take() {
        synchronized (scripts) {
            // Copying and clearing under one lock loses no script added in between.
            List<Script> taken = new ArrayList<>(scripts);
            scripts.clear();
            return taken;
        }
    }
}
