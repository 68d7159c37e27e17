/*
 * Takes the Unit result of an onConnecting call and keeps no state, so one INSTANCE serves every
 * call. The cast in invoke(Object) rejects non-Unit values, and the typed invoke throws on null.
 */
package uniffi.els;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class uniffiCallbackInterfaceUniEventCallbackOnConnectingWriteReturn extends Lambda implements Function1 {
    public static final uniffiCallbackInterfaceUniEventCallbackOnConnectingWriteReturn INSTANCE = new uniffiCallbackInterfaceUniEventCallbackOnConnectingWriteReturn();

    uniffiCallbackInterfaceUniEventCallbackOnConnectingWriteReturn() {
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
