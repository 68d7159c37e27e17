/*
 * Stand-in for the push SDK's ServerHost (the SDK itself is not served), also called
 * config.ServerHost: the push server's host comes from the "push.server" setting (a system
 * property, pointing at this machine), and the application context is kept from the SDK's init.
 */
package runtime;

import android.content.Context;

public final class ServerHost {
    private static volatile Context context;

    private ServerHost() {}

    public static String getHost() {
        return System.getProperty("push.server");
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
