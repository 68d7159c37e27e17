package com.norrero.app;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

/**
 * StartracePushMessageReceiver — 推送 SDK 消息接收器
 * 
 * 继承 {@link MessageReceiver} 并实现相应的回调方法。
 * 
 * 事件分发链路：
 *   推送 SDK → 本 Receiver → UniPushPlugin.emitNotificationArrival / emitNotificationClick
 * 
 * 字段映射（SDK 字段 → 前端统一字段）：
 *   - title → title  → 显示标题
 *   - text → body     → 显示正文
 *   - extras 中的 kv 对 → 平铺在最外层 → 业务自定义数据
 * 
 * @see UniPushPlugin
 */
public class StartracePushMessageReceiver extends MessageReceiver {

    private static final String TAG = "StartracePushMessageReceiver";

    /**
     * 收到透传消息回调，仅记录日志。
     */
    @Override
    public void onMessage(Context context, CPushMessage cPushMessage) {
        // Pass-through messages are only logged and are never forwarded to the front end.
        Log.d(TAG, "onMessage: " + cPushMessage.getMessageId());
    }

    /**
     * 收到通知消息回调。
     * 
     * 调用 UniPushPlugin.emitNotificationArrival 将到达事件分发到前端。
     * 此处只做事件上报，不负责显示通知。
     */
    @Override
    public void onNotification(Context context, String title, String text, Map<String, String> extras) {
        Log.d(TAG, "onNotification: " + title + " / " + text);
        // 上报到达事件给前端
        UniPushPlugin.emitNotificationArrival(buildPayload(title, text, extras));
    }

    /**
     * 用户点击通知回调。
     * 
     * 调用 UniPushPlugin.emitNotificationClick 将点击事件分发到前端。
     */
    @Override
    public void onNotificationOpened(Context context, String title, String text, Map<String, String> extras) {
        Log.d(TAG, "onNotificationOpened: " + title + " / " + text);
        // 上报点击事件给前端
        UniPushPlugin.emitNotificationClick(buildPayload(title, text, extras));
    }

    /**
     * 清除通知回调，仅记录日志。
     */
    @Override
    public void onNotificationRemoved(Context context, String title) {
        Log.d(TAG, "onNotificationRemoved: " + title);
    }

    // ============ 内部工具方法 ============

    /**
     * 将 SDK 回调参数拼装为 JSON 报文。
     * 
     * 字段映射：
     *   title → "title"
     *   text → "body"
     *   extras 中的 kv 对 → 平铺在最外层（不嵌套），便于前端消费
     * 
     * @param title   通知标题（来自 SDK 的 title 字段）
     * @param text    通知正文（来自 SDK 的 text 字段）
     * @param extras  业务自定义扩展字段
     * @return        JSON 字符串（已转义）
     */
    private String buildPayload(String title, String text, Map<String, String> extras) {
        // The JSON is built by hand with keys in order: title, body, then extras.
        StringBuilder sb = new StringBuilder("{");

        // 基础字段
        sb.append("\"title\":").append(escape(title)).append(',');
        sb.append("\"body\":").append(escape(text));

        // 扩展字段平铺
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Entries with a null key or value are skipped.
                if (key != null && value != null) {
                    sb.append(',');
                    // An extras key named title or body repeats that key in the output. JSON.parse
                    // keeps the last occurrence, so the extra value wins.
                    sb.append(escape(key)).append(':').append(escape(value));
                }
            }
        }

        sb.append('}');
        return sb.toString();
    }

    /**
     * 对字符串值进行 JSON 转义。
     * 处理反斜杠、引号、换行等特殊字符。
     */
    private String escape(String value) {
        // Null becomes "", so title and body are always strings in the payload.
        if (value == null) return "\"\"";
        // Backslashes are escaped first so the backslashes added by the later replacements are not
        // doubled.
        String escaped = value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t");
        return '"' + escaped + '"';
    }
}
