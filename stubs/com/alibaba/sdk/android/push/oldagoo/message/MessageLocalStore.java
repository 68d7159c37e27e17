/*
 * Stand-in for the push SDK's MessageLocalStore (the SDK itself is not served): in the app's
 * database, the status report log of each message (status "0" until reported) and the messages
 * delivered, which tell a repeated message id; both are dropped once older than a week.
 */
package com.alibaba.sdk.android.push.oldagoo.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class MessageLocalStore extends SQLiteOpenHelper {
    private static final long EXPIRY_MS = 7L * 24 * 60 * 60 * 1000;

    public MessageLocalStore(Context context) {
        super(context, "agoo_messages.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE report_log (msg_id TEXT, data TEXT, status TEXT, source TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE message (msg_id TEXT PRIMARY KEY, body TEXT, task_id TEXT, notify INTEGER, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public void cacheReportLog(String msgId, String data, String status, String source) {
        ContentValues row = new ContentValues();
        row.put("msg_id", msgId);
        row.put("data", data);
        row.put("status", status);
        row.put("source", source);
        row.put("time", System.currentTimeMillis());
        getWritableDatabase().insert("report_log", null, row);
    }

    public void updateReportStatus(String msgId, String status) {
        ContentValues row = new ContentValues();
        row.put("status", status);
        getWritableDatabase().update("report_log", row, "msg_id = ?", new String[] {msgId});
    }

    /** The [msgId, source] of each log not reported yet. */
    public List<String[]> getUnreportedLogs() {
        List<String[]> logs = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("report_log", new String[] {"msg_id", "source"},
                "status = ?", new String[] {"0"}, null, null, "time")) {
            while (c.moveToNext()) logs.add(new String[] {c.getString(0), c.getString(1)});
        }
        return logs;
    }

    public boolean hasMessageDuplicate(String msgId) {
        try (Cursor c = getReadableDatabase().query("message", new String[] {"msg_id"},
                "msg_id = ?", new String[] {msgId}, null, null, null)) {
            return c.moveToFirst();
        }
    }

    public void addMessageForDedup(String msgId, String body, String taskId, int notify) {
        ContentValues row = new ContentValues();
        row.put("msg_id", msgId);
        row.put("body", body);
        row.put("task_id", taskId);
        row.put("notify", notify);
        row.put("time", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("message", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteExpiredLogs() {
        String[] before = {String.valueOf(System.currentTimeMillis() - EXPIRY_MS)};
        getWritableDatabase().delete("report_log", "time < ?", before);
        getWritableDatabase().delete("message", "time < ?", before);
    }
}
