/*
 * Holds one onClosed call's target object and its raw reason buffer. When invoked, it lifts the
 * buffer into a UniElsCloseReason with FfiConverterTypeUniElsCloseReason, calls onClosed on the
 * object and returns Unit.INSTANCE.
 */
package uniffi.els;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class uniffiCallbackInterfaceUniEventCallbackOnClosedMakeCall extends Lambda implements Function0 {
    final UniEventCallback uniffiObj;
    final RustBuffer.ByValue reason;

    public uniffiCallbackInterfaceUniEventCallbackOnClosedMakeCall(UniEventCallback uniffiObj, RustBuffer.ByValue reason) {
        super(0);
        this.uniffiObj = uniffiObj;
        this.reason = reason;
    }

    @Override
    public Object invoke() {
        invokeImpl();
        return Unit.INSTANCE;
    }

    public final void invokeImpl() {
        this.uniffiObj.onClosed(FfiConverterTypeUniElsCloseReason.INSTANCE.lift(this.reason));
    }
}
