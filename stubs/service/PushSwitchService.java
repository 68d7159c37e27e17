/* Stand-in for the push SDK's PushSwitchService (the SDK itself is not served): turns push for this device on or off at the push server. */
package service;

import android.content.Context;

import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory;

import org.json.JSONObject;

import errors.ErrorCodes;

public class PushSwitchService {
    public ErrorCodes enable(Context context) {
        return send(true);
    }

    public ErrorCodes disable(Context context) {
        return send(false);
    }

    private ErrorCodes send(boolean enabled) {
        try {
            byte[] answer = AgooRequest.send(AgooRequest.PUSH_SWITCH, new JSONObject()
                    .put("deviceId", SecurityBoxServiceFactory.getSecurityBoxService().getAgooDeviceId())
                    .put("enabled", enabled));
            return AgooRequest.ok(answer) ? ErrorCodes.SUCCESS : ErrorCodes.SERVER_ERROR;
        } catch (Exception e) {
            return ErrorCodes.REQUEST_FAILED;
        }
    }
}
