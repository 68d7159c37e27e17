/*
 * Takes the Unit result of an onLog call and keeps no state, so the single INSTANCE serves every
 * call. invoke(Object) casts to Unit, and the typed invoke throws if given null.
 */
package uniffi.els;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class uniffiCallbackInterfaceUniLogCallbackOnLogWriteReturn extends Lambda implements Function1 {
    public static final uniffiCallbackInterfaceUniLogCallbackOnLogWriteReturn INSTANCE = new uniffiCallbackInterfaceUniLogCallbackOnLogWriteReturn();

    uniffiCallbackInterfaceUniLogCallbackOnLogWriteReturn() {
        super(1);
    }

    @Override
    public Object invoke(Object obj) {
        invoke((Unit) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Unit unit) {
        Intrinsics.checkNotNullParameter(unit, "<anonymous parameter 0>");
    }
}
