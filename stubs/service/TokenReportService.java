/* Stand-in for the push SDK's TokenReportService (the SDK itself is not served): reports a vendor push token of this device to the push server. */
package service;

import android.content.Context;

import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory;

import org.json.JSONObject;

public class TokenReportService {
    public boolean report(Context context, String tokenType, String token, String sdkVersion, String vendorSdkVersion) throws Exception {
        return AgooRequest.ok(AgooRequest.send(AgooRequest.TOKEN, new JSONObject()
                .put("deviceId", SecurityBoxServiceFactory.getSecurityBoxService().getAgooDeviceId())
                .put("type", tokenType)
                .put("token", token)
                .put("sdkVersion", sdkVersion)
                .put("vendorSdkVersion", vendorSdkVersion)));
    }
}
