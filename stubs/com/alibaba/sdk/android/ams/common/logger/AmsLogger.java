/*
 * Stand-in for the push SDK's AmsLogger (the SDK itself is not served): logs through
 * android.util.Log at or below the SDK-wide level (-1 none, 0 warn and error, 1 info, 2 debug).
 */
package com.alibaba.sdk.android.ams.common.logger;

import android.util.Log;

public final class AmsLogger {
    private static final int level = 1;
    private final String tag;

    private AmsLogger(String tag) {
        this.tag = tag;
    }

    public static AmsLogger getLogger(String tag) {
        return new AmsLogger(tag);
    }

    public static int getLogLevel() {
        return level;
    }

    public void d(String message) {
        if (level >= 2) Log.d(tag, message);
    }

    public void i(String message) {
        if (level >= 1) Log.i(tag, message);
    }

    public void w(String message) {
        if (level >= 0) Log.w(tag, message);
    }

    public void e(String message) {
        if (level >= 0) Log.e(tag, message);
    }

    public void e(String message, Throwable t) {
        if (level >= 0) Log.e(tag, message, t);
    }
}
