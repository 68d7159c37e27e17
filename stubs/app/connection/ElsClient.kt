// Stands in for the ELS long-connection client's classes around ElsConnectionImpl (first commit):
// the connection and message types, its config, listener, errors and the connection manager, which
// the push SDK (AgooChannel) also names as connection.ElsManager.
package app.connection

import android.content.Context
import android.os.Build
import java.util.concurrent.ConcurrentHashMap
import uniffi.els.UniElsConnection.Companion as UniConnections
import uniffi.els.UniElsException

interface ElsConnection {
    /** Sends a message the server must answer and waits for the answer. */
    fun request(message: Message, priority: Int, timeoutSec: Int): ByteArray
    fun createMessage(type: Int, data: ByteArray): Message
    fun setCallback(type: Int, callback: MessageCallback): ElsConnection
}

interface Message {
    val bizType: Int
    val data: ByteArray
    val msgId: Int
}

class BizMessage(val bizId: Int, override val data: ByteArray, override val msgId: Int) : Message {
    override val bizType get() = bizId
}

/** Answers a message of its type; for a message that needs an answer, null sends none. */
fun interface MessageCallback { fun onBizMessageReceived(message: BizMessage): ByteArray? }

interface ConnectionListener {
    fun onConnecting()
    fun onConnected()
    fun onDisconnected(reason: String)
    fun onClosed(reason: CloseReason)
}

enum class CloseReason { CLOSED_BY_USER, INVALID_DEVICE_ID, BLACK_DEVICE_ID, KICKED_OUT }

enum class ErrorCode { INTERNAL_ERROR, CONNECTION_ALREADY_CLOSED, INVALID_CONFIG, NOT_CONNECTED }

class ConnectionException(val reason: ErrorCode, message: String) : Exception(message) {
    companion object {
        fun from(e: UniElsException) = ConnectionException(
            if (e is UniElsException.InvalidConfig) ErrorCode.INVALID_CONFIG else ErrorCode.NOT_CONNECTED, e.message ?: "")
    }
}

enum class LogLevel { NONE, WARN, INFO, DEBUG }

class LogConfig(val level: LogLevel)

data class ConnectionConfig(
    val host: String = "", val appKey: Long = 0, val appVersion: String = "",
    val appSecret: String = "", val bundleId: String = "", val channel: String = ""
) {
    class Builder {
        private var c = ConnectionConfig()
        fun host(v: String) = apply { c = c.copy(host = v) }
        fun appKey(v: Long) = apply { c = c.copy(appKey = v) }
        fun appVersion(v: String) = apply { c = c.copy(appVersion = v) }
        fun appSecret(v: String) = apply { c = c.copy(appSecret = v) }
        fun bundleId(v: String) = apply { c = c.copy(bundleId = v) }
        fun channel(v: String) = apply { c = c.copy(channel = v) }
        fun build() = c
    }

    class BuilderFactory { fun create() = Builder() }

    companion object { val builderFactory = BuilderFactory() }
}

/** Holds the open connections by id (their tag). */
class ConnectionManager private constructor() {
    private val connections = ConcurrentHashMap<String, ElsConnectionImpl>()

    operator fun get(id: String): ElsConnection? = connections[id]

    /** Builds the connection for this device and starts it; events reach the listener. */
    fun connect(context: Context, id: String, config: ConnectionConfig, logConfig: LogConfig,
                listener: ConnectionListener?, bizCallbacks: Map<Int, MessageCallback>): ElsConnection {
        val uni = try {
            UniConnections.buildConnection__Nb5tCc(config.host, config.appKey, false, "", config.appVersion,
                config.bundleId, Build.VERSION.RELEASE ?: "", "", config.appSecret, Build.BRAND ?: "", Build.MODEL ?: "", 0, 0, "")
        } catch (e: UniElsException) {
            throw ConnectionException.from(e)
        }
        val connection = ElsConnectionImpl(id, uni, config, listener)
        bizCallbacks.forEach { (type, callback) -> connection.setCallback(type, callback) }
        connections[id] = connection
        connection.connect()
        return connection
    }

    /** Closes the connection tagged id; the others ignore the close. */
    fun close(id: String) {
        connections.values.forEach { it.closeByTag(id) }
        connections.remove(id)
    }

    fun onConnectionClosed(tag: String) {
        connections.remove(tag)
    }

    companion object {
        @JvmField val instance = ConnectionManager()
        @JvmStatic fun getInstance() = instance
    }
}
