/*
 * Stand-in for the push SDK's Xiaomi vendor channel (the SDK and the vendor's push service are not
 * served): registering gets this app a vendor token, derived here from the vendor app id and key
 * and the package as the vendor's service would issue one, and reports it to the push server
 * through the agoo channel (queued until the channel opens).
 */
package com.alibaba.sdk.android.push.register;

import android.content.Context;

import com.alibaba.sdk.android.push.agoo.AgooChannel;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class MiPushRegister {
    private MiPushRegister() {}

    public static boolean register(Context context, String appId, String appKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((appId + ":" + appKey + ":" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
            // The token is computed and reported at once here, while with the real SDK the
            // vendor's service issues it later.
            AgooChannel.getInstance().reportThirdToken(context, "XIAOMI", String.format("%064x", new BigInteger(1, digest)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
