/*
 * Shadows the Android context so that bindService first remembers the exact Intent object it was
 * given and then lets Robolectric handle the bind. onlyBound then answers, once per intent,
 * whether an intent Robolectric filed as a started service came from such a bind.
 */
package com.norrero.app.host;

import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** The system's bindings: Robolectric records a bind intent as a started service, but a service that is only bound is only bound. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceBindings extends ShadowContextImpl {
    /**
     * Keyed by identity, so only the very Intent object passed to bindService matches, never an
     * equal copy of it.
     */
    private static final Set<Intent> bindIntents = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        bindIntents.add(intent);
        return super.bindService(intent, connection, flags);
    }

    /** True for an intent Robolectric recorded as started because the app bound with it. */
    static boolean onlyBound(Intent intent) {
        // Removing while answering makes each intent count once: a second call with the same
        // intent returns false.
        return bindIntents.remove(intent);
    }
}
