/*
 * Gives native code a table of two entry points for the log callback interface: onLog and
 * uniffiFree. onLog finds the JVM object for a handle in the map held by
 * FfiConverterTypeUniLogCallback. It then runs the call through a MakeCall object and a
 * WriteReturn object, and turns any Exception into status code 2 plus the exception text.
 * uniffiFree removes a handle from that same map. The table sits in one static field that register
 * passes to the native library.
 */
package uniffi.els;

import com.sun.jna.Pointer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class uniffiCallbackInterfaceUniLogCallback {
    public static final uniffiCallbackInterfaceUniLogCallback INSTANCE = new uniffiCallbackInterfaceUniLogCallback();
    /**
     * Slot order is onLog, then the free slot. Being static, this one table is shared by every
     * user of INSTANCE.
     */
    private static UniffiVTableCallbackInterfaceUniLogCallback.UniffiByValue vtable = new UniffiVTableCallbackInterfaceUniLogCallback.UniffiByValue(onLog.INSTANCE, uniffiFree.INSTANCE);

    private uniffiCallbackInterfaceUniLogCallback() {
    }

    
    public final UniffiVTableCallbackInterfaceUniLogCallback.UniffiByValue getVtable$els_release() {
        return vtable;
    }

    
    public final void register$els_release(UniffiLib lib) {
        Intrinsics.checkNotNullParameter(lib, "lib");
        // Sends the table held at this moment. A later setVtable only changes the field, not what
        // the native library already received.
        lib.uniffi_els_fn_init_callback_vtable_unilogcallback(vtable);
    }

    
    public final void setVtable$els_release(UniffiVTableCallbackInterfaceUniLogCallback.UniffiByValue vtable) {
        Intrinsics.checkNotNullParameter(vtable, "<set-?>");
        uniffiCallbackInterfaceUniLogCallback.vtable = vtable;
    }

    
    public static final class onLog implements UniffiCallbackInterfaceUniLogCallbackMethod0 {
        public static final onLog INSTANCE = new onLog();

        private onLog() {
        }

        @Override
        
        public void callback(long uniffiHandle, RustBuffer.ByValue level, RustBuffer.ByValue tag, RustBuffer.ByValue message, Pointer uniffiOutReturn, UniffiRustCallStatus uniffiCallStatus) {
            Intrinsics.checkNotNullParameter(level, "level");
            Intrinsics.checkNotNullParameter(tag, "tag");
            Intrinsics.checkNotNullParameter(message, "message");
            Intrinsics.checkNotNullParameter(uniffiOutReturn, "uniffiOutReturn");
            Intrinsics.checkNotNullParameter(uniffiCallStatus, "uniffiCallStatus");
            // The three buffers are stored undecoded in the MakeCall object so that decoding
            // happens inside the try.
            UniLogCallback uniffiObj = FfiConverterTypeUniLogCallback.INSTANCE.getHandleMap$els_release().get(uniffiHandle);
            Function0 makeCall = new uniffiCallbackInterfaceUniLogCallbackOnLogMakeCall(uniffiObj, level, tag, message);
            Function1 writeReturn = uniffiCallbackInterfaceUniLogCallbackOnLogWriteReturn.INSTANCE;
            try {
                writeReturn.invoke(makeCall.invoke());
            } catch (Exception e) {
                // Example: a RuntimeException with message "bad level" raised while lifting or
                // logging gives code 2 and error_buf set to the lowered
                // "java.lang.RuntimeException: bad level".
                uniffiCallStatus.code = 2;
                uniffiCallStatus.error_buf = FfiConverterString.INSTANCE.lower(e.toString());
            }
        }
    }

    
    public static final class uniffiFree implements UniffiCallbackInterfaceFree {
        public static final uniffiFree INSTANCE = new uniffiFree();

        private uniffiFree() {
        }

        @Override
        
        public void callback(long uniffiHandle) throws InternalException {
            // Drops the entry for uniffiHandle from the map that onLog reads, without calling the
            // stored object.
            FfiConverterTypeUniLogCallback.INSTANCE.getHandleMap$els_release().remove(uniffiHandle);
        }
    }
}
