/*
 * Holds the object found for one onConnected call. When invoked, it calls that object's
 * onConnected method with no arguments and returns Unit.INSTANCE, which the slot then hands to the
 * matching WriteReturn object.
 */
package uniffi.els;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class uniffiCallbackInterfaceUniEventCallbackOnConnectedMakeCall extends Lambda implements Function0 {
    final UniEventCallback uniffiObj;

    public uniffiCallbackInterfaceUniEventCallbackOnConnectedMakeCall(UniEventCallback uniffiObj) {
        super(0);
        this.uniffiObj = uniffiObj;
    }

    @Override
    public Object invoke() {
        invokeImpl();
        return Unit.INSTANCE;
    }

    public final void invokeImpl() {
        this.uniffiObj.onConnected();
    }
}
