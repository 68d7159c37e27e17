/*
 * Holds the target object and the raw arguments for one onBizMessageReceived call. When invoked,
 * it converts each argument and calls onBizMessageReceived_xw3xhF8, then returns Unit.INSTANCE to
 * the slot.
 */
package uniffi.els;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class uniffiCallbackInterfaceUniMsgCallbackOnBizMessageReceivedMakeCall extends Lambda implements Function0 {
    final byte bizId;
    final RustBuffer.ByValue bizMode;
    final RustBuffer.ByValue data;
    final int messageId;
    final UniMsgCallback uniffiObj;

    public uniffiCallbackInterfaceUniMsgCallbackOnBizMessageReceivedMakeCall(UniMsgCallback uniffiObj, int messageId, byte bizId, RustBuffer.ByValue data, RustBuffer.ByValue bizMode) {
        super(0);
        this.uniffiObj = uniffiObj;
        this.messageId = messageId;
        this.bizId = bizId;
        this.data = data;
        this.bizMode = bizMode;
    }

    @Override
    public Object invoke() {
        invokeImpl();
        return Unit.INSTANCE;
    }

    public final void invokeImpl() {
        // Converters run left to right: FfiConverterUInt on messageId, FfiConverterUByte on bizId,
        // FfiConverterByteArray on data, then FfiConverterTypeUniBizMode on bizMode. If any of
        // them throws, the handler is not called.
        this.uniffiObj.onBizMessageReceived_xw3xhF8(FfiConverterUInt.INSTANCE.lift_OGnWXxg(this.messageId), FfiConverterUByte.INSTANCE.lift_Wa3L5BU(this.bizId), FfiConverterByteArray.INSTANCE.lift(this.data), FfiConverterTypeUniBizMode.INSTANCE.lift(this.bizMode));
    }
}
