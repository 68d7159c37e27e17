/* Stand-in for the push SDK's ClearMsgScheduler (the SDK itself is not served): clears the message logs at most once a day. */
package yb;

import android.content.Context;
import android.content.SharedPreferences;

public final class ClearMsgScheduler {
    private static final long INTERVAL_MS = 24L * 60 * 60 * 1000;

    private ClearMsgScheduler() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("agoo_clear_msg", Context.MODE_PRIVATE);
    }

    public static boolean shouldClearAll(Context context, long now) {
        return now - prefs(context).getLong("last_clear", 0) >= INTERVAL_MS;
    }

    public static void updateClearTime(Context context, long now) {
        prefs(context).edit().putLong("last_clear", now).apply();
    }
}
