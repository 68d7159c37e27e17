package uniffi.els;

import ac.Unit;

import oc.Lambda;

/**
 * Defers the onConnected call. It holds only the target object because there are no arguments.
 */
final class uniffiCallbackInterfaceUniEventCallbackOnConnectedMakeCall extends Lambda implements nc.Function0 {
    final UniEventCallback uniffiObj;

    public uniffiCallbackInterfaceUniEventCallbackOnConnectedMakeCall(UniEventCallback uniffiObj) {
        super(0);
        this.uniffiObj = uniffiObj;
    }

    @Override // nc.Function0
    public Object invoke() {
        invokeImpl();
        // The handler returns nothing, so Unit stands in as the result.
        return Unit.INSTANCE;
    }

    public final void invokeImpl() {
        this.uniffiObj.onConnected();
    }
}
