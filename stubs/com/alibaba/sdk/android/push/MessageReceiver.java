/*
 * Stand-in for the push SDK's MessageReceiver (the SDK itself is not served): the callbacks an
 * app's receiver overrides.
 */
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onMessage(Context context, CPushMessage message) {}

    public void onNotification(Context context, String title, String text, Map<String, String> extras) {}

    public void onNotificationOpened(Context context, String title, String text, Map<String, String> extras) {}

    public void onNotificationRemoved(Context context, String title) {}
}
