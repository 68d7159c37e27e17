// Stands in for the push server's agoo services, answered over the ELS connection (pushserver.PushServer):
// registering a device (its id comes from its app key, package and utdid), the push switch, vendor
// tokens and message statuses, kept in the server's store; and the agoo encoding of a pushed message.
package pushserver

import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import uniffi.els.UniElsCloseReason

object AgooHandlers {
    private const val REGISTER = 2
    private const val PUSH_SWITCH = 3
    private const val TOKEN = 4
    private const val STATUS = 5

    /** A close the server makes at the next registration instead of answering it. */
    @Volatile var closeOnRegister: UniElsCloseReason? = null

    fun install(server: PushServer) = server.handlers.apply {
        put(REGISTER) { session, data -> register(server, session, JSONObject(String(data))) }
        put(PUSH_SWITCH) { _, data -> forDevice(server, data) { id, r -> "push $id" to if (r.getBoolean("enabled")) "on" else "off" } }
        put(TOKEN) { _, data -> forDevice(server, data) { id, r -> "token $id ${r.getString("type")}" to r.getString("token") } }
        put(STATUS) { _, data -> forDevice(server, data) { _, r -> "status ${r.getString("messageId")}" to r.getString("status") } }
    }

    private fun register(server: PushServer, session: PushServer.Session, r: JSONObject): ByteArray? {
        closeOnRegister?.let {
            closeOnRegister = null
            server.close(session, it)
            // The request is dropped with the connection; its failure comes after the close.
            Thread.sleep(200)
            return null
        }
        val key = "${r.optString("appKey")}/${r.optString("package")}/${r.optString("utdid")}"
        val id = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }.take(24)
        server.store["device $id"] = key
        return answer(0).put("deviceId", id).toString().toByteArray()
    }

    /** Keeps what a request of a registered device sets; an unknown device gets code 1. */
    private fun forDevice(server: PushServer, data: ByteArray, keep: (String, JSONObject) -> Pair<String, String>): ByteArray {
        val r = JSONObject(String(data))
        val id = r.optString("deviceId")
        if (!server.store.containsKey("device $id")) return answer(1).put("msg", "unknown device").toString().toByteArray()
        server.store += keep(id, r)
        return answer(0).toString().toByteArray()
    }

    private fun answer(code: Int) = JSONObject().put("code", code)

    /** A message for the agoo channel: [{"i": id, "b": Base64 of the message JSON, "f": "4"}]. */
    @JvmStatic
    fun encode(message: JSONObject): ByteArray = JSONArray().put(JSONObject().put("i", message.getString("id"))
        .put("b", Base64.getEncoder().encodeToString(message.toString().toByteArray())).put("f", "4")).toString().toByteArray()
}
