/*
 * Stand-in for the push SDK's CloudPushService (the SDK itself is not served): register opens the
 * agoo channel and answers from its callback; the device id is the agoo device id the push server
 * registered.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory;
import com.alibaba.sdk.android.push.agoo.AgooChannel;

public class CloudPushService {
    public void register(Context context, CommonCallback callback) {
        AgooChannel.getInstance().initChannel(context, callback);
    }

    public String getDeviceId() {
        return SecurityBoxServiceFactory.getSecurityBoxService().getAgooDeviceId();
    }
}
