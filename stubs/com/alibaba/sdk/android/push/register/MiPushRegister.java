/*
 * Stand-in for the push SDK's Xiaomi vendor channel registration (the SDK and the vendor's service
 * are not served). Until the push chain joins it, no vendor channel registers.
 */
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public final class MiPushRegister {
    private MiPushRegister() {}

    public static boolean register(Context context, String appId, String appKey) {
        return false;
    }
}
