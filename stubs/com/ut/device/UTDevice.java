/*
 * Stand-in for the UTDID library's UTDevice (not served): a device id of 24 base64 characters,
 * kept in the app's preferences. The id read first stays in use for the life of the process, so
 * a regenerated id takes effect at the next cold start.
 */
package com.ut.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public final class UTDevice {
    private static String current;

    private UTDevice() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("utdid", Context.MODE_PRIVATE);
    }

    public static synchronized String getUtdid(Context context) {
        if (current == null) {
            current = prefs(context).getString("utdid", null);
            if (!isValidUtdid(current)) {
                current = generate();
                prefs(context).edit().putString("utdid", current).commit();
            }
        }
        return current;
    }

    public static synchronized boolean regenerateUtdid(Context context) {
        return prefs(context).edit().putString("utdid", generate()).commit();
    }

    public static boolean isValidUtdid(String utdid) {
        return utdid != null && utdid.matches("[A-Za-z0-9+/]{24}") && !utdid.equals("ffffffffffffffffffffffff");
    }

    private static String generate() {
        byte[] bytes = new byte[18];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
