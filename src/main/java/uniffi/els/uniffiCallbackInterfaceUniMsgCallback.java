/*
 * Gives native code a table of two entry points for the message callback interface.
 * onBizMessageReceived looks up the JVM object for a handle in the map held by
 * FfiConverterTypeUniMsgCallback, then runs the call through a MakeCall object and a WriteReturn
 * object. Any Exception is turned into status code 2 and the exception's toString text. uniffiFree
 * removes a handle from the same map. One static table field is shared by every user of INSTANCE
 * and passed on by register.
 */
package uniffi.els;

import com.sun.jna.Pointer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class uniffiCallbackInterfaceUniMsgCallback {
    public static final uniffiCallbackInterfaceUniMsgCallback INSTANCE = new uniffiCallbackInterfaceUniMsgCallback();
    /**
     * Slot order is onBizMessageReceived, then the free slot, matching the Method0 interface the
     * first class implements.
     */
    private static UniffiVTableCallbackInterfaceUniMsgCallback.UniffiByValue vtable = new UniffiVTableCallbackInterfaceUniMsgCallback.UniffiByValue(onBizMessageReceived.INSTANCE, uniffiFree.INSTANCE);

    private uniffiCallbackInterfaceUniMsgCallback() {
    }

    
    public final UniffiVTableCallbackInterfaceUniMsgCallback.UniffiByValue getVtable$els_release() {
        return vtable;
    }

    
    public final void register$els_release(UniffiLib lib) {
        Intrinsics.checkNotNullParameter(lib, "lib");
        // Passes the table in vtable as it stands now. Replacing it afterwards through setVtable
        // needs another register call to reach the native library.
        lib.uniffi_els_fn_init_callback_vtable_unimsgcallback(vtable);
    }

    
    public final void setVtable$els_release(UniffiVTableCallbackInterfaceUniMsgCallback.UniffiByValue vtable) {
        Intrinsics.checkNotNullParameter(vtable, "<set-?>");
        uniffiCallbackInterfaceUniMsgCallback.vtable = vtable;
    }

    
    public static final class onBizMessageReceived implements UniffiCallbackInterfaceUniMsgCallbackMethod0 {
        public static final onBizMessageReceived INSTANCE = new onBizMessageReceived();

        private onBizMessageReceived() {
        }

        @Override
        
        public void callback(long uniffiHandle, int messageId, byte bizId, RustBuffer.ByValue data, RustBuffer.ByValue bizMode, Pointer uniffiOutReturn, UniffiRustCallStatus uniffiCallStatus) {
            Intrinsics.checkNotNullParameter(data, "data");
            Intrinsics.checkNotNullParameter(bizMode, "bizMode");
            Intrinsics.checkNotNullParameter(uniffiOutReturn, "uniffiOutReturn");
            Intrinsics.checkNotNullParameter(uniffiCallStatus, "uniffiCallStatus");
            UniMsgCallback uniffiObj = FfiConverterTypeUniMsgCallback.INSTANCE.getHandleMap$els_release().get(uniffiHandle);
            // messageId and bizId arrive as plain int and byte and are captured as they are. The
            // data and bizMode buffers stay undecoded until makeCall runs inside the try.
            Function0 makeCall = new uniffiCallbackInterfaceUniMsgCallbackOnBizMessageReceivedMakeCall(uniffiObj, messageId, bizId, data, bizMode);
            Function1 writeReturn = uniffiCallbackInterfaceUniMsgCallbackOnBizMessageReceivedWriteReturn.INSTANCE;
            try {
                writeReturn.invoke(makeCall.invoke());
            } catch (Exception e) {
                uniffiCallStatus.code = 2;
                // Example: if lifting data or the handler throws an Exception, code is set to 2
                // and error_buf holds the lowered toString of that exception.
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
            // Removes uniffiHandle's entry from the map that onBizMessageReceived reads, with no
            // call made on the stored object.
            FfiConverterTypeUniMsgCallback.INSTANCE.getHandleMap$els_release().remove(uniffiHandle);
        }
    }
}
