/*
 * Holds the object and raw reason buffer for one onDisconnected call. Invoking it lifts the buffer
 * with FfiConverterString, passes the resulting string to onDisconnected and returns
 * Unit.INSTANCE. The lift runs at invoke time, inside the slot's try block.
 */
package uniffi.els;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class uniffiCallbackInterfaceUniEventCallbackOnDisconnectedMakeCall extends Lambda implements Function0 {
    final UniEventCallback uniffiObj;
    final RustBuffer.ByValue reason;

    public uniffiCallbackInterfaceUniEventCallbackOnDisconnectedMakeCall(UniEventCallback uniffiObj, RustBuffer.ByValue reason) {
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
        this.uniffiObj.onDisconnected(FfiConverterString.INSTANCE.lift(this.reason));
    }
}
