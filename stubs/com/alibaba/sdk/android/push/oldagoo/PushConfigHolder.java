/* Stand-in for the push SDK's PushConfigHolder (the SDK itself is not served): the app's custom message service, none unless set. */
package com.alibaba.sdk.android.push.oldagoo;

public final class PushConfigHolder {
    private static volatile Class<?> customMessageIntentService;

    private PushConfigHolder() {}

    public static Class<?> getCustomMessageIntentService() {
        return customMessageIntentService;
    }
}
