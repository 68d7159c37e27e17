/*
 * Stand-in for the push SDK's CloudPushService (the SDK itself is not served). Until the push
 * chain joins it to AgooChannel, register answers onFailed with a not-ready code.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

public class CloudPushService {
    public static final String CODE_NOT_READY = "PUSH_NOT_READY";

    public void register(Context context, CommonCallback callback) {
        callback.onFailed(CODE_NOT_READY, "push channel is not available");
    }

    public String getDeviceId() {
        return null;
    }
}
