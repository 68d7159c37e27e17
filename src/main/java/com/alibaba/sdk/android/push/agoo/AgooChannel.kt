/*
 * Keeps one shared push channel: it opens the long-lived connection with id "agoo", registers the
 * device over it, then passes incoming push messages on and answers each one. initChannel builds
 * the config and connects, using itself as the connection listener and as the callback for biz id
 * 1. onConnected then registers on a worker thread; on success it sets the channel available,
 * calls back the stored initCallback, sends queued third-party tokens and fires a REPORT intent.
 * The state, the available flag, initCallback and the token queue are shared between caller
 * threads, worker threads and connection callbacks. Push switching and ack reporting need the
 * available flag to be true; token reports are queued until it is.
 */
package com.alibaba.sdk.android.push.agoo

import app.connection.BizMessage
import app.connection.CloseReason
import app.connection.ConnectionConfig
import app.connection.ConnectionException
import app.connection.ConnectionListener
import app.connection.ConnectionManager as ElsManager
import app.connection.LogConfig
import app.connection.LogLevel
import app.connection.MessageCallback
import runtime.ServerHost
import util.AgooRuntimeState
import util.PackageInfoHelper
import com.alibaba.sdk.android.ams.common.logger.AmsLogger
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.oldagoo.control.AgooFactory
import com.alibaba.sdk.android.push.oldagoo.dispatch.IntentDispatch
import com.ut.device.UTDevice
import service.AckService
import service.PushSwitchService
import service.RegisterService
import service.TokenReportService
import android.content.Context
import android.content.Intent
import info.AppInfo
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import errors.ErrorCodes
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * AGOO 推送消息通道
 *
 * 通过 ELS 长连接接收推送消息
 */
class AgooChannel private constructor() : ConnectionListener, MessageCallback {

    companion object {
        /**
         * One logger, tagged "AgooChannel", is shared by every instance method.
         */
        private val LOGGER = AmsLogger.getLogger("AgooChannel")

        /**
         * Volatile so that a thread on the lock-free fast path in getInstance sees a fully built
         * instance.
         */
        @Volatile
        private var instance: AgooChannel? = null

        @JvmStatic
        fun getInstance(): AgooChannel {
            // Double-checked locking: the first read skips the lock once an instance exists, and
            // the second read inside synchronized makes sure only one of two racing threads
            // constructs it.
            return instance ?: synchronized(this) {
                instance ?: AgooChannel().also { instance = it }
            }
        }
    }

    /**
     * 初始化结果回调
     */
    private var initCallback: CommonCallback? = null

    /**
     * 通道状态
     */
    enum class ChannelState {
        /**
         * The only state in which initChannel goes ahead; close, failed registration and onClosed
         * all return the channel to it.
         */
        UNINITIALIZED,
        /**
         * Set by initChannel and kept while the connection comes up and registration runs on its
         * worker thread.
         */
        INITIALIZING,
        /**
         * Set only by the registration thread after register returns SUCCESS.
         */
        INITIALIZED
    }

    /**
     * Written from caller threads, the registration thread and connection callbacks; volatile
     * makes each write visible, but state and available are changed one after the other, not as a
     * single atomic step.
     */
    @Volatile
    private var state: ChannelState = ChannelState.UNINITIALIZED

    /**
     * The flag the public operations check, not state: it becomes true only after registration
     * succeeds, and onDisconnected clears it while state stays INITIALIZED.
     */
    @Volatile
    private var available = AtomicBoolean(false)

    // 注册服务
    private val registerService = RegisterService()

    // Token上报服务
    private val tokenReportService = TokenReportService()

    // 推送开关服务
    private val pushSwitchService = PushSwitchService()

    // 消息确认服务
    private val ackService = AckService()

    // Token请求队列（通道就绪前缓存）
    private val pendingTokenRequests = ConcurrentHashMap<String, TokenRequest>()

    /**
     * Token请求数据类
     * 用于封装第三方Token上报请求参数
     */
    data class TokenRequest(
        val tokenType: String,
        val token: String,
        val sdkVersion: String?,
        val vendorSdkVersion: String?
    )

    /**
     * 构建 ELS 连接配置
     */
    private fun buildConnectionConfig(context: Context): ConnectionConfig {
        // Reads the host, credentials and package details that the connection needs; only appKey,
        // host and bundleId appear in the log.
        val securityBoxService = SecurityBoxServiceFactory.getSecurityBoxService()

        val host = ServerHost.getHost()
        val appKeyStr = securityBoxService.getAppKey()
        // A missing or non-numeric app key becomes 0, so "abc" gives 0L rather than an exception.
        val appKey = appKeyStr?.toLongOrNull() ?: 0L
        val appVersion = PackageInfoHelper.get(context).getPackageInfo()?.versionName ?: ""
        val appSecret = securityBoxService.getAppSecret() ?: ""
        val bundleId = context.packageName
        val channel = AppInfo.getChannel(context) ?: ""

        LOGGER.i("Building ELS config: host=$host, appKey=$appKey, bundleId=$bundleId")

        // A null host or package name makes !! throw; initChannel's generic catch turns that into
        // CONNECTION_BUILD_FAILED.
        return ConnectionConfig.builderFactory.create()
            .host(host!!)
            .appKey(appKey)
            .appVersion(appVersion)
            .appSecret(appSecret)
            .bundleId(bundleId!!)
            .channel(channel)
            .build()
    }

    /**
     * 构建空响应
     * 用于无效消息或处理失败时返回
     */
    private fun buildEmptyResponse(): ByteArray {
        // 返回空 JSON 对象
        return "{}".toByteArray(StandardCharsets.UTF_8)
    }

    /**
     * 构建响应消息
     * 提取原始消息的 id 字段（"i"），封装为 {"i": "xxx"} 格式返回
     */
    private fun buildResponse(data: ByteArray): ByteArray {
        // Expects the payload to be a JSON array and echoes the "i" of its first element, so
        // [{"i":"m1","b":"x"}] yields {"i":"m1"}; an empty array, a missing or empty "i", non-JSON
        // text or a first element that is not an object all fall back to "{}".
        try {
            val jsonStr = String(data, StandardCharsets.UTF_8)
            val array = JSONArray(jsonStr)

            if (array.length() > 0) {
                val obj = array.getJSONObject(0)
                val id = obj.optString("i", "")

                if (id.isNotEmpty()) {
                    val respObj = JSONObject()
                    respObj.put("i", id)
                    return respObj.toString().toByteArray(StandardCharsets.UTF_8)
                }
            }
        } catch (e: Exception) {
            LOGGER.e("Failed to build response: ${e.message}")
        }

        // 无法解析或缺少 id，返回空响应
        return buildEmptyResponse()
    }

    /**
     * 将 AmsLogger 日志等级转换为 ELS LogLevel
     */
    private fun convertToElsLogLevel(): LogLevel {
        // AmsLogger levels -1, 0, 1 and 2 map to NONE, WARN, INFO and DEBUG; any other value, say
        // 5, falls to INFO.
        val amsLevel = AmsLogger.getLogLevel()
        return when (amsLevel) {
            -1 -> LogLevel.NONE
            0 -> LogLevel.WARN
            1 -> LogLevel.INFO
            2 -> LogLevel.DEBUG
            else -> LogLevel.INFO
        }
    }

    /**
     * 禁用推送
     */
    @JvmOverloads
    fun disablePush(context: Context, callback: CommonCallback? = null) {
        LOGGER.i("disablePush: disabling push")

        // The readiness check runs on the caller's thread, so CHANNEL_NOT_READY comes back
        // synchronously there, while the success or failure result comes back later on a worker
        // thread.
        if (!isChannelOpened()) {
            LOGGER.e("Channel not ready, cannot disable push")
            callback?.let {
                it.onFailed(ErrorCodes.CHANNEL_NOT_READY.code, ErrorCodes.CHANNEL_NOT_READY.msg)
            }
            return
        }

        // The switch request runs on a new thread; its ErrorCodes result decides between
        // onSuccess("success") and onFailed with that code and message.
        Thread {
            val error = pushSwitchService.disable(context)
            if (ErrorCodes.SUCCESS == error) {
                LOGGER.i("Disable push success")
                callback?.onSuccess("success")
            } else {
                LOGGER.e("Disable push failed")
                callback?.onFailed(error.code, error.msg)
            }
        }.start()
    }

    /**
     * 启用推送
     */
    @JvmOverloads
    fun enablePush(context: Context, callback: CommonCallback? = null) {
        LOGGER.i("enablePush: enabling push")

        // Mirrors disablePush: CHANNEL_NOT_READY is reported at once on the caller's thread, and
        // the real result arrives on the worker thread.
        if (!isChannelOpened()) {
            LOGGER.e("Channel not ready, cannot enable push")
            callback?.let {
                it.onFailed(ErrorCodes.CHANNEL_NOT_READY.code, ErrorCodes.CHANNEL_NOT_READY.msg)
            }
            return
        }

        Thread {
            val error = pushSwitchService.enable(context)
            if (ErrorCodes.SUCCESS == error) {
                LOGGER.i("Enable push success")
                callback?.onSuccess("success")
            } else {
                LOGGER.e("Enable push failed")
                callback?.onFailed(error.code, error.msg)
            }
        }.start()
    }

    /**
     * 将Token请求加入队列
     *
     * @param request Token请求数据
     */
    private fun enqueueTokenRequest(request: TokenRequest) {
        // The map is keyed by tokenType, so only the latest token per type waits; an earlier
        // pending one for the same type is dropped.
        val existing = pendingTokenRequests.put(request.tokenType, request)
        if (existing != null) {
            LOGGER.i("Token request with type '${request.tokenType}' already exists, replacing with new request")
        }
        LOGGER.i("Enqueued token request: ${request.tokenType}, total pending: ${pendingTokenRequests.size}")
    }

    /**
     * 处理推送消息
     *
     * 委托给 AgooFactory 处理
     *
     * @param rawData 原始消息数据
     */
    private fun handlePushMessage(rawData: ByteArray) {
        // Uses the context held by ServerHost, not one passed in; with no context the message is
        // dropped, but onBizMessageReceived still replies with the id.
        val ctx = ServerHost.getContext()
        if (ctx == null) {
            LOGGER.e("Context is null, cannot handle push message")
            return
        }

        // Errors are only logged, so a failing handler never stops the reply from being built.
        try {
            // 交给 AgooFactory 处理消息，来源标记为 "accs"
            AgooFactory.getInstance(ctx).msgReceive(rawData, "accs")
            LOGGER.i("Push message handled successfully")
        } catch (e: Exception) {
            LOGGER.e("handlePushMessage error: ${e.message}")
        }
    }

    /**
     * 执行 Token 上报
     *
     * @param context 应用上下文
     * @param request Token请求数据
     */
    private fun performTokenReport(context: Context, request: TokenRequest) {
        // 在新线程发送上报请求
        Thread {
            // Each report gets its own thread and one attempt; a false result or an exception is
            // only logged, and the request is not queued again.
            try {
                val success = tokenReportService.report(
                    context,
                    request.tokenType,
                    request.token,
                    request.sdkVersion,
                    request.vendorSdkVersion
                )

                if (success) {
                    LOGGER.i("Token report success: ${request.tokenType}")
                } else {
                    LOGGER.e("Token report failed: ${request.tokenType}")
                }
            } catch (e: Exception) {
                LOGGER.e("Token report error: ${e.message}")
            }
        }.start()
    }

    /**
     * 处理所有待处理的Token上报请求
     * 通道就绪后调用
     *
     * @param context 应用上下文
     */
    private fun processAllPendingTokenRequests(context: Context) {
        if (pendingTokenRequests.isEmpty()) {
            LOGGER.i("No pending token requests to process")
            return
        }

        // Removing key by key instead of clearing hands each request out exactly once: remove
        // returns null for a key another thread already took, and mapNotNull drops it. A request
        // queued after this pass stays in the map until the next successful registration.
        LOGGER.i("Processing ${pendingTokenRequests.size} pending token requests")

        // 取出所有待处理的请求并清空队列
        val requests = pendingTokenRequests.keys.mapNotNull { pendingTokenRequests.remove(it) }

        // 逐个处理Token上报请求
        for (request in requests) {
            performTokenReport(context, request)
        }
    }

    /**
     * 触发缓存消息上报
     *
     * 通道初始化成功后调用
     *
     * @param context 应用上下文
     */
    private fun triggerCacheMessageReport(context: Context) {
        // Needs a custom service name saved in AgooRuntimeState; when none is set the report is
        // skipped with a warning.
        try {
            LOGGER.i("Triggering cache message report...")

            // 获取自定义服务类名
            val serviceName = AgooRuntimeState.getCustomServiceName(context)

            if (serviceName.isNullOrEmpty()) {
                LOGGER.w("agooCustomServiceName is empty, skip cache message report")
                return
            }

            // 构建指向自定义服务的 REPORT intent
            val reportIntent = Intent().apply {
                // An explicit intent aimed at the named class in this app's own package.
                action = "org.agoo.android.intent.action.REPORT"
                setPackage(context.packageName)
                setClassName(context.packageName, serviceName)
            }

            // 通过 IntentDispatch 分发 REPORT intent
            IntentDispatch.dispatchIntent(context, reportIntent, serviceName)

        } catch (e: Exception) {
            LOGGER.e("triggerCacheMessageReport error: ${e.message}")
        }
    }

    /**
     * 关闭通道
     */
    @Synchronized
    fun closeChannel() {
        // A failing close is logged and ignored; state and available are reset either way.
        // initCallback and queued token requests are left as they are.
        LOGGER.i("Closing AgooChannel...")

        // 关闭 ELS 连接
        try {
            ElsManager.getInstance().close("agoo")
        } catch (e: Exception) {
            LOGGER.w("Error closing ELS connection: ${e.message}")
        }

        state = ChannelState.UNINITIALIZED
        available.set(false)
    }

    /**
     * 初始化通道
     *
     * @param initCallback 初始化结果回调
     */
    @Synchronized
    fun initChannel(context: Context, initCallback: CommonCallback?) {
        // 已初始化或正在初始化，直接返回
        if (state != ChannelState.UNINITIALIZED) {
            // Both INITIALIZING and INITIALIZED are refused with ALREADY_INITIALIZED, so a second
            // call during a pending connect gets a failure while the first caller still waits.
            LOGGER.w("AgooChannel initialization completed or in progress.")
            initCallback?.let {
                it.onFailed(ErrorCodes.ALREADY_INITIALIZED.code, ErrorCodes.ALREADY_INITIALIZED.msg)
            }
            return
        }

        // 如果未初始化
        state = ChannelState.INITIALIZING
        // Stored for the asynchronous outcome; onConnected's worker or onClosed calls it once and
        // then clears it.
        this.initCallback = initCallback

        try {
            // 构建 ELS 配置
            val config = buildConnectionConfig(context)

            // 使用 AmsLogger 的日志等级配置 ELS
            val elsLogConfig = LogConfig(convertToElsLogLevel())

            // 构建 Biz 回调映射：1 对应当前实例
            val bizCallbacks = mapOf(1 to this)

            LOGGER.i("Building ELS connection...")

            // 使用 ElsManager 建立连接
            val manager = ElsManager.getInstance()
            // The id "agoo" is the same one closeChannel and the failed-registration path pass to
            // close.
            manager.connect(
                context = context,
                id = "agoo",
                config = config,
                logConfig = elsLogConfig,
                listener = this,
                bizCallbacks = bizCallbacks
            )

            LOGGER.i("ELS connection built successfully, waiting for onConnected callback...")
            // 注意：状态保持为 INITIALIZING，等待 onConnected 回调

        } catch (e: ConnectionException) {
            // The ConnectionException's reason name becomes the error code.
            LOGGER.e("Failed to build ELS connection: ${e.message}")
            state = ChannelState.UNINITIALIZED
            initCallback?.onFailed(e.reason.name, e.message ?: "Unknown error")
        } catch (e: Exception) {
            // Catches everything else, including the NullPointerException from a missing host or
            // package name.
            LOGGER.e("Failed to build ELS connection: ${e.message}")
            state = ChannelState.UNINITIALIZED
            initCallback?.onFailed(
                ErrorCodes.CONNECTION_BUILD_FAILED.code,
                ErrorCodes.CONNECTION_BUILD_FAILED.msg
            )
        }
    }

    /**
     * 通道是否已初始化
     */
    fun isChannelOpened(): Boolean {
        // Reflects the registered, connected status kept in available, not the init state.
        return available.get()
    }

    /**
     * 上报消息确认状态
     */
    @JvmOverloads
    @Throws(JSONException::class)
    fun reportPushStatus(
        context: Context,
        messageId: String,
        source: String,
        status: String,
        olderChannelType: String? = null,
        olderChannelToken: String? = null,
        clickToken: String? = null,
        nonce: String? = null,
        sign: String? = null,
        sendClickFlag: String? = null,
        removeRepeat: Boolean = false,
        isRemoveRepeat: Boolean = false
    ): ByteArray? {
        // 检查通道是否就绪
        if (!isChannelOpened()) {
            // Returns null while the channel is not available; otherwise it returns whatever
            // ackService.report produces.
            LOGGER.e("Channel not ready, cannot report push status")
            return null
        }

        return ackService.report(
            context, messageId, source, status,
            olderChannelType, olderChannelToken, clickToken,
            nonce, sign, sendClickFlag, removeRepeat, isRemoveRepeat
        )
    }

    /**
     * 上报第三方平台推送Token
     *
     * 通道未就绪时加入待处理队列，就绪后上报
     *
     * @param context 应用上下文
     * @param tokenType 第三方推送平台类型
     * @param token 第三方推送平台返回的设备令牌
     * @param sdkVersion SDK版本号
     * @param vendorSdkVersion 厂商SDK版本号
     */
    @JvmOverloads
    fun reportThirdToken(
        context: Context,
        tokenType: String,
        token: String,
        sdkVersion: String? = null,
        vendorSdkVersion: String? = null
    ) {
        // The token value itself is kept out of the log.
        LOGGER.i("reportThirdToken: type=$tokenType, sdkVer=$sdkVersion, vendorVer=$vendorSdkVersion")

        // 创建Token请求对象
        val request = TokenRequest(tokenType, token, sdkVersion, vendorSdkVersion)

        // 通道是否就绪
        if (!isChannelOpened()) {
            // Requests queued here are sent by processAllPendingTokenRequests after the next
            // successful registration.
            LOGGER.i("Channel not ready, enqueuing token request: $tokenType")

            // 加入待处理队列
            enqueueTokenRequest(request)
            return
        }

        // 通道就绪，直接执行Token上报
        performTokenReport(context, request)
    }

    /**
     * 重置 AgooChannel
     *
     * - 关闭 ELS 连接
     * - 清除设备注册缓存
     */
    @Synchronized
    fun reset() {
        // 关闭 ELS 连接
        closeChannel()

        // 清除设备注册缓存
        val securityBoxService = SecurityBoxServiceFactory.getSecurityBoxService()
        // Runs after closeChannel under the same monitor; Kotlin's @Synchronized locks are
        // re-entrant, so the nested call does not block.
        securityBoxService.resetRegisterCache()
    }

    /**
     * 连接建立
     *
     * ELS 连接建立后自动调用设备注册接口
     * 注册成功后更新状态为 INITIALIZED 并回调用户
     */
    override fun onConnected() {
        // Called by the connection when it comes up; the device is registered before the channel
        // counts as available.
        LOGGER.i("ELS connection established, starting AGOO device registration...")

        // 获取上下文
        val ctx = ServerHost.getContext()
        // With no context, registration cannot run: the channel goes back to UNINITIALIZED and the
        // init caller gets CONTEXT_NULL.
        if (ctx == null) {
            LOGGER.e("Context is null, cannot register AGOO device")
            state = ChannelState.UNINITIALIZED
            available.set(false)
            initCallback?.onFailed(
                ErrorCodes.CONTEXT_NULL.code,
                ErrorCodes.CONTEXT_NULL.msg
            )
            initCallback = null
            return
        }

        // 异步执行注册
        Thread {
            // Registration blocks on this thread and does not hold the lock that initChannel and
            // closeChannel use.
            val registerError = registerService.register(ctx)

            if (ErrorCodes.SUCCESS == registerError) {
                // 注册成功
                state = ChannelState.INITIALIZED
                available.set(true)

                // 从 SecurityBox 获取 AGOO 设备 ID
                val deviceId = SecurityBoxServiceFactory.getSecurityBoxService().getAgooDeviceId()

                LOGGER.i("AgooChannel initialized successfully, agooDeviceId=$deviceId")
                // The caller gets the AGOO device id, or "" when SecurityBox has none.
                initCallback?.onSuccess(deviceId ?: "")

                // 处理所有待处理的Token上报请求
                processAllPendingTokenRequests(ctx)

                // 触发缓存消息上报
                triggerCacheMessageReport(ctx)
            } else {
                // 注册失败，关闭已建立的 ELS 连接
                ElsManager.getInstance().close("agoo")
                // The connection opened by initChannel is closed before the state is reset, so a
                // later initChannel starts from nothing.
                state = ChannelState.UNINITIALIZED
                available.set(false)
                LOGGER.e("AgooChannel initialization failed")
                initCallback?.onFailed(
                    registerError.code,
                    registerError.msg
                )
            }

            // Cleared after either outcome, so a later onClosed or reconnect does not report to
            // the init caller again.
            initCallback = null
        }.start()

        // 注意：状态暂时保持 INITIALIZING，等待注册结果
    }

    /**
     * 连接中
     */
    override fun onConnecting() {
        LOGGER.i("ELS connection connecting...")
    }

    /**
     * 连接关闭
     */
    override fun onClosed(reason: CloseReason) {
        LOGGER.i("ELS connection closed: $reason")
        // Any close makes the channel unavailable and lets initChannel run again.
        available.set(false)
        state = ChannelState.UNINITIALIZED

        // 映射 CloseReason 到 ErrorCode
        val errorCode = when (reason) {
            CloseReason.CLOSED_BY_USER -> {
                LOGGER.i("Connection closed by user")
                null
            }
            CloseReason.INVALID_DEVICE_ID -> {
                LOGGER.w("InvalidDeviceId received, regenerating utdid locally...")
                // 在本地重新生成 utdid（下次冷启动生效，失败也不重试）
                val ctx = ServerHost.getContext()
                if (ctx != null) {
                    // Regeneration is attempted once; its result is only logged.
                    val success = UTDevice.regenerateUtdid(ctx)
                    if (success) {
                        LOGGER.i("Utdid regenerated, will take effect on next cold start")
                    } else {
                        LOGGER.e("Failed to regenerate utdid")
                    }
                }
                ErrorCodes.INVALID_DEVICE_ID
            }
            CloseReason.KICKED_OUT -> {
                LOGGER.w("Duplicated device ID, kicked out")
                // 重复的设备ID，被动下线
                ErrorCodes.KICKED_OUT
            }
            CloseReason.BLACK_DEVICE_ID -> {
                LOGGER.w("Device ID is blacklisted")
                // 设备ID被列入黑名单
                ErrorCodes.BLACK_DEVICE_ID
            }
            else -> null
        }

        // 回调用户
        errorCode?.let {
            // Reaches the caller only while initCallback is still set, i.e. before registration
            // has finished; after that it is null.
            initCallback?.onFailed(it.code, it.msg)
            initCallback = null
        }
    }

    /**
     * 连接断开
     */
    override fun onDisconnected(reason: String) {
        LOGGER.w("ELS connection disconnected: $reason")
        // Only available is cleared, so initChannel still refuses; the flag comes back only if a
        // new onConnected registers successfully.
        available.set(false)
    }

    /**
     * 业务消息回调
     *
     * @param message 接收到的消息 (承载二进制数据和业务ID)
     * @return 处理结果 (返回二进制数据给服务端)
     */
    override fun onBizMessageReceived(message: BizMessage): ByteArray {
        // Answers a server push: the payload goes to AgooFactory, and the returned bytes are the
        // reply.
        LOGGER.i("Received biz message: bizId=${message.bizId}, dataLength=${message.data?.size ?: 0}")

        try {
            val rawData = message.data
            // Null or empty payloads get "{}" without reaching the handler.
            if (rawData == null || rawData.isEmpty()) {
                LOGGER.w("Received empty message")
                return buildEmptyResponse()
            }

            // 记录消息内容用于调试
            val jsonStr = String(rawData, StandardCharsets.UTF_8)
            // The full payload text is written to the info log.
            LOGGER.i("Message content: $jsonStr")

            // 消息处理
            handlePushMessage(rawData)

            // 构建响应：提取原始消息的 id 返回给服务器
            return buildResponse(rawData)
        } catch (e: Exception) {
            LOGGER.e("Failed to process biz message: ${e.message}")
            // 返回空响应
            return buildEmptyResponse()
        }
    }
}
