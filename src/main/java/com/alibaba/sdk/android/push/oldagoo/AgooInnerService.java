/*
 * Receives push messages as started-service intents or as Messenger messages carrying an "intent"
 * parcelable, and handles each one on TaskExecutor rather than on the calling thread. A RECEIVE
 * action goes through decryption, report caching and duplicate filtering, then is delivered inside
 * the app as a permission-guarded broadcast or to a configured service class. A REPORT action
 * uploads cached reports when the network is up and purges expired logs when ClearMsgScheduler
 * allows it. The factory, notification manager and local store fields are filled by a task queued
 * in onCreate and read by the handling tasks.
 */
package com.alibaba.sdk.android.push.oldagoo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.alibaba.sdk.android.push.oldagoo.common.MsgDO;
import com.alibaba.sdk.android.push.oldagoo.control.AgooFactory;
import com.alibaba.sdk.android.push.oldagoo.control.NotifManager;
import com.alibaba.sdk.android.push.oldagoo.dispatch.IntentDispatch;
import com.alibaba.sdk.android.push.oldagoo.message.MessageLocalStore;
import com.alibaba.sdk.android.push.oldagoo.utl.AdapterUtilityImpl;

import java.util.Iterator;
import java.util.Set;

import util.AgooRuntimeState;
import yb.ClearMsgScheduler;
import yb.TaskExecutor;

public class AgooInnerService extends Service {
    public static final String AGOO_RECEIVE_ACTION = "com.alibaba.sdk.android.push.RECEIVE";
    private static final String msgStatus = "4";

    private Context mContext = null;
    private AgooFactory agooFactory;
    private NotifManager notifyManager;
    private MessageLocalStore messageLocalStore;

    private static final AmsLogger LOGGER = AmsLogger.getLogger("AgooInnerService");

    /**
     * Bound clients send a Message whose data Bundle holds the Intent under the key "intent";
     * messages without one are ignored, and the handling itself is queued on TaskExecutor.
     */
    private Messenger messenger = new Messenger(new Handler() {
       @Override
       public void handleMessage(Message msg) {
         if (msg != null) {
             LOGGER.i("handleMessage on receive msg msg:" + msg.toString());
             final Intent intent = msg.getData().getParcelable("intent");
             if (intent != null) {
                 LOGGER.i("handleMessage get intent success intent:" + intent.toString());
                 Runnable task = new Runnable() {
                     @Override
                     public void run() {
                         onHandleIntent(intent);
                     }
                 };
                 TaskExecutor.execute(task);
             }
         }
       }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                onHandleIntent(intent);
            }
        };
        TaskExecutor.execute(task);
        // The system does not recreate the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The fields are assigned inside this queued task, not in onCreate itself, so they stay
        // null until the task has run on TaskExecutor.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                AgooRuntimeState.taskCount.incrementAndGet();
                agooFactory = AgooFactory.getInstance(getApplicationContext());
                notifyManager = agooFactory.getNotifyManager();
                messageLocalStore = agooFactory.getMessageLocalStore();
            }
        };
        TaskExecutor.execute(task);
    }

    /**
     * Runs on a TaskExecutor thread for both entry points. A null intent or an empty action is
     * dropped, actions other than RECEIVE and REPORT are ignored, and errors are logged rather
     * than thrown.
     */
    protected void onHandleIntent(Intent intent) {
        mContext = getApplicationContext();
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        LOGGER.i("onHandleIntent,action=" + action);
        try {
            if (action.equals("org.agoo.android.intent.action.RECEIVE")) {
                handleRemoteMessage(mContext, intent);
                return;
            }
            if (TextUtils.equals(action, "org.agoo.android.intent.action.REPORT")) {
                try {
                    if (AdapterUtilityImpl.isNetworkConnected(mContext)) {
                        agooFactory.reportCacheMsg();
                    }
                    long now = System.currentTimeMillis();
                    LOGGER.i("is clear all msg=" + ClearMsgScheduler.shouldClearAll(mContext, now));
                    // Logs are purged only when the scheduler says it is time; the stored clear
                    // time is updated with the same timestamp before the purge runs.
                    if (ClearMsgScheduler.shouldClearAll(mContext, now)) {
                        ClearMsgScheduler.updateClearTime(mContext, now);
                        messageLocalStore.deleteExpiredLogs();
                    }

                } catch (Throwable t) {
                    LOGGER.e("reportCacheMsg", t);
                }
            }
        } catch (Throwable t) {
            LOGGER.e("onHandleIntent deal error", t);
        }finally {
             // Runs after every action that reached the try block, including failures; the
             // null-intent and empty-action returns above skip it.
             AgooRuntimeState.taskCount.incrementAndGet();
        }
    }


    /**
     * Extras are read first, then the body is validated and decrypted, the message is cached and
     * reported, and only a message id not seen before is stored for deduplication and passed to
     * onMessage. Any throwable is logged and swallowed.
     */
    private void handleRemoteMessage(Context context, Intent intent) {
        try {
            String messageId = intent.getStringExtra("id");
            String message = intent.getStringExtra("body");
            String taskId = intent.getStringExtra("type");
            String messageSource = intent.getStringExtra("message_source");
            String reportStr = intent.getStringExtra("report");
            String encrypted = intent.getStringExtra("encrypted");
            String extData = intent.getStringExtra("extData");
            String orimessage = intent.getStringExtra("oriData");
            String fromPkg = null;
            String fromAppkey = null;
            // A missing source extra defaults to "oldsdk"; a failure here leaves fromAppkey null
            // but does not stop handling.
            try {
                fromPkg = intent.getStringExtra("source");
                if (TextUtils.isEmpty(fromPkg)) {
                    fromPkg = "oldsdk";
                }
                fromAppkey = intent.getStringExtra("fromAppkey");
            } catch (Throwable t) {
                LOGGER.e( "_trace,t=" + t);
            }


            LOGGER.i("handleRemoteMessage message:" + message + " source:" + messageSource + " msgId:" + messageId + " utdid:" + AdapterUtilityImpl.getDeviceId(context) + " fromPkg:" + fromPkg + " fromAppkey:" + fromAppkey);

            MsgDO msgDo = new MsgDO();
            msgDo.msgIds = messageId;
            msgDo.extData = extData;
            msgDo.messageSource = messageSource;
            msgDo.msgStatus = msgStatus;
            msgDo.reportStr = reportStr;
            msgDo.fromPkg = fromPkg;
            msgDo.fromAppkey = fromAppkey;
            msgDo.isStartProc = AgooRuntimeState.isStartProc();
            msgDo.notifyEnable = AdapterUtilityImpl.isNotificationEnabled(mContext);
            String decryptedMsg = message;
            // A non-empty body is accepted only when the encrypted flag is exactly "4"; it is then
            // decrypted, and an empty result stops handling with error code 22. A non-empty body
            // with any other flag, or none, stops with 24.
            if (!TextUtils.isEmpty(message)) {
                if (Integer.toString(4).equals(encrypted)) {
                    LOGGER.i("message is encrypted, attempt to decrypt msg");

                    decryptedMsg = AgooFactory.parseEncryptedMsg(message);
                    if (TextUtils.isEmpty(decryptedMsg)) {
                        msgDo.errorCode = "22";
                        LOGGER.e("handleRemoteMessage error: decrypt failed, msgId=" + messageId + ", errorCode=" + msgDo.errorCode);
                        return;
                    }

                } else {
                    LOGGER.e("msg encrypted flag not exist~~");
                    msgDo.errorCode = "24";
                    return;
                }
            }

            // Only an empty original body can reach here empty, since a failed decryption has
            // already returned; it ends with error code 21.
            if (TextUtils.isEmpty(decryptedMsg)) {
                msgDo.errorCode = "21";
                LOGGER.e("handleMessage--->[null]");

                return;
            }
            // The body extra is overwritten with the plaintext, so onMessage and the final
            // receiver see decrypted content.
            intent.putExtra("body", decryptedMsg);

            try {
                // An empty source is reported as "accs"
                String reportSource = messageSource;
            	if(TextUtils.isEmpty(reportSource)){
            		reportSource="accs";
            	}
                // Caching and reporting come before the duplicate check, so a repeated message id
                // is still reported; a failure here is logged and does not block delivery.
                messageLocalStore.cacheReportLog(messageId, orimessage, "0", reportSource);
                notifyManager.report(msgDo);
            } catch (Throwable t) {
                LOGGER.e("report message Throwable--->t=" + t.toString());
            }

            // Duplicates are judged by message id in the local store and are logged but not
            // delivered.
            if (this.messageLocalStore.hasMessageDuplicate(messageId)) {
                LOGGER.i("handleRemoteMessage hasMessageDuplicate,messageId=" + messageId + ",utdid=" + AdapterUtilityImpl.getDeviceId(context));
            } else {
                LOGGER.i("handleMessage--->[" + decryptedMsg + "],[" + messageSource + "]");
                int notify = -1;
                // A missing or non-numeric notify extra leaves notify at -1; for example a null
                // extra makes parseInt throw, and -1 stays.
                try {
                    notify = Integer.parseInt(intent.getStringExtra("notify"));
                } catch (Throwable t) {
                }

                // The id is recorded before delivery, so a later intent with the same id is
                // dropped by the check above.
                messageLocalStore.addMessageForDedup(messageId, decryptedMsg, taskId, notify);
                Log.d("AgooInnerService", "before onMessage");
                onMessage(context, intent);
            }
        } catch (Throwable e) {
            Log.d("AgooInnerService", "handleRemoteMessage error: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Copies every extra of the incoming intent into a new intent with AGOO_RECEIVE_ACTION,
     * limited to this app's package. The task id logged here comes from the task_id extra, not the
     * type extra read in handleRemoteMessage.
     */
    private void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("body");
        String msgId = intent.getStringExtra("id");
        String taskId = intent.getStringExtra("task_id");

        LOGGER.i("onMessage:id:" + msgId + ", task_id:" + taskId + ", body:" + message);
        LOGGER.i(printBundle(intent.getExtras(), 1));

        Intent target = new Intent();
        target.putExtras(intent.getExtras());
        target.setAction(AGOO_RECEIVE_ACTION);
        target.setPackage(context.getPackageName());

        try {
            Class clazz = PushConfigHolder.getCustomMessageIntentService();
            // Without a configured service class, the broadcast reaches only receivers in this
            // package that hold the package name plus ".AGOO" permission; otherwise the intent is
            // made explicit for that class and handed to IntentDispatch.
            if (clazz == null) {
                LOGGER.d("Send broadcast");
                context.sendBroadcast(target, context.getPackageName() + ".AGOO");
            } else {
                LOGGER.d("Start service:" + clazz.getName());
                target.setClass(context, clazz);
                IntentDispatch.dispatchIntent(context, target, clazz.getName());
            }
        } catch (Throwable t) {
            LOGGER.e("Send message failed.", t);
        }
    }

    /**
     * Renders one line per key: padding tabs, a type label, the key and the value. Nested bundles
     * recurse with padding one higher, so at padding 1 a nested bundle's entries get two tabs.
     * Null values and types other than the five checked are labelled unknown.
     */
    private static String printBundle(Bundle bundle, int padding) {
        StringBuilder buffer = new StringBuilder();
        Set<String> keySet = bundle.keySet();
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String key = it.next();
            Object object = bundle.get(key);
            for (int i = 0; i < padding; i++) {
                buffer.append('\t');
            }
            if (object instanceof String) {
                buffer.append("String")
                        .append('\t')
                        .append(key)
                        .append('\t')
                        .append(object)
                        .append('\n');
            } else if (object instanceof Integer) {
                buffer.append("int")
                        .append('\t')
                        .append(key)
                        .append('\t')
                        .append(object)
                        .append('\n');
            } else if (object instanceof Long) {
                buffer.append("long")
                        .append('\t')
                        .append(key)
                        .append('\t')
                        .append(object)
                        .append('\n');
            } else if (object instanceof Boolean) {
                buffer.append("boolean")
                        .append('\t')
                        .append(key)
                        .append('\t')
                        .append(object)
                        .append('\n');
            } else if (object instanceof Bundle) {
                buffer.append("Bundle")
                        .append('\t')
                        .append(key)
                        .append('\t')
                        .append('\n')
                        .append(printBundle((Bundle) object, padding + 1));
            } else {
                buffer.append("unknown")
                        .append('\t')
                        .append(key)
                        .append('\t')
                        .append(object)
                        .append('\n');
            }
        }
        return buffer.toString();
    }

}
