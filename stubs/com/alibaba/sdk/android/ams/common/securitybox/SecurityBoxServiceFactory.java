/*
 * Stand-in for the push SDK's security box (the SDK itself is not served): the app key and secret
 * given to PushServiceFactory.init, and the agoo device id the push server registered, kept in the
 * app's preferences until the register cache is reset.
 */
package com.alibaba.sdk.android.ams.common.securitybox;

import android.content.Context;
import android.content.SharedPreferences;

import runtime.ServerHost;

public final class SecurityBoxServiceFactory {
    private static final SecurityBoxService service = new SecurityBoxService();

    private SecurityBoxServiceFactory() {}

    public static SecurityBoxService getSecurityBoxService() {
        return service;
    }

    public static final class SecurityBoxService {
        private volatile String appKey;
        private volatile String appSecret;

        public void setAppKeys(String key, String secret) {
            appKey = key;
            appSecret = secret;
        }

        public String getAppKey() {
            return appKey;
        }

        public String getAppSecret() {
            return appSecret;
        }

        private static SharedPreferences prefs() {
            return ServerHost.getContext().getSharedPreferences("agoo_register", Context.MODE_PRIVATE);
        }

        public String getAgooDeviceId() {
            return ServerHost.getContext() == null ? null : prefs().getString("device_id", null);
        }

        public void setAgooDeviceId(String deviceId) {
            prefs().edit().putString("device_id", deviceId).commit();
        }

        public void resetRegisterCache() {
            prefs().edit().remove("device_id").commit();
        }
    }
}
