/* Stand-in for the push SDK's AdapterUtilityImpl (the SDK itself is not served): network, notification and device id checks. */
package com.alibaba.sdk.android.push.oldagoo.utl;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.sdk.android.push.utdid.UtdidManager;

public final class AdapterUtilityImpl {
    private AdapterUtilityImpl() {}

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNotificationEnabled(Context context) {
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public static String getDeviceId(Context context) {
        return UtdidManager.getUtdid(context);
    }
}
