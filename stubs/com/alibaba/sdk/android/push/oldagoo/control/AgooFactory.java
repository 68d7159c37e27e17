/*
 * Stand-in for the push SDK's AgooFactory (the SDK itself is not served). The push server sends a
 * JSON array of messages, each {"i": id, "b": body, "f": encoding flag}; each becomes a RECEIVE
 * intent for the app's agoo service. Flag "4" is the stand-in server's encoding: Base64 of the
 * UTF-8 body.
 */
package com.alibaba.sdk.android.push.oldagoo.control;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.alibaba.sdk.android.push.oldagoo.common.MsgDO;
import com.alibaba.sdk.android.push.oldagoo.dispatch.IntentDispatch;
import com.alibaba.sdk.android.push.oldagoo.message.MessageLocalStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import util.AgooRuntimeState;

public final class AgooFactory {
    private static AgooFactory instance;

    private final Context context;
    private final MessageLocalStore messageLocalStore;
    private final NotifManager notifyManager;

    private AgooFactory(Context context) {
        this.context = context;
        messageLocalStore = new MessageLocalStore(context);
        notifyManager = new NotifManager(context, messageLocalStore);
    }

    public static synchronized AgooFactory getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new AgooFactory(app);
        return instance;
    }

    public NotifManager getNotifyManager() {
        return notifyManager;
    }

    public MessageLocalStore getMessageLocalStore() {
        return messageLocalStore;
    }

    public void msgReceive(byte[] data, String source) throws Exception {
        String service = AgooRuntimeState.getCustomServiceName(context);
        JSONArray messages = new JSONArray(new String(data, StandardCharsets.UTF_8));
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            Intent intent = new Intent("org.agoo.android.intent.action.RECEIVE")
                    .setClassName(context.getPackageName(), service)
                    .putExtra("id", m.optString("i"))
                    .putExtra("body", m.optString("b"))
                    .putExtra("encrypted", m.optString("f"))
                    .putExtra("message_source", source)
                    .putExtra("oriData", m.toString());
            IntentDispatch.dispatchIntent(context, intent, service);
        }
    }

    public static String parseEncryptedMsg(String message) {
        try {
            return new String(Base64.decode(message, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Reports again each cached message whose arrival was not reported yet. */
    public void reportCacheMsg() {
        for (String[] log : messageLocalStore.getUnreportedLogs()) {
            MsgDO msg = new MsgDO();
            msg.msgIds = log[0];
            msg.messageSource = log[1];
            msg.msgStatus = "4";
            notifyManager.report(msg);
        }
    }
}
