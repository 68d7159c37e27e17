/*
 * Wraps a native connection object held through a JNA pointer and exposes its operations as
 * suspending calls that take a Continuation. Each operation goes through
 * callWithPointer$els_release, which raises callCounter, hands a cloned pointer to the native
 * start function and then lowers the counter again. The handle that function returns is passed to
 * ElsKt.uniffiRustCallAsync, together with poll, complete and free lambdas that match the result
 * kind, a lift lambda that turns the raw result into a Java value, and an error handler.
 * callCounter starts at 1 for the object's own reference, and destroy removes that reference once.
 * Whichever decrement reaches zero cleans the native object.
 */
package uniffi.els;

import com.sun.jna.Pointer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Implements both Disposable and AutoCloseable, so a try-with-resources block ends in destroy by
 * way of close.
 */
public class UniElsConnection implements Disposable, AutoCloseable, UniElsConnectionInterface
{

    /**
     * Holds the buildConnection__Nb5tCc factory, and the private Companion constructor makes this
     * the only instance.
     */
    public static final Companion Companion = new Companion();

    /**
     * The clean action captures the same pointer, so once this instance is cleaned, the native
     * object it points to is freed.
     */
    public UniElsConnection(Pointer pointer) {
        this.wasDestroyed = new AtomicBoolean(false);
        this.callCounter = new AtomicLong(1L);
        this.pointer = pointer;
        this.cleanable = UniffiLib.Companion.getCLEANER$els_release().register(this, new UniffiCleanAction(pointer));
    }

    /**
     * Creates an instance with no native object: the clean action gets null and does nothing, and
     * every method call fails at the null check in uniffiClonePointer, because
     * callWithPointer$els_release clones the pointer first.
     */
    public UniElsConnection(NoPointer noPointer) {
        this.wasDestroyed = new AtomicBoolean(false);
        this.callCounter = new AtomicLong(1L);
        this.pointer = null;
        this.cleanable = UniffiLib.Companion.getCLEANER$els_release().register(this, new UniffiCleanAction(null));
    }

    protected final Pointer getPointer() {
        return this.pointer;
    }

    @Override
    public synchronized void close() {
        destroy();
    }

    @Override
    public void destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If a call is still inside callWithPointer$els_release, the counter is above zero
                // here and that call's finally block does the clean instead.
                this.getCleanable().clean();
            }
        }
    }

    /**
     * Generate a message ID
     */
    @Override
    public Object genMessageId_OGnWXxg(Continuation $completion) {
        // The counter is held only while the native start function runs and returns its handle.
        // Arguments are evaluated before uniffiRustCallAsync is entered, so the wait for the
        // result happens after the count has already dropped.
        return ElsKt.uniffiRustCallAsync(callWithPointer$els_release((pointer) -> {
                    return UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_gen_message_id(pointer);
                }
        ), (handle, callback, data) -> {
                    // The u32 variants match the unsigned 32-bit result, which the lift lambda
                    // reads as a Number and converts with FfiConverterUInt. The result is a Java
                    // int, so a value above Integer.MAX_VALUE cannot appear as a positive number.
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_poll_u32(handle, callback, data);
                    return Unit.INSTANCE;
                }, (handle, status) -> UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_complete_u32(handle, status), (handle) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_free_u32(handle);
                    return Unit.INSTANCE;
                }, (it) -> Integer.valueOf(FfiConverterUInt.INSTANCE.lift_OGnWXxg(((Number) it).intValue())), UniffiNullRustCallStatusErrorHandler.INSTANCE, $completion
        );
    }

    /**
     * Send biz message
     */
    @Override
    public Object sendBizMessage_OpIH0os(byte bizType, byte[] payload, UniSerializeAlg algName, UniBizMode bizMode, int answerId, int priority, int timeoutSec, Continuation $completion) throws UniElsException {
        // The int parameters are lowered as unsigned 32-bit values, keeping the same bits. For
        // example, -1 reaches the native side as 4294967295. bizType is likewise an unsigned
        // byte, so (byte) -1 is 255.
        return ElsKt.uniffiRustCallAsync(callWithPointer$els_release((pointer) -> UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_send_biz_message(
                pointer, FfiConverterUByte.INSTANCE.lower_7apg3OU(bizType),
                        FfiConverterByteArray.INSTANCE.lower(payload),
                        FfiConverterTypeUniSerializeAlg.INSTANCE.lower(algName),
                        FfiConverterTypeUniBizMode.INSTANCE.lower(bizMode),
                        FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(answerId),
                        FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(priority),
                        FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(timeoutSec)
        )), (handle, callback, data) -> {
                    // The result comes back as a rust buffer and is lifted with
                    // FfiConverterOptionalByteArray. Native failures go to
                    // UniElsException.ErrorHandler rather than the null handler used by
                    // genMessageId_OGnWXxg.
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_poll_rust_buffer(handle, callback, data);
                    return Unit.INSTANCE;
                }, (handle, status) -> UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_complete_rust_buffer(handle, status), (handle) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_free_rust_buffer(handle);
                    return Unit.INSTANCE;
                }, (it) -> FfiConverterOptionalByteArray.INSTANCE.lift(it), UniElsException.ErrorHandler, $completion
        );
    }

    /**
     * Send ACK message
     */
    @Override
    public Object sendAck_lBUiN5w(byte bizType, int msgId, int priority, Continuation $completion) throws UniElsException {
        // msgId is lowered like the other unsigned ints, so an id taken from genMessageId_OGnWXxg
        // passes back with the same bits.
        return ElsKt.uniffiRustCallAsync(callWithPointer$els_release((pointer) -> UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_send_ack(
                pointer, FfiConverterUByte.INSTANCE.lower_7apg3OU(bizType),
                        FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(msgId),
                        FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(priority)
        )), (handle, callback, data) -> {
                    // The void variants are used because no value comes back, and the lift lambda
                    // just yields Unit.
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_poll_void(handle, callback, data);
                    return Unit.INSTANCE;
                }, (handle, status) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_complete_void(handle, status);
                    return Unit.INSTANCE;
                }, (handle) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_free_void(handle);
                    return Unit.INSTANCE;
                }, (it) -> Unit.INSTANCE, UniElsException.ErrorHandler, $completion
        );
    }

    /**
     * Report application event
     */
    @Override
    public Object reportAppEvent_OsBMiQA(UniAppEventType eventType, int timeout_secs, Continuation $completion) throws UniElsException {
        // eventType is lowered by its own type converter, and failures are routed to
        // UniElsException.ErrorHandler.
        return ElsKt.uniffiRustCallAsync(callWithPointer$els_release((pointer) -> UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_report_app_event(
                pointer, FfiConverterTypeUniAppEventType.INSTANCE.lower(eventType),
                        FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(timeout_secs)
        )), (handle, callback, data) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_poll_void(handle, callback, data);
                    return Unit.INSTANCE;
                }, (handle, status) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_complete_void(handle, status);
                    return Unit.INSTANCE;
                }, (handle) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_free_void(handle);
                    return Unit.INSTANCE;
                }, (it) -> Unit.INSTANCE, UniElsException.ErrorHandler, $completion
        );
    }

    /**
     * Send ping
     */
    @Override
    public Object sendPing_t3GQkyU(int timeout_secs, int handshake_timeout_secs, Continuation $completion) throws UniElsException {
        // Both timeouts are lowered as unsigned seconds, so a negative int is not rejected here
        // and reaches the native side as a large value.
        return ElsKt.uniffiRustCallAsync(callWithPointer$els_release((pointer) -> UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_send_ping(
                pointer, FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(timeout_secs),
                        FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(handshake_timeout_secs)
        )), (handle, callback, data) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_poll_void(handle, callback, data);
                    return Unit.INSTANCE;
                }, (handle, status) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_complete_void(handle, status);
                    return Unit.INSTANCE;
                }, (handle) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_free_void(handle);
                    return Unit.INSTANCE;
                }, (it) -> Unit.INSTANCE, UniElsException.ErrorHandler, $completion
        );
    }

    /**
     * Query current event
     */
    @Override
    public Object queryCurrentEvent(Continuation $completion) {
        // Reads the event from a rust buffer through FfiConverterTypeUniElsEvent. Like
        // genMessageId_OGnWXxg, it uses the null error handler, and the method declares no
        // UniElsException.
        return ElsKt.uniffiRustCallAsync(callWithPointer$els_release((pointer) -> {
                    return UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_query_current_event(pointer);
                }
        ), (handle, callback, data) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_poll_rust_buffer(handle, callback, data);
                    return Unit.INSTANCE;
                }, (handle, status) -> UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_complete_rust_buffer(handle, status), (handle) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_free_rust_buffer(handle);
                    return Unit.INSTANCE;
                }, (it) -> FfiConverterTypeUniElsEvent.INSTANCE.lift(it), UniffiNullRustCallStatusErrorHandler.INSTANCE, $completion
        );
    }

    /**
     * Disconnect from server
     */
    @Override
    public Object disconnect(Continuation $completion) {
        // Nothing here touches callCounter, wasDestroyed or the cleaner, so the wrapper stays
        // usable from Java after this returns; only destroy or close releases it.
        return ElsKt.uniffiRustCallAsync(callWithPointer$els_release((pointer) -> {
                    return UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_disconnect(pointer);
                }
        ), (handle, callback, data) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_poll_void(handle, callback, data);
                    return Unit.INSTANCE;
                }, (handle, status) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_complete_void(handle, status);
                    return Unit.INSTANCE;
                }, (handle) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_free_void(handle);
                    return Unit.INSTANCE;
                }, (it) -> Unit.INSTANCE, UniffiNullRustCallStatusErrorHandler.INSTANCE, $completion
        );
    }

    /**
     * Set uni event call back
     */
    @Override
    public Object setUniEventCallBack(UniEventCallback eventCb, Continuation $completion) {
        // The callback is lowered through FfiConverterTypeUniEventCallback inside the same counted
        // section as the pointer clone, before the native setter runs.
        return ElsKt.uniffiRustCallAsync(callWithPointer$els_release((pointer) -> {
                    return UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_set_uni_event_call_back(pointer,
                            FfiConverterTypeUniEventCallback.INSTANCE.lower(eventCb)
                    );
                }
        ), (handle, callback, data) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_poll_void(handle, callback, data);
                    return Unit.INSTANCE;
                }, (handle, status) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_complete_void(handle, status);
                    return Unit.INSTANCE;
                }, (handle) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_free_void(handle);
                    return Unit.INSTANCE;
                }, (it) -> Unit.INSTANCE, UniffiNullRustCallStatusErrorHandler.INSTANCE, $completion
        );
    }

    /**
     * Set uni message call back
     */
    @Override
    public Object setUniMsgCallBack(UniMsgCallback msgCb, Continuation $completion) {
        // Follows the same pattern as setUniEventCallBack, using the message callback converter in
        // place of the event one.
        return ElsKt.uniffiRustCallAsync(callWithPointer$els_release((pointer) -> {
                    return UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_method_unielsconnection_set_uni_msg_call_back(pointer,
                            FfiConverterTypeUniMsgCallback.INSTANCE.lower(msgCb)
                    );
                }
        ), (handle, callback, data) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_poll_void(handle, callback, data);
                    return Unit.INSTANCE;
                }, (handle, status) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_complete_void(handle, status);
                    return Unit.INSTANCE;
                }, (handle) -> {
                    UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_free_void(handle);
                    return Unit.INSTANCE;
                }, (it) -> Unit.INSTANCE, UniffiNullRustCallStatusErrorHandler.INSTANCE, $completion
        );
    }

    public static final class Companion {
        /**
         * Create a new connection
         */
        public final UniElsConnection buildConnection__Nb5tCc(String host, long usrId, boolean afterFirstLogin, String deviceId, String appVersion, String bundleId, String osVersion, String networkType, String appSecret, String brand, String model, int carrier, int maskVersion, String wrapperVersion) throws UniElsException {
            // Unlike the instance methods, this call is synchronous. The native constructor fills
            // status, which is checked before the pointer is lifted, so on failure a
            // UniElsException is thrown and no wrapper is built.
            UniffiRustCallStatus status = new UniffiRustCallStatus();
            // Arguments are lowered in declaration order. carrier goes through the signed
            // FfiConverterInt, maskVersion through FfiConverterUInt, and usrId through
            // FfiConverterLong.
            Pointer pointer = UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_constructor_unielsconnection_build_connection(
                            FfiConverterString.INSTANCE.lower(host),
                            FfiConverterLong.INSTANCE.lower(usrId),
                            FfiConverterBoolean.INSTANCE.lower(afterFirstLogin),
                            FfiConverterString.INSTANCE.lower(deviceId),
                            FfiConverterString.INSTANCE.lower(appVersion),
                            FfiConverterString.INSTANCE.lower(bundleId),
                            FfiConverterString.INSTANCE.lower(osVersion),
                            FfiConverterString.INSTANCE.lower(networkType),
                            FfiConverterString.INSTANCE.lower(appSecret),
                            FfiConverterString.INSTANCE.lower(brand),
                            FfiConverterString.INSTANCE.lower(model),
                            FfiConverterInt.INSTANCE.lower(carrier),
                            FfiConverterUInt.INSTANCE.lower_WZ4Q5Ns(maskVersion),
                            FfiConverterString.INSTANCE.lower(wrapperVersion), status
                    );
            ElsKt.uniffiCheckCallStatus(UniElsException.ErrorHandler, status);
            return FfiConverterTypeUniElsConnection.INSTANCE.lift(pointer);
        }

        private Companion() {}
    }

    protected final UniffiCleaner.Cleanable getCleanable() {
        return this.cleanable;
    }

    /**
     * Clone of the pointer
     */
    public final Pointer uniffiClonePointer() {
        // Each native method receives this clone rather than the stored pointer, and the status is
        // checked before the clone is returned.
        UniffiRustCallStatus status = new UniffiRustCallStatus();
        UniffiLib lib = UniffiLib.Companion.getINSTANCE$els_release();
        Pointer pointer = this.pointer;
        // This check fails for instances made with the NoPointer constructor, whose pointer is
        // null.
        Intrinsics.checkNotNull(pointer);
        Pointer clonedPointer = lib.uniffi_els_fn_clone_unielsconnection(pointer, status);
        ElsKt.uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status);
        return clonedPointer;
    }

    /**
     * Runs the block with a cloned pointer while holding a reference in the call counter.
     */
    public final <R extends Object> R callWithPointer$els_release(Function1<? super Pointer, ? extends R> block) {
        long c;
        // Increment the call counter unless the object is already destroyed or the counter would overflow.
        do {
            // A compare-and-set loop. For example, a fresh object reads 1, swaps it for 2, runs
            // the block and drops back to 1. If destroy runs in the meantime, it lowers 2 to 1, so
            // this call's finally block drops 1 to 0 and cleans.
            c = this.callCounter.get();
            // Zero means a decrement already reached zero and clean has run.
            if (c == 0L) {
                throw new IllegalStateException(this.getClass().getSimpleName() + " object has already been destroyed");
            }
            // Stopping at Long.MAX_VALUE keeps c + 1 from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw new IllegalStateException(this.getClass().getSimpleName() + " call counter would overflow");
            }
            // Now, we try to increment the call counter.
        } while (!this.callCounter.compareAndSet(c, c + 1L));

        try {
            // The clone is taken only after the counter is raised, so destroy cannot clean the
            // native object between the check and the clone.
            return block.invoke(this.uniffiClonePointer());
        } finally {
            // The finally block also runs when the clone or the block throws, so a failed call
            // still gives back its count.
            if (this.callCounter.decrementAndGet() == 0L) {
                this.getCleanable().clean();
            }
        }
    }

    /**
     * Frees the native object when run.
     */
    private static final class UniffiCleanAction implements Runnable {

        /**
         * Holds only the pointer, not the connection, so the action does not keep the connection
         * it is registered for reachable.
         */
        private final Pointer pointer;

        public UniffiCleanAction(Pointer pointer) {
            this.pointer = pointer;
        }

        @Override
        public void run() {
            // The pointer is null for NoPointer instances, which leaves nothing to free.
            if (pointer != null) {
                UniffiRustCallStatus status = new UniffiRustCallStatus();
                UniffiLib.Companion.getINSTANCE$els_release().uniffi_els_fn_free_unielsconnection(pointer, status);
                // A native failure while freeing is checked through the null error handler.
                ElsKt.uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler.INSTANCE, status);
            }

        }
    }

    /**
     * Flipped once by destroy, so the initial reference in callCounter is released at most once.
     */
    private final AtomicBoolean wasDestroyed;
    /**
     * Counts 1 for the object's own reference plus 1 for each call inside
     * callWithPointer$els_release, and reaching zero triggers the clean.
     */
    private final AtomicLong callCounter;
    /**
     * Null only when built through the NoPointer constructor; the field is final and never
     * replaced.
     */
    private final Pointer pointer;
    /**
     * Registered at construction with UniffiCleanAction, and clean() is called from destroy or
     * callWithPointer$els_release when the counter reaches zero.
     */
    private final UniffiCleaner.Cleanable cleanable;
}
