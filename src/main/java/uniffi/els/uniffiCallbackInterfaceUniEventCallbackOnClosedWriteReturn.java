/*
 * Receives the value returned by the onClosed MakeCall object. invoke(Object) casts it to Unit,
 * and the typed invoke only checks that it is not null. Unit.INSTANCE therefore passes, while a
 * null or non-Unit value throws inside the caller's try.
 */
package uniffi.els;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class uniffiCallbackInterfaceUniEventCallbackOnClosedWriteReturn extends Lambda implements Function1 {
    public static final uniffiCallbackInterfaceUniEventCallbackOnClosedWriteReturn INSTANCE = new uniffiCallbackInterfaceUniEventCallbackOnClosedWriteReturn();

    uniffiCallbackInterfaceUniEventCallbackOnClosedWriteReturn() {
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
