/*
 * Stand-in for the push SDK's RegisterService (the SDK itself is not served): registers this
 * device (app key, package, utdid) with the push server and keeps the agoo device id it returns.
 */
package service;

import android.content.Context;

import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory;
import com.alibaba.sdk.android.push.utdid.UtdidManager;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import errors.ErrorCodes;

public class RegisterService {
    public ErrorCodes register(Context context) {
        try {
            SecurityBoxServiceFactory.SecurityBoxService box = SecurityBoxServiceFactory.getSecurityBoxService();
            byte[] answer = AgooRequest.send(AgooRequest.REGISTER, new JSONObject()
                    .put("appKey", box.getAppKey())
                    .put("package", context.getPackageName())
                    .put("utdid", UtdidManager.getUtdid(context)));
            if (!AgooRequest.ok(answer)) return ErrorCodes.SERVER_ERROR;
            box.setAgooDeviceId(new JSONObject(new String(answer, StandardCharsets.UTF_8)).getString("deviceId"));
            return ErrorCodes.SUCCESS;
        } catch (Exception e) {
            return ErrorCodes.REQUEST_FAILED;
        }
    }
}
