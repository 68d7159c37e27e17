package com.norrero.app;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilders {

    /** Notification.Builder bound to the given channel id. */
    public static Notification.Builder createBuilder(Context ctx, String channelId) {
        // This two-argument Builder constructor exists only from API 26 onward.
        return new Notification.Builder(ctx, channelId);
    }
}
