/*
 * Takes the Unit result of an onDisconnected call and keeps no state, so the single INSTANCE is
 * shared. invoke(Object) casts to Unit, which throws ClassCastException for any other type, and
 * the typed invoke throws on null.
 */
package uniffi.els;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class uniffiCallbackInterfaceUniEventCallbackOnDisconnectedWriteReturn extends Lambda implements Function1 {
    public static final uniffiCallbackInterfaceUniEventCallbackOnDisconnectedWriteReturn INSTANCE = new uniffiCallbackInterfaceUniEventCallbackOnDisconnectedWriteReturn();

    uniffiCallbackInterfaceUniEventCallbackOnDisconnectedWriteReturn() {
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
