package uniffi.els;

import ac.Unit;

import oc.Lambda;

/**
 * Defers the onConnecting call. There are no arguments, so only the target object is held.
 */
final class uniffiCallbackInterfaceUniEventCallbackOnConnectingMakeCall extends Lambda implements nc.Function0 {
    final UniEventCallback uniffiObj;

    public uniffiCallbackInterfaceUniEventCallbackOnConnectingMakeCall(UniEventCallback uniffiObj) {
        super(0);
        this.uniffiObj = uniffiObj;
    }

    @Override // nc.Function0
    public Object invoke() {
        invokeImpl();
        // The handler returns nothing, so Unit is returned for writeReturn.
        return Unit.INSTANCE;
    }

    public final void invokeImpl() {
        this.uniffiObj.onConnecting();
    }
}
