/*
 * Gives native code a table of entry points for the event callback interface. Native code calls a
 * slot with a handle. The slot looks up the JVM object for that handle in the handle map held by
 * FfiConverterTypeUniEventCallback, then runs the matching method through a MakeCall object and
 * passes its result to a WriteReturn object. If an Exception is thrown, the slot writes status
 * code 2 and the exception text into the call status. The table lives in one static field and is
 * handed over by register. Its last slot removes a handle from the same map the other slots read.
 */
package uniffi.els;

import com.sun.jna.Pointer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class uniffiCallbackInterfaceUniEventCallback {
    public static final uniffiCallbackInterfaceUniEventCallback INSTANCE = new uniffiCallbackInterfaceUniEventCallback();
    /**
     * Slots are in the order onClosed, onDisconnected, onConnecting, onConnected, uniffiFree,
     * which matches the Method0 to Method3 interfaces those classes implement, followed by the
     * free slot. The field is static, so every user of INSTANCE shares this one table.
     */
    private static UniffiVTableCallbackInterfaceUniEventCallback.UniffiByValue vtable = new UniffiVTableCallbackInterfaceUniEventCallback.UniffiByValue(onClosed.INSTANCE, onDisconnected.INSTANCE, onConnecting.INSTANCE, onConnected.INSTANCE, uniffiFree.INSTANCE);

    private uniffiCallbackInterfaceUniEventCallback() {
    }

    
    public final UniffiVTableCallbackInterfaceUniEventCallback.UniffiByValue getVtable$els_release() {
        return vtable;
    }

    
    /**
     * Passes the table held in vtable at the moment of the call. A table set later through
     * setVtable does not reach the native library unless register is called again.
     */
    public final void register$els_release(UniffiLib lib) {
        Intrinsics.checkNotNullParameter(lib, "lib");
        lib.uniffi_els_fn_init_callback_vtable_unieventcallback(vtable);
    }

    
    /**
     * Only replaces the static field. The checkNotNullParameter call rejects null, and the initial
     * table is non-null, so vtable is never null.
     */
    public final void setVtable$els_release(UniffiVTableCallbackInterfaceUniEventCallback.UniffiByValue vtable) {
        Intrinsics.checkNotNullParameter(vtable, "<set-?>");
        uniffiCallbackInterfaceUniEventCallback.vtable = vtable;
    }

    
    public static final class onClosed implements UniffiCallbackInterfaceUniEventCallbackMethod0 {
        public static final onClosed INSTANCE = new onClosed();

        private onClosed() {
        }

        @Override
        
        public void callback(long uniffiHandle, RustBuffer.ByValue reason, Pointer uniffiOutReturn, UniffiRustCallStatus uniffiCallStatus) {
            Intrinsics.checkNotNullParameter(reason, "reason");
            Intrinsics.checkNotNullParameter(uniffiOutReturn, "uniffiOutReturn");
            Intrinsics.checkNotNullParameter(uniffiCallStatus, "uniffiCallStatus");
            // The four event slots and uniffiFree all go through this same map, so a handle that
            // uniffiFree has removed is acted on by the same map these lookups read.
            UniEventCallback uniffiObj = FfiConverterTypeUniEventCallback.INSTANCE.getHandleMap$els_release().get(uniffiHandle);
            // Lifting reason is deferred into the MakeCall object so that it runs inside the try
            // below. A failure while decoding the buffer is then reported through
            // uniffiCallStatus, just like a failure in the handler itself.
            Function0 makeCall = new uniffiCallbackInterfaceUniEventCallbackOnClosedMakeCall(uniffiObj, reason);
            Function1 writeReturn = uniffiCallbackInterfaceUniEventCallbackOnClosedWriteReturn.INSTANCE;
            try {
                // makeCall returns Unit.INSTANCE once the handler finishes, and writeReturn only
                // checks that this value is not null.
                writeReturn.invoke(makeCall.invoke());
            } catch (Exception e) {
                // Example: if the handler throws new IllegalStateException("boom"), code becomes 2
                // and error_buf holds the lowered string "java.lang.IllegalStateException: boom",
                // since toString gives the class name, a colon and the message. Only Exception and
                // its subclasses reach this branch; an Error leaves the method.
                uniffiCallStatus.code = 2;
                uniffiCallStatus.error_buf = FfiConverterString.INSTANCE.lower(e.toString());
            }
        }
    }

    
    public static final class onConnected implements UniffiCallbackInterfaceUniEventCallbackMethod3 {
        public static final onConnected INSTANCE = new onConnected();

        private onConnected() {
        }

        @Override
        
        public void callback(long uniffiHandle, Pointer uniffiOutReturn, UniffiRustCallStatus uniffiCallStatus) {
            Intrinsics.checkNotNullParameter(uniffiOutReturn, "uniffiOutReturn");
            Intrinsics.checkNotNullParameter(uniffiCallStatus, "uniffiCallStatus");
            // Same flow as onClosed, but there is no argument to lift, so the MakeCall object
            // holds only the looked-up object.
            UniEventCallback uniffiObj = FfiConverterTypeUniEventCallback.INSTANCE.getHandleMap$els_release().get(uniffiHandle);
            Function0 makeCall = new uniffiCallbackInterfaceUniEventCallbackOnConnectedMakeCall(uniffiObj);
            Function1 writeReturn = uniffiCallbackInterfaceUniEventCallbackOnConnectedWriteReturn.INSTANCE;
            try {
                writeReturn.invoke(makeCall.invoke());
            } catch (Exception e) {
                uniffiCallStatus.code = 2;
                uniffiCallStatus.error_buf = FfiConverterString.INSTANCE.lower(e.toString());
            }
        }
    }

    
    public static final class onConnecting implements UniffiCallbackInterfaceUniEventCallbackMethod2 {
        public static final onConnecting INSTANCE = new onConnecting();

        private onConnecting() {
        }

        @Override
        
        public void callback(long uniffiHandle, Pointer uniffiOutReturn, UniffiRustCallStatus uniffiCallStatus) {
            Intrinsics.checkNotNullParameter(uniffiOutReturn, "uniffiOutReturn");
            Intrinsics.checkNotNullParameter(uniffiCallStatus, "uniffiCallStatus");
            // Same flow as onConnected, with its own MakeCall and WriteReturn classes. A failure
            // inside the handler is reported through uniffiCallStatus in the same way.
            UniEventCallback uniffiObj = FfiConverterTypeUniEventCallback.INSTANCE.getHandleMap$els_release().get(uniffiHandle);
            Function0 makeCall = new uniffiCallbackInterfaceUniEventCallbackOnConnectingMakeCall(uniffiObj);
            Function1 writeReturn = uniffiCallbackInterfaceUniEventCallbackOnConnectingWriteReturn.INSTANCE;
            try {
                writeReturn.invoke(makeCall.invoke());
            } catch (Exception e) {
                uniffiCallStatus.code = 2;
                uniffiCallStatus.error_buf = FfiConverterString.INSTANCE.lower(e.toString());
            }
        }
    }

    
    public static final class onDisconnected implements UniffiCallbackInterfaceUniEventCallbackMethod1 {
        public static final onDisconnected INSTANCE = new onDisconnected();

        private onDisconnected() {
        }

        @Override
        
        public void callback(long uniffiHandle, RustBuffer.ByValue reason, Pointer uniffiOutReturn, UniffiRustCallStatus uniffiCallStatus) {
            Intrinsics.checkNotNullParameter(reason, "reason");
            Intrinsics.checkNotNullParameter(uniffiOutReturn, "uniffiOutReturn");
            Intrinsics.checkNotNullParameter(uniffiCallStatus, "uniffiCallStatus");
            UniEventCallback uniffiObj = FfiConverterTypeUniEventCallback.INSTANCE.getHandleMap$els_release().get(uniffiHandle);
            // Unlike onClosed, reason is lifted with FfiConverterString, so the handler receives a
            // string rather than a UniElsCloseReason.
            Function0 makeCall = new uniffiCallbackInterfaceUniEventCallbackOnDisconnectedMakeCall(uniffiObj, reason);
            Function1 writeReturn = uniffiCallbackInterfaceUniEventCallbackOnDisconnectedWriteReturn.INSTANCE;
            try {
                writeReturn.invoke(makeCall.invoke());
            } catch (Exception e) {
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
            // Reached through the last vtable slot. It removes the entry for uniffiHandle from the
            // map the four event slots read, and makes no call on the stored object.
            FfiConverterTypeUniEventCallback.INSTANCE.getHandleMap$els_release().remove(uniffiHandle);
        }
    }
}
