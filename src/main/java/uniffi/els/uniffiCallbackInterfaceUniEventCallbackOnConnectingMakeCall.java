/*
 * Holds the object found for one onConnecting call. Invoking it calls onConnecting with no
 * arguments and returns Unit.INSTANCE, and any exception thrown by the handler passes up into the
 * slot's try block.
 */
package uniffi.els;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class uniffiCallbackInterfaceUniEventCallbackOnConnectingMakeCall extends Lambda implements Function0 {
    final UniEventCallback uniffiObj;

    public uniffiCallbackInterfaceUniEventCallbackOnConnectingMakeCall(UniEventCallback uniffiObj) {
        super(0);
        this.uniffiObj = uniffiObj;
    }

    @Override
    public Object invoke() {
        invokeImpl();
        return Unit.INSTANCE;
    }

    public final void invokeImpl() {
        this.uniffiObj.onConnecting();
    }
}
