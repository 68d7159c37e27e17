/*
 * Holds the target object and the raw level, tag and message buffers for one onLog call. When
 * invoked, it lifts each buffer and calls onLog, then returns Unit.INSTANCE.
 */
package uniffi.els;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class uniffiCallbackInterfaceUniLogCallbackOnLogMakeCall extends Lambda implements Function0 {
    final RustBuffer.ByValue level;
    final RustBuffer.ByValue message;
    final RustBuffer.ByValue tag;
    final UniLogCallback uniffiObj;

    public uniffiCallbackInterfaceUniLogCallbackOnLogMakeCall(UniLogCallback uniffiObj, RustBuffer.ByValue level, RustBuffer.ByValue tag, RustBuffer.ByValue message) {
        super(0);
        this.uniffiObj = uniffiObj;
        this.level = level;
        this.tag = tag;
        this.message = message;
    }

    @Override
    public Object invoke() {
        invokeImpl();
        return Unit.INSTANCE;
    }

    public final void invokeImpl() {
        // Java evaluates arguments left to right: level, then tag, then message. If one lift
        // throws, the later buffers are not lifted and onLog is not called.
        this.uniffiObj.onLog(FfiConverterTypeUniLogLevel.INSTANCE.lift(this.level), FfiConverterString.INSTANCE.lift(this.tag), FfiConverterString.INSTANCE.lift(this.message));
    }
}
