/*
 * Caches the device utdid for the whole process, fetching it from UTDevice once with either the
 * caller's context or the application context saved by init, and returns a fixed all-f marker when
 * neither context is available. The first non-empty fetch also starts, once per process, a
 * background thread that waits three seconds and then runs an UtdidResetTask with the cached
 * value. getUtdid is synchronized, so the fetch and the trigger flag change together; init is
 * needed only before calls that pass a null context.
 */
package com.alibaba.sdk.android.push.utdid;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.ut.device.UTDevice;

public class UtdidManager {

    private static final AmsLogger LOGGER = AmsLogger.getLogger("UtdidManager");
    private static final String UTDID_INVALID = "ffffffffffffffffffffffff";
    private static final long UPLOAD_DELAY_MS = 3000;

    /**
     * Once non-empty, every later getUtdid call returns this without asking UTDevice; an empty
     * fetch leaves it open to fetch again on the next call.
     */
    private static volatile String sUtdid = null;
    private static Context sContext = null;
    /**
     * Makes sure the reset check starts at most once per process.
     */
    private static volatile boolean sUploadTriggered = false;

    /**
     * Get utdid. Automatically triggers reset-check after first generation.
     * @param context Context instance
     * @return utdid string, or "ffffffffffffffffffffffff" if unavailable
     */
    public static synchronized String getUtdid(Context context) {
        if (!TextUtils.isEmpty(sUtdid)) {
            return sUtdid;
        }

        if (context == null && sContext == null) {
            return UTDID_INVALID;
        }

        // A context passed to this call takes priority over the one stored by init.
        Context ctx = context != null ? context : sContext;
        sUtdid = UTDevice.getUtdid(ctx);
        LOGGER.i("getUtdid: " + sUtdid);

        // Trigger reset-check after utdid is available
        if (!sUploadTriggered && !TextUtils.isEmpty(sUtdid)) {
            sUploadTriggered = true;
            triggerResetCheck(ctx);
        }

        return sUtdid;
    }

    /**
     * Initialize with application context.
     * @param context Application context
     */
    public static void init(Context context) {
        // Keeps the application context rather than the given one, so the static field does not
        // hold a short-lived component such as an Activity.
        sContext = context.getApplicationContext();
    }

    /**
     * Trigger reset-check request in a background thread after delay.
     * Does NOT reset utdid in memory.
     * Does NOT block the main thread.
     */
    private static void triggerResetCheck(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait before sending the request
                try {
                    // An interrupt only shortens the wait; the request is still sent.
                    Thread.sleep(UPLOAD_DELAY_MS);
                } catch (InterruptedException ignored) {
                }
                try {
                    // Reads sUtdid when the thread runs, not when it was started.
                    UtdidResetTask task = new UtdidResetTask(context, sUtdid);
                    task.execute();
                } catch (Throwable e) {
                    LOGGER.e("triggerResetCheck failed", e);
                }
            }
        }).start();
    }
}
