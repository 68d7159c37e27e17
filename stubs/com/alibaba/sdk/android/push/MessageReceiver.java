/*
 * Stand-in for the push SDK's MessageReceiver (the SDK itself is not served). It takes the agoo
 * service's RECEIVE broadcast, whose body is the message as JSON: {"type": "notification" or
 * "message", "title", "content", "ext": {name: string}, "channel"}. A notification is posted on the
 * channel it names (else the app's first channel) and reported by onNotification; tapping it comes
 * back here as onNotificationOpened. Any other message is passed to onMessage.
 */
package com.alibaba.sdk.android.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.alibaba.sdk.android.push.oldagoo.AgooInnerService;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {
    static final String OPENED_ACTION = "com.alibaba.sdk.android.push.NOTIFICATION_OPENED";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (AgooInnerService.AGOO_RECEIVE_ACTION.equals(intent.getAction())) {
                JSONObject body = new JSONObject(intent.getStringExtra("body"));
                if ("notification".equals(body.optString("type"))) {
                    notify(context, intent.getStringExtra("id"), body);
                } else {
                    onMessage(context, new CPushMessage(intent.getStringExtra("id")));
                }
            } else if (OPENED_ACTION.equals(intent.getAction())) {
                JSONObject body = new JSONObject(intent.getStringExtra("body"));
                onNotificationOpened(context, body.optString("title"), body.optString("content"), extras(body));
            }
        } catch (Exception e) {
            Log.e("MessageReceiver", "unreadable push message", e);
        }
    }

    private void notify(Context context, String id, JSONObject body) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String channel = body.optString("channel", null);
        List<NotificationChannel> channels = manager.getNotificationChannels();
        if (channel == null && !channels.isEmpty()) channel = channels.get(0).getId();
        Intent opened = new Intent(OPENED_ACTION).setClass(context, getClass()).putExtra("body", body.toString());
        Notification notification = new Notification.Builder(context, channel)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(body.optString("title"))
                .setContentText(body.optString("content"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id.hashCode(), opened,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        manager.notify(id.hashCode(), notification);
        onNotification(context, body.optString("title"), body.optString("content"), extras(body));
    }

    private static Map<String, String> extras(JSONObject body) {
        Map<String, String> extras = new LinkedHashMap<>();
        JSONObject ext = body.optJSONObject("ext");
        if (ext != null) {
            for (Iterator<String> keys = ext.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extras.put(key, ext.optString(key));
            }
        }
        return extras;
    }

    public void onMessage(Context context, CPushMessage message) {}

    public void onNotification(Context context, String title, String text, Map<String, String> extras) {}

    public void onNotificationOpened(Context context, String title, String text, Map<String, String> extras) {}

    /**
     * This stub never calls it, whereas the push SDK calls it when a notification is removed.
     */
    public void onNotificationRemoved(Context context, String title) {}
}
