/*
 * Application subclass that, at process start, registers the push notification channel and then
 * initialises the push SDK from credentials in the push-config.json asset, registering the
 * MiPushRegister channel as well when its fields are set. Missing or placeholder credentials skip
 * the SDK without failing startup. The static pushInitialized flag lets other code check the
 * outcome through isPushInitialized.
 */
package com.norrero.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.MiPushRegister;

/**
 * StartraceApplication — 应用程序入口，负责创建通知渠道并初始化推送 SDK
 * 
 * 生命周期：
 *   Application.onCreate → createPushNotificationChannel() → initPushSdk()
 * 
 * 注意：
 *   - 推送 SDK 配置在 assets/push-config.json
 */
public class StartraceApplication extends Application {

    private static final String TAG = "StartraceApplication";
    /**
     * Volatile so that reads from other threads see the value set in onCreate; it stays false when
     * the config is missing or init throws.
     */
    private static volatile boolean pushInitialized = false;

    @Override
    public void onCreate() {
        // The channel is created before the SDK starts, so it already exists when pushes are
        // posted to PUSH_CHANNEL_ID.
        super.onCreate();

        // 创建通知渠道（Android 8.0+）
        createPushNotificationChannel();

        // 初始化 UniPush SDK
        initPushSdk();
    }

    /**
     * 初始化推送 SDK。
     * 
     * 从 assets/push-config.json 读取 appKey 和 appSecret 完成初始化，
     * 配置了小米 AppID/AppKey 时再注册小米厂商通道。
     */
    private void initPushSdk() {
        try {
            final PushConfig config = loadPushConfig(this);
            // A null config means the asset is missing or unreadable, or holds no usable key and
            // secret; the app carries on without remote push.
            if (config == null) {
                Log.w(TAG, "push-config.json 未配置 appKey/appSecret，" +
                        "跳过 UniPush 初始化（本地通知兜底）");
                return;
            }

            PushServiceFactory.init(
                new PushInitConfig.Builder()
                    .application(this)
                    .appKey(config.appKey)
                    .appSecret(config.appSecret)
                    .build()
            );

            // The flag is set right after SDK init, so a later registration failure, caught below,
            // leaves it true.
            pushInitialized = true;
            Log.d(TAG, "UniPush SDK initialized with appKey=" + config.appKey);

            // The vendor channel needs both xiaomiAppId and xiaomiAppKey to be non-empty;
            // otherwise only the main SDK is used.
            if (
                config.xiaomiAppId != null &&
                !config.xiaomiAppId.isEmpty() &&
                config.xiaomiAppKey != null &&
                !config.xiaomiAppKey.isEmpty()
            ) {
                Log.d(TAG, "MiPush channel register result=" + MiPushRegister.register(
                    this,
                    config.xiaomiAppId,
                    config.xiaomiAppKey
                ));
            } else {
                Log.w(TAG, "push-config.json 未配置小米 AppID/AppKey，跳过小米厂商通道注册");
            }

        } catch (Exception e) {
            // Any exception from init or registration is logged and swallowed, so application
            // startup continues.
            Log.e(TAG, "UniPush SDK 初始化异常", e);
        }
    }

    /**
     * 创建推送专用的通知渠道。
     * 
     * 渠道用于显示用户可通过系统设置管理的推送通知。
     */
    private void createPushNotificationChannel() {
        // Creating a channel that already exists only updates its name and description, and the
        // user's importance setting is kept.
        NotificationChannel channel = new NotificationChannel(
            PUSH_CHANNEL_ID,
            "目标提醒",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("目标相关的远程推送提醒");

        NotificationManager manager = (NotificationManager) getSystemService(
            Context.NOTIFICATION_SERVICE
        );
        manager.createNotificationChannel(channel);
        Log.d(TAG, "创建通知渠道: " + PUSH_CHANNEL_ID);
    }

    /**
     * 检查推送 SDK 是否已初始化。
     */
    public static boolean isPushInitialized() {
        return pushInitialized;
    }

    /**
     * 推送通道常量。
     */
    public static final String PUSH_CHANNEL_ID = "goal-reminders";

    /**
     * push-config.json 中的推送配置。
     */
    static class PushConfig {
        final String appKey;
        final String appSecret;
        final String xiaomiAppId;
        final String xiaomiAppKey;

        PushConfig(String appKey, String appSecret, String xiaomiAppId, String xiaomiAppKey) {
            this.appKey = appKey;
            this.appSecret = appSecret;
            this.xiaomiAppId = xiaomiAppId;
            this.xiaomiAppKey = xiaomiAppKey;
        }
    }

    /**
     * 从 assets/push-config.json 读取推送配置。
     * 如果文件不存在或字段为空，返回 null。
     */
    static PushConfig loadPushConfig(Context context) {
        try {
            java.io.InputStream is = context.getAssets().open("push-config.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            String json = new String(buffer, "UTF-8");
            org.json.JSONObject obj = new org.json.JSONObject(json);
            // optString with a null fallback yields null for absent keys, which the checks below
            // treat as unconfigured.
            String appKey = obj.optString("appKey", null);
            String appSecret = obj.optString("appSecret", null);
            String xiaomiAppId = obj.optString("xiaomiAppId", null);
            String xiaomiAppKey = obj.optString("xiaomiAppKey", null);

            // A key that starts with "your-" is treated as unconfigured, the same as an empty one;
            // the xiaomi fields are not checked here.
            if (appKey == null || appKey.isEmpty() ||
                appSecret == null || appSecret.isEmpty() ||
                appKey.startsWith("your-")) {
                Log.e(TAG, "push-config.json 未正确配置 appKey/appSecret");
                return null;
            }

            return new PushConfig(appKey, appSecret, xiaomiAppId, xiaomiAppKey);
        } catch (Exception e) {
            // Any read or parse error, including a missing asset, becomes null rather than an
            // exception.
            Log.e(TAG, "读取 push-config.json 失败", e);
            return null;
        }
    }
}
