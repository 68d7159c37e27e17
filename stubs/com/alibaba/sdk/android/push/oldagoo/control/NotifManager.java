/*
 * Stand-in for the push SDK's NotifManager (the SDK itself is not served): reports a message's
 * status to the push server through the agoo channel; a log stays unreported while the channel is
 * closed.
 */
package com.alibaba.sdk.android.push.oldagoo.control;

import android.content.Context;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.alibaba.sdk.android.push.agoo.AgooChannel;
import com.alibaba.sdk.android.push.oldagoo.common.MsgDO;
import com.alibaba.sdk.android.push.oldagoo.message.MessageLocalStore;

public final class NotifManager {
    private static final AmsLogger LOGGER = AmsLogger.getLogger("NotifManager");
    private final Context context;
    private final MessageLocalStore store;

    NotifManager(Context context, MessageLocalStore store) {
        this.context = context;
        this.store = store;
    }

    public void report(MsgDO msg) {
        try {
            byte[] answer = AgooChannel.getInstance().reportPushStatus(context, msg.msgIds, msg.messageSource, msg.msgStatus);
            if (answer != null) store.updateReportStatus(msg.msgIds, msg.msgStatus);
        } catch (Exception e) {
            LOGGER.e("report failed: " + e.getMessage());
        }
    }
}
