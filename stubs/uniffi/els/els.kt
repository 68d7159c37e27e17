// Stands in for the rest of the ELS client's generated bindings (uniffi.els) that the first-commit
// bindings and app.connection.ElsConnectionImpl call: types, converters, callback tables, handle
// maps, the cleaner and the async call. The native library behind them is UniffiLib (stand-in).
package uniffi.els

import com.sun.jna.Pointer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

enum class UniBizMode { NEED_ANSWER, REPLY_ANSWER, NEED_ACK }
enum class UniSerializeAlg { NONE, PROTO_BUF }
enum class UniElsCloseReason { USER, INVALID_DEVICE_ID, BLACK_LIST_DEVICE_ID, KICKED_OUT }
enum class UniAppEventType { FOREGROUND, BACKGROUND }
enum class UniLogLevel { ERROR, WARN, INFO, DEBUG }
enum class UniElsEvent { CONNECTING, CONNECTED, DISCONNECTED, CLOSED }

/** Errors the native side reports; the error buffer carries "Kind:message". */
sealed class UniElsException(message: String) : Exception(message) {
    class InvalidConfig(message: String) : UniElsException(message)
    class NotConnected(message: String) : UniElsException(message)

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<UniElsException> {
        override fun lift(error_buf: RustBuffer.ByValue): UniElsException {
            // Real UniFFI error buffers start with a 4-byte variant index followed by the
            // variant's fields. This stub instead reads the text "Kind:message". A buffer with no
            // colon gives a one-item list, so the destructuring throws an index exception, and
            // every kind other than InvalidConfig becomes NotConnected.
            val (kind, message) = FfiConverterString.lift(error_buf).split(':', limit = 2)
            return if (kind == "InvalidConfig") InvalidConfig(message) else NotConnected(message)
        }

        fun lower(e: UniElsException) = FfiConverterString.lower("${e.javaClass.simpleName}:${e.message}")
    }
}

class InternalException(message: String) : RuntimeException(message)

fun interface UniffiRustCallStatusErrorHandler<E : Exception> { fun lift(error_buf: RustBuffer.ByValue): E }

object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue) = InternalException(FfiConverterString.lift(error_buf))
}

/** Bytes handed across the native boundary. */
class RustBuffer { class ByValue(@JvmField val data: ByteArray) }

class UniffiRustCallStatus {
    @JvmField var code: Byte = 0
    @JvmField var error_buf = RustBuffer.ByValue(ByteArray(0))
}

/** Code 0 is success, 1 an error of the call's own type, anything else a panic. */
fun <E : Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.code == 1.toByte()) throw errorHandler.lift(status.error_buf)
    if (status.code != 0.toByte()) throw InternalException(FfiConverterString.lift(status.error_buf))
}

fun interface UniffiRustFutureContinuationCallback { fun callback(data: Long, pollResult: Byte) }

private val continuations = UniffiHandleMap<Continuation<Byte>>()
private val continuationCallback = UniffiRustFutureContinuationCallback { data, poll -> continuations.remove(data)?.resume(poll) }

/** Polls a native future until it is ready (0), then completes, lifts and frees it. */
suspend fun <F, T, E : Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>
): T = try {
    while (suspendCoroutine { c -> pollFunc(rustFuture, continuationCallback, continuations.insert(c)) } != 0.toByte()) Unit
    val status = UniffiRustCallStatus()
    val result = completeFunc(rustFuture, status)
    uniffiCheckCallStatus(errorHandler, status)
    liftFunc(result)
} finally {
    freeFunc(rustFuture)
}

class UniffiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong()
    fun insert(obj: T) = counter.incrementAndGet().also { map[it] = obj }
    fun get(handle: Long) = map[handle] ?: throw InternalException("invalid handle $handle")
    fun remove(handle: Long) = map.remove(handle)
}

class UniffiCleaner {
    fun interface Cleanable { fun clean() }
    private val cleaner = java.lang.ref.Cleaner.create()
    fun register(value: Any, cleanUpTask: Runnable): Cleanable = cleaner.register(value, cleanUpTask).let { Cleanable(it::clean) }
}

interface Disposable { fun destroy() }
object NoPointer

object FfiConverterString {
    fun lower(value: String) = RustBuffer.ByValue(value.toByteArray())
    fun lift(buf: RustBuffer.ByValue) = String(buf.data)
}
object FfiConverterByteArray {
    fun lower(value: ByteArray) = RustBuffer.ByValue(value)
    fun lift(buf: RustBuffer.ByValue) = buf.data
}
/** A leading 1 marks a value, an empty buffer none. */
object FfiConverterOptionalByteArray {
    /**
     * UniFFI writes a 0 byte for a missing optional, or a 1 byte followed by the value, and a byte
     * array also carries a 4-byte length. This stub marks none with an empty buffer and puts the
     * bare bytes after the 1, so lift takes any empty buffer as null and strips only the first
     * byte.
     */
    fun lower(value: ByteArray?) = RustBuffer.ByValue(if (value == null) ByteArray(0) else byteArrayOf(1) + value)
    fun lift(buf: RustBuffer.ByValue) = if (buf.data.isEmpty()) null else buf.data.copyOfRange(1, buf.data.size)
}
object FfiConverterLong { fun lower(value: Long) = value }
object FfiConverterInt { fun lower(value: Int) = value }
object FfiConverterBoolean { fun lower(value: Boolean): Byte = if (value) 1 else 0 }
/** Unsigned values cross as the same bits. */
object FfiConverterUInt {
    fun lower_WZ4Q5Ns(value: Int) = value
    fun lift_OGnWXxg(value: Int) = value
}
object FfiConverterUByte {
    fun lower_7apg3OU(value: Byte) = value
    fun lift_Wa3L5BU(value: Byte) = value
}

open class FfiConverterEnum<E : Enum<E>>(private val type: Class<E>) {
    /**
     * UniFFI carries an enum as a 4-byte ordinal counted from 1. This stub sends the constant's
     * name as text instead, so lift matches by name, and an unknown name throws
     * IllegalArgumentException from Enum.valueOf.
     */
    fun lower(value: E) = FfiConverterString.lower(value.name)
    fun lift(buf: RustBuffer.ByValue): E = java.lang.Enum.valueOf(type, FfiConverterString.lift(buf))
}
object FfiConverterTypeUniBizMode : FfiConverterEnum<UniBizMode>(UniBizMode::class.java)
object FfiConverterTypeUniSerializeAlg : FfiConverterEnum<UniSerializeAlg>(UniSerializeAlg::class.java)
object FfiConverterTypeUniElsCloseReason : FfiConverterEnum<UniElsCloseReason>(UniElsCloseReason::class.java)
object FfiConverterTypeUniAppEventType : FfiConverterEnum<UniAppEventType>(UniAppEventType::class.java)
object FfiConverterTypeUniLogLevel : FfiConverterEnum<UniLogLevel>(UniLogLevel::class.java)
object FfiConverterTypeUniElsEvent : FfiConverterEnum<UniElsEvent>(UniElsEvent::class.java)

object FfiConverterTypeUniElsConnection { fun lift(value: Pointer) = UniElsConnection(value) }

/** Callback objects cross as handles into their map. */
open class FfiConverterCallbackInterface<T : Any> {
    @get:JvmName("getHandleMap\$els_release") val handleMap = UniffiHandleMap<T>()
    fun lower(value: T) = handleMap.insert(value)
}
object FfiConverterTypeUniEventCallback : FfiConverterCallbackInterface<UniEventCallback>()
object FfiConverterTypeUniMsgCallback : FfiConverterCallbackInterface<UniMsgCallback>()
object FfiConverterTypeUniLogCallback : FfiConverterCallbackInterface<UniLogCallback>()

interface UniEventCallback {
    fun onConnecting()
    fun onConnected()
    fun onDisconnected(reason: String)
    fun onClosed(reason: UniElsCloseReason)
}

/** The Java bindings call the member under its mangled name with signed types. */
interface UniMsgCallback {
    fun onBizMessageReceived(msgId: UInt, bizType: UByte, data: ByteArray, bizMode: UniBizMode)
    fun onBizMessageReceived_xw3xhF8(msgId: Int, bizType: Byte, data: ByteArray, bizMode: UniBizMode) =
        onBizMessageReceived(msgId.toUInt(), bizType.toUByte(), data, bizMode)
}

fun interface UniLogCallback { fun onLog(level: UniLogLevel, tag: String, message: String) }

fun interface UniffiCallbackInterfaceFree { fun callback(handle: Long) }
fun interface UniffiCallbackInterfaceUniEventCallbackMethod0 { fun callback(uniffiHandle: Long, reason: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) }
fun interface UniffiCallbackInterfaceUniEventCallbackMethod1 { fun callback(uniffiHandle: Long, reason: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) }
fun interface UniffiCallbackInterfaceUniEventCallbackMethod2 { fun callback(uniffiHandle: Long, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) }
fun interface UniffiCallbackInterfaceUniEventCallbackMethod3 { fun callback(uniffiHandle: Long, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) }
fun interface UniffiCallbackInterfaceUniMsgCallbackMethod0 { fun callback(uniffiHandle: Long, messageId: Int, bizId: Byte, data: RustBuffer.ByValue, bizMode: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) }
fun interface UniffiCallbackInterfaceUniLogCallbackMethod0 { fun callback(uniffiHandle: Long, level: RustBuffer.ByValue, tag: RustBuffer.ByValue, message: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) }

class UniffiVTableCallbackInterfaceUniEventCallback {
    class UniffiByValue(
        val onClosed: UniffiCallbackInterfaceUniEventCallbackMethod0,
        val onDisconnected: UniffiCallbackInterfaceUniEventCallbackMethod1,
        val onConnecting: UniffiCallbackInterfaceUniEventCallbackMethod2,
        val onConnected: UniffiCallbackInterfaceUniEventCallbackMethod3,
        val uniffiFree: UniffiCallbackInterfaceFree
    )
}
class UniffiVTableCallbackInterfaceUniMsgCallback {
    class UniffiByValue(val onBizMessageReceived: UniffiCallbackInterfaceUniMsgCallbackMethod0, val uniffiFree: UniffiCallbackInterfaceFree)
}
class UniffiVTableCallbackInterfaceUniLogCallback {
    class UniffiByValue(val onLog: UniffiCallbackInterfaceUniLogCallbackMethod0, val uniffiFree: UniffiCallbackInterfaceFree)
}

/**
 * UniElsConnection (Java) implements the members under their mangled names with signed types;
 * Kotlin callers use the unsigned members, which forward to them.
 */
interface UniElsConnectionInterface {
    suspend fun genMessageId_OGnWXxg(): Int
    @Throws(UniElsException::class)
    suspend fun sendBizMessage_OpIH0os(bizType: Byte, data: ByteArray, algName: UniSerializeAlg, bizMode: UniBizMode, answerId: Int, priority: Int, timeoutSec: Int): ByteArray?
    @Throws(UniElsException::class)
    suspend fun sendAck_lBUiN5w(bizType: Byte, msgId: Int, priority: Int)
    @Throws(UniElsException::class)
    suspend fun reportAppEvent_OsBMiQA(eventType: UniAppEventType, timeoutSec: Int)
    @Throws(UniElsException::class)
    suspend fun sendPing_t3GQkyU(timeoutSec: Int, handshakeTimeoutSec: Int)
    suspend fun queryCurrentEvent(): UniElsEvent
    suspend fun disconnect()
    suspend fun setUniEventCallBack(eventCb: UniEventCallback)
    suspend fun setUniMsgCallBack(msgCb: UniMsgCallback)

    suspend fun genMessageId(): UInt = genMessageId_OGnWXxg().toUInt()
    suspend fun sendBizMessage(bizType: UByte, data: ByteArray, algName: UniSerializeAlg, bizMode: UniBizMode, answerId: UInt, priority: UInt, timeoutSec: UInt) =
        sendBizMessage_OpIH0os(bizType.toByte(), data, algName, bizMode, answerId.toInt(), priority.toInt(), timeoutSec.toInt())
    suspend fun sendAck(bizType: UByte, msgId: UInt, priority: UInt) = sendAck_lBUiN5w(bizType.toByte(), msgId.toInt(), priority.toInt())
}
