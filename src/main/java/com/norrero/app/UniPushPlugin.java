/*
 * Exposes these operations to JavaScript: push registration, device id lookup, notification
 * permission check and request, opening the system notification settings, and notification arrival
 * and click events. load saves the plugin in a static instance. The static emit methods, called
 * from push callbacks, use that instance to notify JS listeners, and arrivals are dropped when it
 * is null. A click is kept in lastClickPayload and, when a Context is available, saved with a
 * timestamp in SharedPreferences. getLastNotification can then return it once within five minutes.
 * The device id is cached statically after registration or the first successful SDK lookup.
 */
package com.norrero.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * UniPush 插件：基于阿里云移动推送 SDK 的推送注册、通知权限与通知事件桥接。
 */
@CapacitorPlugin(
    name = "UniPush",
    permissions = {
        @Permission(strings = { "android.permission.POST_NOTIFICATIONS" }, alias = "notifications")
    }
)
public class UniPushPlugin extends Plugin {

    private static final String TAG = "UniPushPlugin";

    // Set in load and never cleared here; the static emit and persist methods need it to reach
    // listeners and a Context.
    private static UniPushPlugin instance;
    // Click JSON kept in memory until getLastNotification consumes it.
    private static String lastClickPayload;
    private static String cachedDeviceId;

    private static final String CLICK_PREFS = "unipush_click";
    private static final String KEY_LAST_CLICK = "last_click_payload";
    // 5 * 60 * 1000 = 300000 ms; saved clicks older than this are ignored when read.
    private static final long CLICK_FRESH_MS = 5 * 60 * 1000L;

    @Override
    public void load() {
        instance = this;
    }

    // ========== 内部注册入口 ==========

    private void doRegisterPush(PluginCall call) {
        // The call is settled once, in whichever SDK callback runs; exceptions thrown while
        // getting the service or starting registration reject it directly.
        try {
            Context ctx = getContext();
            CloudPushService pushService = PushServiceFactory.getCloudPushService();
            pushService.register(ctx, new CommonCallback() {
                @Override
                public void onSuccess(String s) {
                    // Reads the id from the service after success instead of using the callback's
                    // string.
                    cachedDeviceId = pushService.getDeviceId();
                    resolveDeviceId(call, cachedDeviceId, "UniPush register success");
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    // PUSH_20110 = "already registered" — treat as success.
                    if ("PUSH_20110".equals(errorCode)) {
                        cachedDeviceId = pushService.getDeviceId();
                        resolveDeviceId(call, cachedDeviceId,
                            "UniPush already registered (PUSH_20110)");
                        return;
                    }
                    Log.e(TAG, "UniPush register failed: " + errorCode + " - " + errorMessage);
                    call.reject("推送注册失败: " + errorCode + " " + errorMessage);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "UniPush register exception", e);
            call.reject("推送初始化异常: " + e.getMessage());
        }
    }

    // ========== JS 方法 ==========

    @PluginMethod
    public void checkPermission(PluginCall call) {
        // Below API 33 this always reports granted; status is only ever "granted" or "denied".
        boolean granted = isNotificationPermissionGranted();

        JSObject result = new JSObject();
        result.put("granted", granted);
        result.put("status", granted ? "granted" : "denied");
        call.resolve(result);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // Before API 33 there is no runtime notification permission to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            resolvePermissionResult(call, true);
            return;
        }

        if (isNotificationPermissionGranted()) {
            resolvePermissionResult(call, true);
            return;
        }

        Activity activity = getActivity();
        // True when the system would show a rationale, meaning the user has denied before but the
        // prompt can still appear.
        boolean canAsk = activity != null && activity.shouldShowRequestPermissionRationale(
            Manifest.permission.POST_NOTIFICATIONS);
        // If the system will not show the prompt anymore, report "denied forever"
        // so the JS side can open settings instead.
        if (getPermissionState("notifications") != PermissionState.PROMPT && !canAsk) {
            JSObject denied = new JSObject();
            denied.put("granted", false);
            denied.put("deniedForever", true);
            call.resolve(denied);
            return;
        }

        Log.d(TAG, "设置页重新请求通知权限");
        // Capacitor shows the prompt and then calls the method named here, so the string must
        // match requestPermissionCallback.
        requestPermissionForAlias("notifications", call, "requestPermissionCallback");
    }

    @PermissionCallback
    private void requestPermissionCallback(PluginCall call) {
        // Checks the actual grant after the prompt instead of relying on the prompt's outcome.
        resolvePermissionResult(call, isNotificationPermissionGranted());
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("当前无 Activity");
            return;
        }
        try {
            // Tries the app's notification settings page first; if starting it throws, it falls
            // back to the app details page and rejects only when both fail.
            Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            activity.startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            Log.w(TAG, "ACTION_APP_NOTIFICATION_SETTINGS 不可用，回退应用详情页", e);
            try {
                activity.startActivity(new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())
                ));
                call.resolve();
            } catch (Exception e2) {
                Log.e(TAG, "打开通知设置失败", e2);
                call.reject("无法打开系统设置");
            }
        }
    }

    @PluginMethod
    public void registerPush(PluginCall call) {
        // SDK 未初始化时直接拒绝。
        if (!StartraceApplication.isPushInitialized()) {
            call.reject("push-config.json 未配置或 SDK 未初始化，推送不可用");
            return;
        }
        // Reached only after the application reports the push SDK initialized.
        doRegisterPush(call);
    }

    @PluginMethod
    public void getDeviceId(PluginCall call) {
        JSObject result = new JSObject();
        // Uses the cached id first and asks the SDK only when it is null or empty. Only a
        // non-empty result is cached, and an SDK failure is logged instead of rejecting.
        String deviceId = cachedDeviceId;
        if (deviceId == null || deviceId.isEmpty()) {
            try {
                deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
                if (deviceId != null && !deviceId.isEmpty()) {
                    cachedDeviceId = deviceId;
                }
            } catch (Exception e) {
                Log.w(TAG, "UniPush getDeviceId from SDK failed", e);
            }
        }
        // JS always receives a string; a missing id becomes "".
        result.put("deviceId", deviceId == null ? "" : deviceId);
        call.resolve(result);
    }

    @PluginMethod
    public void getLastNotification(PluginCall call) {
        JSObject result = new JSObject();
        // The in-memory click wins; the saved copy is read only when memory is empty, and only if
        // it is still fresh.
        String payload = lastClickPayload;
        if (payload == null) {
            payload = readFreshPersistedClick();
        }
        // Both stores are cleared on every call, so a second call returns no data until another
        // click arrives.
        lastClickPayload = null;
        clearPersistedClick();
        if (payload != null) {
            try {
                // A payload that is not valid JSON is logged and the call resolves without a data
                // key.
                result.put("data", new JSONObject(payload));
            } catch (Exception e) {
                Log.w(TAG, "Failed to parse last click payload", e);
            }
        }
        call.resolve(result);
    }

    // ========== 供推送回调调用 ==========

    static void emitNotificationArrival(String payloadJson) {
        // With no plugin instance the arrival is dropped, not queued.
        if (instance == null) return;
        try {
            JSObject data = new JSObject(payloadJson);
            instance.notifyListeners("notification", data);
        } catch (Exception e) {
            Log.w(TAG, "Failed to emit notification", e);
        }
    }

    static void emitNotificationClick(String payloadJson) {
        // Stored before emitting, so a page that was not yet listening can still fetch the click
        // with getLastNotification.
        lastClickPayload = payloadJson;
        persistClickPayload(payloadJson);
        if (instance != null) {
            try {
                JSObject data = new JSObject(payloadJson);
                instance.notifyListeners("notificationClick", data);
            } catch (Exception e) {
                Log.w(TAG, "Failed to emit notificationClick", e);
            }
        }
    }

    // ========== 内部工具方法 ==========

    private void resolveDeviceId(PluginCall call, String deviceId, String logPrefix) {
        JSObject result = new JSObject();
        result.put("success", true);
        // A null id is sent as "", matching getDeviceId.
        result.put("deviceId", deviceId != null ? deviceId : "");
        Log.d(TAG, logPrefix + ", deviceId=" + deviceId);
        call.resolve(result);
    }

    private boolean isNotificationPermissionGranted() {
        // POST_NOTIFICATIONS 是 API 33+ 才有的动态权限；旧系统天然拥有通知权限。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void resolvePermissionResult(PluginCall call, boolean granted) {
        JSObject result = new JSObject();
        result.put("granted", granted);
        // deniedForever is always false here; only requestPermission's own branch reports true.
        result.put("deniedForever", false);
        call.resolve(result);
    }

    private void clearPersistedClick() {
        try {
            getContext().getSharedPreferences(CLICK_PREFS, Context.MODE_PRIVATE)
                    .edit().remove(KEY_LAST_CLICK).apply();
        } catch (Exception e) {
            Log.w(TAG, "Failed to clear persisted click", e);
        }
    }

    private static void persistClickPayload(String payloadJson) {
        try {
            // With no instance there is no Context, so the click is kept only in lastClickPayload
            // and not saved.
            Context ctx = instance != null ? instance.getContext() : null;
            if (ctx == null) return;
            JSONObject wrapper = new JSONObject();
            wrapper.put("payload", payloadJson);
            // Wall-clock milliseconds, which readFreshPersistedClick compares against
            // CLICK_FRESH_MS.
            wrapper.put("ts", System.currentTimeMillis());
            ctx.getSharedPreferences(CLICK_PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_LAST_CLICK, wrapper.toString()).apply();
        } catch (Exception e) {
            Log.w(TAG, "Failed to persist last click payload", e);
        }
    }

    private String readFreshPersistedClick() {
        try {
            String stored = getContext()
                    .getSharedPreferences(CLICK_PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_LAST_CLICK, null);
            if (stored == null) return null;
            JSONObject wrapper = new JSONObject(stored);
            long ts = wrapper.optLong("ts", 0);
            // Example: ts 1000000 and now 1300001 give 300001 > 300000, so the click is stale and
            // null is returned; a missing or zero ts is also treated as stale.
            if (ts == 0 || System.currentTimeMillis() - ts > CLICK_FRESH_MS) return null;
            return wrapper.optString("payload", null);
        } catch (Exception e) {
            // Any read or parse failure is treated as no saved click.
            Log.w(TAG, "Failed to read persisted click", e);
            return null;
        }
    }
}
