/*
 * Keeps the Capacitor WebView's layout height equal to its parent's inner height (height minus top
 * and bottom padding), so the page shrinks when the soft keyboard takes space. install creates one
 * static instance and adds a global-layout listener to the WebView's parent. On each layout pass,
 * adjustHeightDebounced groups a burst of height changes and schedules resizeTask on the
 * main-thread handler. applyHeightIfChanged then writes the settled height into the WebView's
 * layout params. detach removes the listener, cancels pending work and restores MATCH_PARENT.
 */
package com.norrero.app;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

final class KeyboardResizer {
    private final BridgeActivity activity;
    /**
     * Bound to the main looper, so resizeTask runs on the UI thread, where layout params may be
     * changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private View parentView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private boolean sizeInitialized = false;
    /**
     * Height last written to the WebView; a burst ends when the parent height returns to this
     * value or is applied.
     */
    private int lastHeight = 0;
    /**
     * Most recent parent height seen during the current burst; lastChangeTime moves only when this
     * differs.
     */
    private int previousHeight = 0;
    private long lastChangeTime = 0;
    /**
     * Zero means no burst is in progress.
     */
    private long burstStartTime = 0;
    /**
     * A single Runnable instance, so removeCallbacks can cancel whichever resize is still queued.
     */
    private final Runnable resizeTask = () -> applyHeightIfChanged();

    private static KeyboardResizer instance;

    static void install(BridgeActivity activity) {
        instance = new KeyboardResizer(activity);
        instance.attachListener();
    }

    /**
     * Clears the static reference before releasing; calling it with nothing installed does
     * nothing.
     */
    static void detach() {
        KeyboardResizer prev = instance;
        if (prev == null) return;
        instance = null;
        prev.release();
    }

    private KeyboardResizer(BridgeActivity activity) {
        this.activity = activity;
    }

    private void attachListener() {
        Bridge bridge = activity.getBridge();
        webView = bridge != null ? bridge.getWebView() : null;
        // Without a WebView or a View parent no listener is added, and the adjust and apply
        // methods return early on the null fields.
        if (webView == null) return;
        if (!(webView.getParent() instanceof View)) return;

        parentView = (View) webView.getParent();
        layoutListener = this::adjustHeightDebounced;
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Sizes the WebView at once instead of waiting for the first layout pass.
        adjustHeightDebounced();
    }

    private void release() {
        // Drops any queued resizeTask so no resize runs after the views are released.
        handler.removeCallbacksAndMessages(null);
        if (parentView != null && layoutListener != null) {
            ViewTreeObserver vto = parentView.getViewTreeObserver();
            // A dead observer throws on removal, so the listener is removed only while it is
            // alive.
            if (vto.isAlive()) {
                vto.removeOnGlobalLayoutListener(layoutListener);
            }
        }
        layoutListener = null;
        if (webView != null) {
            ViewGroup.LayoutParams params = webView.getLayoutParams();
            if (params != null) {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                webView.setLayoutParams(params);
            }
        }
        webView = null;
        parentView = null;
    }

    private void adjustHeightDebounced() {
        if (webView == null || parentView == null) return;

        int displayHeight = parentView.getHeight()
                - parentView.getPaddingTop()
                - parentView.getPaddingBottom();
        // Zero or negative means the parent has not been laid out yet, so the pass is skipped.
        if (displayHeight <= 0) return;

        if (!sizeInitialized) {
            sizeInitialized = true;
            // First pass: keep the WebView's own height if it is already measured, else use the
            // parent's, and apply it with no delay.
            lastHeight = (webView.getHeight() > 0) ? webView.getHeight() : displayHeight;
            applyHeight(lastHeight);
            previousHeight = displayHeight;
            return;
        }

        // The parent is back at the applied height, so the burst is over and any pending resize is
        // cancelled.
        if (displayHeight == lastHeight) {
            previousHeight = displayHeight;
            burstStartTime = 0;
            handler.removeCallbacks(resizeTask);
            return;
        }

        long now = SystemClock.uptimeMillis();
        // burstStartTime marks the first change of a burst. lastChangeTime moves with each new
        // height.
        if (burstStartTime == 0) {
            burstStartTime = now;
            lastChangeTime = now;
            previousHeight = displayHeight;
        } else if (displayHeight != previousHeight) {
            lastChangeTime = now;
            previousHeight = displayHeight;
        }

        handler.removeCallbacks(resizeTask);

        // Height shrinking while the IME is visible (keyboard opening) waits longer
        // for the layout to settle; other changes use a short delay. The total wait
        // is capped at 700ms from the first change.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(parentView);
        // Only a shrink while the IME is reported visible counts as the keyboard opening; with no
        // insets the short delay is used.
        boolean isKeyboardShow = displayHeight < lastHeight
                && insets != null
                && insets.isVisible(WindowInsetsCompat.Type.ime());

        long desiredDelay = isKeyboardShow ? 240L : 90L;
        long sinceChange = now - lastChangeTime;
        long sinceBurstStart = now - burstStartTime;
        // Example, keyboard opening at t=0: min(240-0, 700-0) = 240 ms. A new height at t=600
        // gives min(240-0, 700-600) = 100. A repeat of the same height at t=650 gives min(240-50,
        // 700-650) = 50. The delay never goes below 0.
        long delay = Math.max(0L,
                Math.min(desiredDelay - sinceChange, 700L - sinceBurstStart));
        handler.postDelayed(resizeTask, delay);
    }

    /**
     * Reads the parent height again when the task runs, so it applies the settled value rather
     * than the value that scheduled it.
     */
    private void applyHeightIfChanged() {
        if (webView == null || parentView == null) return;

        int displayHeight = parentView.getHeight()
                - parentView.getPaddingTop()
                - parentView.getPaddingBottom();
        if (displayHeight <= 0 || displayHeight == lastHeight) return;

        lastHeight = displayHeight;
        // Ends the burst, so the next change starts a new 700 ms window.
        burstStartTime = 0;
        applyHeight(lastHeight);
    }

    private void applyHeight(int height) {
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        // Skips setLayoutParams when the height is unchanged; setLayoutParams requests a layout,
        // which would fire the listener again.
        if (params == null || params.height == height) return;
        params.height = height;
        webView.setLayoutParams(params);
    }
}
