/*
 * Runs host lines against the push server. push() sends one message to every connected session,
 * waits briefly for each delivery record to change, prints the records, then pumps the app so its
 * reaction reaches the page. For agoo messages it also waits for the agoo service's handled count
 * to rise. show() prints the server's own description lines.
 */
package com.norrero.app.host;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import pushserver.AgooHandlers;
import pushserver.PushServer;
import uniffi.els.UniBizMode;

/** Host lines for the stand-in push server: `push {json}` and `show server`. */
final class ElsHost {
    /**
     * The longest push() waits per session for a record to change before printing it as it stands.
     */
    private static final long OUTCOME_WAIT_MS = 1000;

    private ElsHost() {
    }

    /**
     * The server pushes {"type" (1), "mode" (NEED_ANSWER), "data" (text or JSON)} to each connected
     * device; prints each message with what became of it (answered, acked) after a short wait. With
     * "message" instead, an agoo message, and waits until the agoo service has handled it and what
     * it sent the page has been printed.
     */
    static void push(AppHost host, JSONObject json) throws InterruptedException {
        PushServer server = PushServer.INSTANCE;
        // {"message": {"id", "type", "title", "content", "ext", "channel"}} is pushed as an agoo message.
        JSONObject message = json.optJSONObject("message");
        // Without "message", the text form of "data" is sent; a missing "data" becomes the bytes
        // of "null".
        byte[] data = message != null ? AgooHandlers.encode(message) : String.valueOf(json.opt("data")).getBytes(StandardCharsets.UTF_8);
        String messageId = message != null ? message.optString("id") : null;
        // The count is taken before pushing, so the wait below counts only new handling. For
        // example, 2 already handled and 3 sessions pushed means waiting until 5.
        int handled = PushHost.handled(messageId);
        java.util.List<Integer> ids = server.push(json.optInt("type", 1),
                UniBizMode.valueOf(json.optString("mode", "NEED_ANSWER")), data);
        if (ids.isEmpty()) host.print("push: no connection");
        for (int id : ids) {
            // The record as pushed; the loop polls every 5 ms until it differs or time runs out.
            String sent = server.getPushed().get(id);
            long end = System.currentTimeMillis() + OUTCOME_WAIT_MS;
            while (sent.equals(server.getPushed().get(id)) && System.currentTimeMillis() < end) Thread.sleep(5);
            host.print(server.getPushed().get(id));
        }
        // The agoo service handles each device's copy in a task; then its broadcast reaches the page (pumped below).
        if (message != null) host.pump(5000, () -> PushHost.handled(messageId) >= handled + ids.size());
        // The condition is never true, so this always pumps the full 100 ms.
        host.pump(100, () -> false);
    }

    static void show(AppHost host) {
        PushServer.INSTANCE.describe().forEach(host::print);
    }
}
