// Stands in for the ELS client's native library (the object UniffiLib hands out to the bindings):
// each connection runs in this process against the stand-in push server (pushserver.PushServer).
// Calls complete at once; events and pushed messages reach Kotlin through the registered callback
// tables on one worker thread, in order.
package uniffi.els

import com.sun.jna.Pointer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import pushserver.PushServer

private typealias Buf = RustBuffer.ByValue

class UniffiLib private constructor() {
    companion object {
        @get:JvmName("getINSTANCE\$els_release")
        val INSTANCE by lazy {
            UniffiLib().also {
                uniffiCallbackInterfaceUniEventCallback.INSTANCE.`register$els_release`(it)
                uniffiCallbackInterfaceUniMsgCallback.INSTANCE.`register$els_release`(it)
                uniffiCallbackInterfaceUniLogCallback.INSTANCE.`register$els_release`(it)
            }
        }

        @get:JvmName("getCLEANER\$els_release")
        val CLEANER = UniffiCleaner()
    }

    private val worker = Executors.newSingleThreadExecutor { Thread(it, "els-native").apply { isDaemon = true } }
    private val ids = AtomicLong()
    private val connections = ConcurrentHashMap<Long, Conn>()
    private val futures = ConcurrentHashMap<Long, Any>()
    private val out = Pointer(0)
    private lateinit var events: UniffiVTableCallbackInterfaceUniEventCallback.UniffiByValue
    private lateinit var messages: UniffiVTableCallbackInterfaceUniMsgCallback.UniffiByValue

    private inner class Conn(val host: String, val info: Map<String, Any>) : PushServer.Link {
        @Volatile var eventCb = 0L
        @Volatile var msgCb = 0L
        val started = AtomicBoolean()
        val msgIds = AtomicInteger()
        @Volatile var session: PushServer.Session? = null
        @Volatile var state = UniElsEvent.CONNECTING

        fun connected() = session ?: throw UniElsException.NotConnected("not connected")

        /** Connects once both callbacks are set, so no event or message goes unheard. */
        fun start() {
            if (eventCb == 0L || msgCb == 0L || !started.compareAndSet(false, true)) return
            fire { events.onConnecting.callback(eventCb, out, it) }
            worker.execute {
                session = PushServer.attach(host, this, info)
                state = if (session != null) UniElsEvent.CONNECTED else UniElsEvent.DISCONNECTED
            }
            fire {
                if (session != null) events.onConnected.callback(eventCb, out, it)
                else events.onDisconnected.callback(eventCb, FfiConverterString.lower("connection refused: $host"), out, it)
            }
        }

        override fun deliver(id: Int, type: Int, data: ByteArray, mode: UniBizMode) = fire {
            messages.onBizMessageReceived.callback(msgCb, id, type.toByte(), Buf(data), FfiConverterTypeUniBizMode.lower(mode), out, it)
        }

        override fun close(reason: UniElsCloseReason) {
            session = null
            state = UniElsEvent.CLOSED
            fire { events.onClosed.callback(eventCb, FfiConverterTypeUniElsCloseReason.lower(reason), out, it) }
        }
    }

    private fun fire(call: (UniffiRustCallStatus) -> Unit) = worker.execute {
        val status = UniffiRustCallStatus()
        call(status)
        if (status.code != 0.toByte()) System.err.println("els: callback failed: " + FfiConverterString.lift(status.error_buf))
    }

    private fun conn(ptr: Pointer) = connections[Pointer.nativeValue(ptr)] ?: throw InternalException("no connection at $ptr")

    /** Runs a call at once and keeps its result (or its error) as a ready future. */
    private fun future(work: () -> Any): Long = ids.incrementAndGet().also {
        // Only UniElsException becomes the future's error; others, such as conn's
        // InternalException for an unknown pointer, escape this call as JVM exceptions, where
        // native scaffolding reports failures through the call status.
        futures[it] = try { work() } catch (e: UniElsException) { e }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> complete(handle: Long, status: UniffiRustCallStatus, none: T): T {
        val result = futures[handle]
        if (result !is UniElsException) return result as T
        status.code = 1
        status.error_buf = UniElsException.lower(result)
        return none
    }

    /** Whether the connection at ptr is still held (not freed). */
    fun holds(ptr: Pointer) = connections.containsKey(Pointer.nativeValue(ptr))

    fun uniffi_els_fn_constructor_unielsconnection_build_connection(
        host: Buf, usrId: Long, afterFirstLogin: Byte, deviceId: Buf, appVersion: Buf, bundleId: Buf, osVersion: Buf,
        networkType: Buf, appSecret: Buf, brand: Buf, model: Buf, carrier: Int, maskVersion: Int, wrapperVersion: Buf,
        status: UniffiRustCallStatus
    ): Pointer? {
        val text = FfiConverterString::lift
        if (text(host).isBlank() || text(bundleId).isBlank()) {
            status.code = 1
            status.error_buf = UniElsException.lower(UniElsException.InvalidConfig("host and bundle id are required"))
            return null
        }
        val info = mapOf("appKey" to usrId, "deviceId" to text(deviceId), "bundleId" to text(bundleId),
            "appVersion" to text(appVersion), "appSecret" to text(appSecret), "os" to text(osVersion),
            "brand" to text(brand), "model" to text(model), "network" to text(networkType))
        val id = ids.incrementAndGet()
        connections[id] = Conn(text(host), info)
        return Pointer(id)
    }

    /**
     * Clone keeps no count and returns the same pointer, so one free removes the connection for
     * every clone; uniffi scaffolding raises the reference count here and frees only at the last
     * release.
     */
    fun uniffi_els_fn_clone_unielsconnection(ptr: Pointer, status: UniffiRustCallStatus) = ptr.also { conn(it) }

    /** Frees the connection and the callbacks it holds; a second free is a panic. */
    fun uniffi_els_fn_free_unielsconnection(ptr: Pointer, status: UniffiRustCallStatus) {
        val c = connections.remove(Pointer.nativeValue(ptr))
        // This stub catches a second free and reports a panic; uniffi scaffolding only lowers the
        // count, with no such check.
        if (c == null) {
            status.code = 2
            status.error_buf = FfiConverterString.lower("double free of $ptr")
            return
        }
        c.session?.let(PushServer::detach)
        if (c.eventCb != 0L) events.uniffiFree.callback(c.eventCb)
        if (c.msgCb != 0L) messages.uniffiFree.callback(c.msgCb)
    }

    fun uniffi_els_fn_method_unielsconnection_gen_message_id(ptr: Pointer) = future { conn(ptr).msgIds.incrementAndGet() }

    fun uniffi_els_fn_method_unielsconnection_send_biz_message(
        ptr: Pointer, bizType: Byte, data: Buf, alg: Buf, mode: Buf, answerId: Int, priority: Int, timeoutSec: Int
    ) = future {
        FfiConverterOptionalByteArray.lower(PushServer.receive(conn(ptr).connected(), answerId, bizType.toUByte().toInt(),
            FfiConverterByteArray.lift(data), FfiConverterTypeUniBizMode.lift(mode)))
    }

    fun uniffi_els_fn_method_unielsconnection_send_ack(ptr: Pointer, bizType: Byte, msgId: Int, priority: Int) =
        future { conn(ptr).connected(); PushServer.ack(msgId); Unit }

    fun uniffi_els_fn_method_unielsconnection_report_app_event(ptr: Pointer, eventType: Buf, timeoutSec: Int) = future {
        PushServer.requests.add("app event ${FfiConverterTypeUniAppEventType.lift(eventType)} from ${conn(ptr).connected().number}")
    }

    fun uniffi_els_fn_method_unielsconnection_send_ping(ptr: Pointer, timeoutSec: Int, handshakeTimeoutSec: Int) =
        future { conn(ptr).connected() }

    fun uniffi_els_fn_method_unielsconnection_query_current_event(ptr: Pointer) = future { FfiConverterTypeUniElsEvent.lower(conn(ptr).state) }

    /** The user's own close: the connection leaves the server and reports closed by the user. */
    fun uniffi_els_fn_method_unielsconnection_disconnect(ptr: Pointer) = future {
        val c = conn(ptr)
        c.session?.let { PushServer.detach(it); c.close(UniElsCloseReason.USER) }
        Unit
    }

    fun uniffi_els_fn_method_unielsconnection_set_uni_event_call_back(ptr: Pointer, cb: Long) =
        future { conn(ptr).apply { eventCb = cb }.start() }

    fun uniffi_els_fn_method_unielsconnection_set_uni_msg_call_back(ptr: Pointer, cb: Long) =
        future { conn(ptr).apply { msgCb = cb }.start() }

    fun uniffi_els_fn_init_callback_vtable_unieventcallback(vtable: UniffiVTableCallbackInterfaceUniEventCallback.UniffiByValue) { events = vtable }
    fun uniffi_els_fn_init_callback_vtable_unimsgcallback(vtable: UniffiVTableCallbackInterfaceUniMsgCallback.UniffiByValue) { messages = vtable }
    /**
     * The log vtable is ignored, so this stub never logs through Kotlin; uniffi scaffolding keeps
     * each vtable for later callbacks.
     */
    fun uniffi_els_fn_init_callback_vtable_unilogcallback(vtable: UniffiVTableCallbackInterfaceUniLogCallback.UniffiByValue) {}

    /**
     * Poll calls the continuation at once, on the calling thread, with 0 (ready); uniffi
     * scaffolding may answer maybe-ready or call back later from its runtime.
     */
    fun ffi_els_rust_future_poll_u32(handle: Long, callback: UniffiRustFutureContinuationCallback, data: Long) = callback.callback(data, 0)
    fun ffi_els_rust_future_complete_u32(handle: Long, status: UniffiRustCallStatus) = complete(handle, status, 0)
    fun ffi_els_rust_future_free_u32(handle: Long) { futures.remove(handle) }
    fun ffi_els_rust_future_poll_rust_buffer(handle: Long, callback: UniffiRustFutureContinuationCallback, data: Long) = callback.callback(data, 0)
    fun ffi_els_rust_future_complete_rust_buffer(handle: Long, status: UniffiRustCallStatus) = complete(handle, status, Buf(ByteArray(0)))
    fun ffi_els_rust_future_free_rust_buffer(handle: Long) { futures.remove(handle) }
    fun ffi_els_rust_future_poll_void(handle: Long, callback: UniffiRustFutureContinuationCallback, data: Long) = callback.callback(data, 0)
    fun ffi_els_rust_future_complete_void(handle: Long, status: UniffiRustCallStatus) { complete(handle, status, Unit) }
    fun ffi_els_rust_future_free_void(handle: Long) { futures.remove(handle) }
}
