/*
 * Stand-in for the push SDK's AgooRuntimeState (the SDK itself is not served), also called
 * cb.AgooRuntimeState: the count of tasks the agoo service has run in this process, and the app's
 * agoo service (the one that takes the REPORT action).
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class AgooRuntimeState {
    public static final AtomicInteger taskCount = new AtomicInteger();

    private AgooRuntimeState() {}

    /** True while the service has run no task but its start: the message started the process. */
    public static boolean isStartProc() {
        return taskCount.get() <= 1;
    }

    public static String getCustomServiceName(Context context) {
        Intent intent = new Intent("org.agoo.android.intent.action.REPORT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        return services.isEmpty() ? null : services.get(0).serviceInfo.name;
    }
}
