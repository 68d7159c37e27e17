/*
 * Stand-in for the push SDK's IntentDispatch (the SDK itself is not served): hands an intent to the
 * service it names, bound over its Messenger, retrying until the binding is up.
 */
package com.alibaba.sdk.android.push.oldagoo.dispatch;

import android.content.Context;
import android.content.Intent;

import app.service.binding.ConnectionManager;
import app.service.binding.RetrySender;

public final class IntentDispatch {
    private static Context appContext;
    private static RetrySender sender;

    private IntentDispatch() {}

    public static synchronized void dispatchIntent(Context context, Intent intent, String serviceName) {
        if (appContext != context.getApplicationContext()) {
            appContext = context.getApplicationContext();
            sender = new RetrySender(new ConnectionManager(appContext));
        }
        sender.dispatch(serviceName, intent);
    }
}
