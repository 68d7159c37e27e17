/*
 * Stand-in for how the push SDK's services talk to the push server (the SDK itself is not served):
 * a JSON request of its message type over the agoo ELS connection, answered with JSON whose
 * "code" is 0 on success.
 */
package service;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import app.connection.ConnectionManager;
import app.connection.ElsConnection;

final class AgooRequest {
    static final int REGISTER = 2, PUSH_SWITCH = 3, TOKEN = 4, STATUS = 5;

    private AgooRequest() {}

    /** The server's answer as sent; throws when the connection is gone or the request fails. */
    static byte[] send(int type, JSONObject body) throws Exception {
        ElsConnection connection = ConnectionManager.getInstance().get("agoo");
        if (connection == null) throw new IllegalStateException("no agoo connection");
        return connection.request(connection.createMessage(type, body.toString().getBytes(StandardCharsets.UTF_8)), 5, 10);
    }

    static boolean ok(byte[] answer) throws Exception {
        return new JSONObject(new String(answer, StandardCharsets.UTF_8)).optInt("code", -1) == 0;
    }
}
