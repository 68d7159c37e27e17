// Stands in for the push server that the ELS long connection talks to: runs in this process at the
// address the setting `push.server` names (this machine). Connections attach to it, it answers
// NEED_ANSWER requests through the handler of their type, records answers and acks to what it
// pushed, and can push a message to, or close, a connection.
package pushserver

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import uniffi.els.UniBizMode
import uniffi.els.UniElsCloseReason

object PushServer {
    val address: String get() = System.getProperty("push.server", "127.0.0.1:9443")

    /** The device end of a connection. */
    interface Link {
        fun deliver(id: Int, type: Int, data: ByteArray, mode: UniBizMode)
        fun close(reason: UniElsCloseReason)
    }

    class Session(val number: Int, val link: Link, val info: Map<String, Any>)

    val sessions = CopyOnWriteArrayList<Session>()
    /** Request handlers by message type: they answer from the request's content. */
    val handlers = ConcurrentHashMap<Int, (Session, ByteArray) -> ByteArray?>()
    /** What the handlers keep, shown by `show server`. */
    val store = ConcurrentSkipListMap<String, String>()
    /** Pushed messages by id, with what became of them. */
    val pushed = ConcurrentSkipListMap<Int, String>()
    val requests = CopyOnWriteArrayList<String>()
    private val ids = AtomicInteger()

    /** A connection reaches the server only at its address. */
    fun attach(host: String, link: Link, info: Map<String, Any>): Session? =
        if (host != address) null else Session(ids.incrementAndGet(), link, info).also { sessions += it }

    fun detach(session: Session) = sessions.remove(session)

    /** A message from a device: a request gets its handler's answer, a reply answers a push. */
    fun receive(session: Session, id: Int, type: Int, data: ByteArray, mode: UniBizMode): ByteArray? {
        if (mode == UniBizMode.REPLY_ANSWER) {
            pushed.computeIfPresent(id) { _, m -> "$m answered ${String(data)}" }
            return null
        }
        val answer = if (mode == UniBizMode.NEED_ANSWER) handlers[type]?.invoke(session, data) else null
        requests += "request $id type $type from ${session.number} ${String(data)} -> ${answer?.let { String(it) }}"
        return answer
    }

    fun ack(id: Int) = pushed.computeIfPresent(id) { _, m -> "$m acked" }

    /** Pushes to every connected device; returns the message ids. */
    fun push(type: Int, mode: UniBizMode, data: ByteArray) = sessions.map { s ->
        ids.incrementAndGet().also {
            pushed[it] = "message $it type $type $mode to ${s.number} ${String(data)}"
            s.link.deliver(it, type, data, mode)
        }
    }

    fun close(session: Session, reason: UniElsCloseReason) {
        if (detach(session)) session.link.close(reason)
    }

    init {
        AgooHandlers.install(this)
    }

    fun describe() = listOf("server $address connections=${sessions.size}") +
        sessions.map { "connection ${it.number} ${it.info}" } + store.map { "store ${it.key}=${it.value}" } +
        pushed.values + requests
}
