/*
 * Stand-in for the push SDK's PushServiceFactory (the SDK itself is not served): keeps the init
 * config and hands out the one CloudPushService.
 */
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;

public final class PushServiceFactory {
    private static PushInitConfig config;
    private static final CloudPushService service = new CloudPushService();

    private PushServiceFactory() {}

    public static void init(PushInitConfig initConfig) {
        config = initConfig;
    }

    public static PushInitConfig getConfig() {
        return config;
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }
}
