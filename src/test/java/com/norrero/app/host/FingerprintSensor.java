/*
 * Replaces BiometricPrompt's authentication on API 28 and up. authenticate() records a Session
 * holding the app's crypto object, executor and callback as the one showing prompt. A host line
 * later calls answer(), which posts the matching callback on the app's executor. Only one prompt
 * shows at a time: a new authenticate replaces the old Session without telling it. Cancelling
 * through the CancellationSignal only affects the Session that is still showing. reset() clears
 * the static state between runs, and setStatus() drives Robolectric's BiometricManager shadow.
 */
package com.norrero.app.host;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/**
 * The device's fingerprint sensor and the system's biometric prompt, which Robolectric lacks: the
 * prompt that is showing gets the user's answer as the system gives it, with the crypto object the
 * app handed in. The biometric status is Robolectric's BiometricManager's.
 */
@Implements(value = BiometricPrompt.class, minSdk = 28)
public class FingerprintSensor {
    /**
     * The prompt now showing, or null. Success and both cancel paths clear it; a failure leaves it
     * showing.
     */
    private static Session showing;

    private static final class Session {
        final BiometricPrompt.CryptoObject crypto;
        final Executor executor;
        final BiometricPrompt.AuthenticationCallback callback;

        Session(BiometricPrompt.CryptoObject crypto, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
            this.crypto = crypto;
            this.executor = executor;
            this.callback = callback;
        }
    }

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        // The crypto-less overload takes the same path with a null crypto object, which a success
        // result then carries.
        authenticate(null, cancel, executor, callback);
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        Session session = new Session(crypto, executor, callback);
        // Any earlier session is dropped silently, and its own cancel signal is then ignored by
        // the identity check below.
        showing = session;
        // The app took the prompt down: the system answers with ERROR_CANCELED.
        cancel.setOnCancelListener(() -> {
            // Cancelling a prompt that was answered or replaced sends nothing, so the app gets at
            // most one final callback per prompt.
            if (showing != session) return;
            showing = null;
            executor.execute(() -> callback.onAuthenticationError(
                    BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Authentication canceled"));
        });
    }

    @Resetter
    public static void reset() {
        // Static state would otherwise carry a showing prompt into the next run.
        showing = null;
    }

    /** `biometric-status N`: what BiometricManager.canAuthenticate answers from now on. */
    static void setStatus(int status) {
        ShadowBiometricManager manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // Robolectric's manager answers 0 when connected, 12 when not, else the authenticator type.
        manager.setCanAuthenticate(status == 0);
        // canAuthenticate is true only for status 0. The authenticator type is 0 for status 12 and
        // otherwise the status itself; for example, 11 means not able, with type 11.
        manager.setAuthenticatorType(status == 12 ? 0 : status);
    }

    /** `fingerprint success|fail|cancel`: the user's answer at the prompt that is showing. */
    static void answer(String answer) {
        Session session = showing;
        // Answering with no prompt showing is an error in the host script.
        if (session == null) throw new IllegalStateException("no biometric prompt is showing");
        switch (answer) {
            case "success":
                showing = null;
                // The result carries the crypto object the app handed to authenticate, or null.
                session.executor.execute(() -> session.callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(
                        session.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
                return;
            case "fail":
                // The prompt stays showing, so a further success, fail or cancel can follow, as
                // after a real rejected finger.
                session.executor.execute(session.callback::onAuthenticationFailed);
                return;
            case "cancel":
                showing = null;
                session.executor.execute(() -> session.callback.onAuthenticationError(
                        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Authentication canceled by user"));
                return;
            default:
                throw new IllegalArgumentException("no such answer: " + answer);
        }
    }
}
