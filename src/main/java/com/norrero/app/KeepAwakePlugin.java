/*
 * Adds or clears the window's keep-screen-on flag on the activity's UI thread, then resolves with
 * isKeptAwake set to the requested state. The flag belongs to the window, so it stays in effect
 * until allowSleep clears it or the window goes away.
 */
package com.norrero.app;

import android.app.Activity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 屏幕常亮控制插件
 */
@CapacitorPlugin(name = "KeepAwake")
public class KeepAwakePlugin extends Plugin {

    private static final String TAG = "KeepAwakePlugin";

    /**
     * 保持屏幕常亮
     */
    @PluginMethod
    public void keepAwake(PluginCall call) {
        // When the plugin has no attached activity there is no window to change, so the call is
        // rejected at once.
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            call.reject("Activity not available");
            return;
        }

        // Window flags are changed on the main thread, and the call is resolved inside the same
        // runnable, so JS sees success only after the flag is set.
        activity.runOnUiThread(() -> {
            try {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.d(TAG, "keepAwake: screen kept awake");

                JSObject ret = new JSObject();
                ret.put("isKeptAwake", true);
                call.resolve(ret);
            } catch (Exception e) {
                Log.e(TAG, "keepAwake failed", e);
                call.reject("无法保持屏幕常亮: " + e.getMessage());
            }
        });
    }

    /**
     * 允许屏幕正常熄灭
     */
    @PluginMethod
    public void allowSleep(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            call.reject("Activity not available");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                Window window = activity.getWindow();
                // Clearing a flag that was never set changes nothing, so allowSleep also resolves
                // after a plain startup.
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.d(TAG, "allowSleep: screen sleep restored");

                JSObject ret = new JSObject();
                ret.put("isKeptAwake", false);
                call.resolve(ret);
            } catch (Exception e) {
                Log.e(TAG, "allowSleep failed", e);
                call.reject("无法恢复屏幕熄屏: " + e.getMessage());
            }
        });
    }
}
