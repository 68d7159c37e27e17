/*
 * Stand-in for the push SDK's PushServiceFactory (the SDK itself is not served): init keeps the
 * config, hands the app key and secret to the security box and the application to the SDK, and
 * the factory hands out the one CloudPushService.
 */
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.utdid.UtdidManager;

import runtime.ServerHost;

public final class PushServiceFactory {
    private static PushInitConfig config;
    private static final CloudPushService service = new CloudPushService();

    private PushServiceFactory() {}

    public static void init(PushInitConfig initConfig) {
        config = initConfig;
        SecurityBoxServiceFactory.getSecurityBoxService().setAppKeys(initConfig.appKey, initConfig.appSecret);
        ServerHost.setContext(initConfig.application);
        UtdidManager.init(initConfig.application);
    }

    public static PushInitConfig getConfig() {
        return config;
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }
}
