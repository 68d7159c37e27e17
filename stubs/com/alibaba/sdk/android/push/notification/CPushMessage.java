/* Stand-in for the push SDK's CPushMessage (the SDK itself is not served): a pass-through message. */
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {
    private final String messageId;

    /**
     * This stub holds only the id, whereas the SDK's CPushMessage also carries the message's title
     * and content.
     */
    public CPushMessage(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }
}
