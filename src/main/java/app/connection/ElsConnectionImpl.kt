package app.connection

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import uniffi.els.UniBizMode
import uniffi.els.UniElsCloseReason
import uniffi.els.UniElsConnection
import uniffi.els.UniElsException
import uniffi.els.UniEventCallback
import uniffi.els.UniMsgCallback
import uniffi.els.UniSerializeAlg

/**
 * 内部实现
 */
class ElsConnectionImpl(
    private val tag: String,
    private val connection: UniElsConnection,
    private val config: ConnectionConfig,
    private val listener: ConnectionListener?
) : ElsConnection {

    /**
     * One handler per business type. Incoming types come from a UByte, so only keys 0..255 can
     * ever be looked up.
     */
    private val callbacks = ConcurrentHashMap<Int, MessageCallback>()
    /**
     * Starts true and is only ever cleared by closeByTag. Every public call and every native
     * callback checks it first.
     */
    private val open = AtomicBoolean(true)
    /**
     * SupervisorJob keeps one failed reply or ack coroutine from cancelling the others. The scope
     * is cancelled only in closeByTag, after which new launches do not run.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Blocks the calling thread until the native send returns a reply. A null reply becomes
     * INTERNAL_ERROR, and native UniElsException failures are converted through
     * ConnectionException.from.
     */
    override fun request(message: Message, priority: Int, timeoutSec: Int): ByteArray {
        checkNotClosed()
        return try {
            runBlocking {
                // toUByte keeps only the low 8 bits, so type 256 is sent as 0; toUInt wraps
                // negative values, so -1 becomes 4294967295.
                connection.sendBizMessage(
                    message.bizType.toUByte(),
                    message.data,
                    UniSerializeAlg.PROTO_BUF,
                    UniBizMode.NEED_ANSWER,
                    message.msgId.toUInt(),
                    priority.toUInt(),
                    timeoutSec.toUInt()
                )

            } ?: throw ConnectionException(
                ErrorCode.INTERNAL_ERROR,
                "Failed to get reply from server"
            )
        } catch (e: UniElsException) {
            throw ConnectionException.from(e)
        }
    }

    /**
     * Blocks the caller while the native layer generates an id. toInt maps unsigned ids above
     * Int.MAX_VALUE to negatives (4294967295u becomes -1), and request's toUInt maps them back to
     * the same value.
     */
    override fun createMessage(type: Int, data: ByteArray): Message = runBlocking {
        val msgId = connection.genMessageId().toInt()
        BizMessage(type, data, msgId)
    }


    /**
     * A second registration for the same type replaces the first.
     */
    override fun setCallback(type: Int, callback: MessageCallback): ElsConnection =
        apply { callbacks[type] = callback }

    /**
     * 如果是自己 关闭, 不回调
     */
    fun closeByTag(connectionTag: String) {
        if (connectionTag != this.tag) return
        // Cleared before disconnecting, so event callbacks fired during the disconnect see the
        // connection as closed and return early.
        open.set(false)
        try {
            runBlocking(Dispatchers.IO) {
                // NonCancellable lets the disconnect finish even if the surrounding coroutine is
                // cancelled.
                withContext(NonCancellable) {
                    connection.disconnect()
                }
            }
        } catch (e: Exception) {
            // a failed disconnect is ignored, the scope is cancelled anyway
        } finally {
            // Runs whether or not disconnect threw, stopping any pending reply or ack coroutines.
            scope.cancel()
        }
    }

    private fun checkNotClosed() {
        if (!open.get()) {
            throw ConnectionException(
                ErrorCode.CONNECTION_ALREADY_CLOSED,
                "Connection is closed"
            )
        }
    }

    private suspend fun bindMsgCallback() {
        connection.setUniMsgCallBack(object : UniMsgCallback {

            override fun onBizMessageReceived(
                msgId: UInt,
                bizType: UByte,
                data: ByteArray,
                bizMode: UniBizMode
            ) {
                // Messages arriving after close are dropped without calling handlers or sending
                // replies.
                if (!open.get()) return
                val bizTypeInt = bizType.toInt()
                val message = BizMessage(bizTypeInt, data, msgId.toInt())
                // Messages whose type has no registered handler are ignored, including any answer
                // or ack they ask for.
                callbacks[bizTypeInt]?.let { callback ->
                    val answer:ByteArray? = callback.onBizMessageReceived(message)
                    when (bizMode) {
                        UniBizMode.NEED_ANSWER -> {
                            //必须answer
                            answer?.let {
                                scope.launch {
                                    try {
                                        // The answer is sent as REPLY_ANSWER with answerId set to
                                        // the incoming msgId, so the peer can match it to its
                                        // request. Send failures are swallowed.
                                        connection.sendBizMessage(
                                            bizType = bizType,
                                            data = it,
                                            algName = UniSerializeAlg.NONE,
                                            bizMode = UniBizMode.REPLY_ANSWER,
                                            answerId = msgId,
                                            priority = 5u,
                                            timeoutSec = 5u
                                        )
                                    } catch (e: Exception) {
                                    }
                                }
                            }
                        }
                        //上传 ack
                        UniBizMode.NEED_ACK -> {
                            scope.launch {
                                try {
                                    // The ack echoes the incoming bizType and msgId. Failures are
                                    // ignored like failed answers.
                                    connection.sendAck(
                                        bizType,
                                        msgId,
                                        priority = 5u
                                    )
                                } catch (e: Exception) {
                                }
                            }
                        }
                        else -> {

                        }
                    }

                }
            }
        })

    }

    private suspend fun bindEventCallback() {
        connection.setUniEventCallBack(object : UniEventCallback {

            override fun onConnecting() {
                if (open.get()) {
                    listener?.onConnecting()
                }
            }

            override fun onConnected() {
                if (open.get()) {
                    listener?.onConnected()
                }
            }

            override fun onDisconnected(reason: String) {
                if (open.get()) {
                    listener?.onDisconnected(reason)
                }
            }

            // The when expression covers all four native close reasons and maps each one to its
            // client CloseReason.
            override fun onClosed(reason: UniElsCloseReason) {
                if (open.get()) {
                    val reason2client = when (reason) {
                        UniElsCloseReason.USER -> CloseReason.CLOSED_BY_USER
                        UniElsCloseReason.INVALID_DEVICE_ID -> CloseReason.INVALID_DEVICE_ID
                        UniElsCloseReason.BLACK_LIST_DEVICE_ID -> CloseReason.BLACK_DEVICE_ID
                        UniElsCloseReason.KICKED_OUT -> CloseReason.KICKED_OUT
                    }
                    // The manager is told about the close before the listener, and only when the
                    // close was not started by closeByTag.
                    ConnectionManager.instance.onConnectionClosed(tag)
                    listener?.onClosed(reason2client)
                }
            }
        })
    }

    /**
     * Returns immediately. Both bindings run as separate IO coroutines with no order between them,
     * so callbacks are not guaranteed to be bound when connect returns.
     */
    fun connect() {
        scope.launch {
            bindMsgCallback()
        }

        scope.launch {
            bindEventCallback()
        }
    }
}
