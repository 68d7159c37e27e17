package uniffi.els;

import ac.Unit;

import oc.Intrinsics;
import oc.Lambda;

/**
 * onConnected returns nothing, so uniffiOutReturn is left untouched. Only the Unit from makeCall
 * is checked.
 */
final class uniffiCallbackInterfaceUniEventCallbackOnConnectedWriteReturn extends Lambda implements nc.Function1 {
    public static final uniffiCallbackInterfaceUniEventCallbackOnConnectedWriteReturn INSTANCE = new uniffiCallbackInterfaceUniEventCallbackOnConnectedWriteReturn();

    uniffiCallbackInterfaceUniEventCallbackOnConnectedWriteReturn() {
        super(1);
    }

    @Override // nc.Function1
    public Object invoke(Object obj) {
        // The cast fails on a non-Unit argument, and the caller's catch turns that into an error
        // status.
        invoke((Unit) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Unit unit) {
        Intrinsics.checkNotNullParameter(unit, "<anonymous parameter 0>");
    }
}
