package uniffi.els;

import ac.Unit;

import oc.Intrinsics;
import oc.Lambda;

/**
 * onLog returns nothing, so uniffiOutReturn is left untouched. This only checks the Unit from
 * makeCall.
 */
final class uniffiCallbackInterfaceUniLogCallbackOnLogWriteReturn extends Lambda implements nc.Function1 {
    public static final uniffiCallbackInterfaceUniLogCallbackOnLogWriteReturn INSTANCE = new uniffiCallbackInterfaceUniLogCallbackOnLogWriteReturn();

    uniffiCallbackInterfaceUniLogCallbackOnLogWriteReturn() {
        super(1);
    }

    @Override // nc.Function1
    public Object invoke(Object obj) {
        // The cast fails on a non-Unit argument, and the caller's catch reports that as an error
        // status.
        invoke((Unit) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Unit unit) {
        Intrinsics.checkNotNullParameter(unit, "<anonymous parameter 0>");
    }
}
