/*
 * Stand-in for the push SDK's AckService (the SDK itself is not served): reports a message's
 * status (with whatever else the caller gives) to the push server and returns the server's answer.
 */
package service;

import android.content.Context;

import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory;

import org.json.JSONObject;

public class AckService {
    public byte[] report(Context context, String messageId, String source, String status, String olderChannelType,
            String olderChannelToken, String clickToken, String nonce, String sign, String sendClickFlag,
            boolean removeRepeat, boolean isRemoveRepeat) throws Exception {
        return AgooRequest.send(AgooRequest.STATUS, new JSONObject()
                .put("deviceId", SecurityBoxServiceFactory.getSecurityBoxService().getAgooDeviceId())
                .put("messageId", messageId).put("source", source).put("status", status)
                .put("olderChannelType", olderChannelType).put("olderChannelToken", olderChannelToken)
                .put("clickToken", clickToken).put("nonce", nonce).put("sign", sign)
                .put("sendClickFlag", sendClickFlag).put("removeRepeat", removeRepeat).put("isRemoveRepeat", isRemoveRepeat));
    }
}
