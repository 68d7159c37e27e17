/*
 * The host calls the static hooks on pause and on focus loss, and they lay a full-window white
 * view over the decor view. The cover is removed when the plugin resumes or when the window next
 * gains focus, whichever comes first. Only one cover exists at a time, tracked in a static field.
 */
package com.norrero.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 隐私遮罩：应用暂停或失去焦点时用纯色视图盖住窗口内容，恢复或重新获得焦点时移除。
 */
@CapacitorPlugin(name = "PrivacyScreen")
public class PrivacyScreenPlugin extends Plugin {

    /** The cover over the current activity's window, or null while nothing is hidden. */
    private static View cover;

    /** Forgets a cover that belonged to an earlier activity. */
    public static void resetForNewActivity() {
        // Drops only the reference and leaves any old view attached, so that the new activity can
        // get its own cover.
        cover = null;
    }

    public static void onHostPaused(Activity activity) {
        showCover(activity);
    }

    public static void onHostLostFocus(Activity activity) {
        showCover(activity);
    }

    @Override
    protected void handleOnResume() {
        hideCover();
    }

    private static void showCover(Activity activity) {
        // Returns if a cover already exists, so repeated pauses or focus losses never stack views;
        // an activity without a window gets no cover.
        if (cover != null || activity.getWindow() == null) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View view = new View(activity);
        view.setBackgroundColor(Color.WHITE);
        decor.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cover = view;
        // The listener removes itself on the first focus gain, so each cover registers exactly one
        // listener and that listener fires once.
        decor.getViewTreeObserver().addOnWindowFocusChangeListener(
                new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        if (!hasFocus) return;
                        decor.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
                        hideCover();
                    }
                });
    }

    /**
     * Clears the field before removing the view, so a second call, or a view that was already
     * detached, only leaves the field null.
     */
    private static void hideCover() {
        View view = cover;
        cover = null;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
