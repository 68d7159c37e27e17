/*
 * Exposes a Capacitor plugin that signs an admin-approval challenge string with an Android
 * Keystore EC key, and that key can only be used after a strong biometric check. available reports
 * whether strong biometrics can be used. sign checks the challenge format, then moves to the UI
 * thread, where signInForeground creates the key on first use, sets up a SHA256withECDSA Signature
 * and hands it to BiometricPrompt as a CryptoObject. The success callback uses that unlocked
 * Signature to sign the UTF-8 challenge and resolves with the Base64 signature and public key. The
 * prompting flag is shared by the start path and both callbacks, so only one prompt runs at a time
 * and each call is settled once.
 */
package com.norrero.app;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "AdminApproval")
public class AdminApprovalPlugin extends Plugin {
    /**
     * Keystore alias for the one signing key that every sign call shares; once this entry is
     * deleted, the next call generates a fresh key pair with a different public key.
     */
    private static final String ALIAS = "startrace_admin_approval_v1";
    private static final int STRONG = BiometricManager.Authenticators.BIOMETRIC_STRONG;
    /**
     * True while a biometric prompt is outstanding. signInForeground sets it with compareAndSet,
     * and whichever callback or failure path finishes first clears it. A second sign call is
     * therefore rejected instead of opening another prompt, and a late callback cannot settle the
     * call twice.
     */
    private final AtomicBoolean prompting = new AtomicBoolean(false);

    @PluginMethod
    public void available(PluginCall call) {
        JSObject data = new JSObject();
        data.put("available", supportsStrongBiometrics());
        call.resolve(data);
    }

    @PluginMethod
    public void sign(PluginCall call) {
        // A missing challenge becomes the empty string, which fails the pattern below and is
        // rejected.
        String challenge = call.getString("challenge", "");
        // matches needs the whole string to fit: the fixed prefix, the word gift or operation,
        // then two colon-separated groups of exactly 36 characters drawn from lowercase hex digits
        // and hyphens. A lowercase UUID fits one group; uppercase hex or any extra text before or
        // after is rejected.
        if (!challenge.matches("startrace-admin-(gift|operation)-v1:[0-9a-f-]{36}:[0-9a-f-]{36}")) {
            call.reject("验证请求已失效");
            return;
        }
        if (getActivity() == null) {
            call.reject("当前设备无法验证指纹");
            return;
        }

        FragmentActivity fragmentActivity = getActivity();
        // BiometricPrompt and the lifecycle checks must run on the main thread, so the rest of the
        // work is posted there with the activity captured in a local.
        fragmentActivity.runOnUiThread(() -> signInForeground(fragmentActivity, challenge, call));
    }

    private void signInForeground(FragmentActivity activity, String challenge, PluginCall call) {
        // The prompt needs a resumed activity whose fragment state has not been saved. Biometric
        // support is checked again here because it can change between an available call and a sign
        // call.
        if (!activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                || activity.getSupportFragmentManager().isStateSaved()
                || !supportsStrongBiometrics()) {
            call.reject("请在前台使用已录入的指纹，或用账号密码确认");
            return;
        }
        // Claims the single prompt slot; from here on, every exit path must clear prompting,
        // either in a callback or in the outer catch.
        if (!prompting.compareAndSet(false, true)) {
            call.reject("指纹验证正在进行");
            return;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded before use, and it takes no stream or password.
            keyStore.load(null);
            if (!keyStore.containsAlias(ALIAS)) {
                // The key is created lazily on the first sign call and reused afterwards.
                createSigningKey();
            }

            Signature signature = Signature.getInstance("SHA256withECDSA");
            PrivateKey privateKey;
            try {
                privateKey = (PrivateKey) keyStore.getKey(ALIAS, null);
                signature.initSign(privateKey);
            } catch (KeyPermanentlyInvalidatedException invalidated) {
                keyStore.deleteEntry(ALIAS);
                throw invalidated;
            }

            // The public key is read before the prompt so it can be returned along with the
            // signature; getEncoded yields the X.509 form, sent as single-line Base64.
            PublicKey publicKey = keyStore.getCertificate(ALIAS).getPublicKey();
            String publicKeyText = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);

            BiometricPrompt prompt = new BiometricPrompt(
                    activity,
                    ContextCompat.getMainExecutor(getContext()),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                            // If prompting was already cleared, this call has been settled and the
                            // result is ignored; otherwise the flag is released before signing.
                            if (!prompting.compareAndSet(true, false)) return;
                            try {
                                BiometricPrompt.CryptoObject crypto = result.getCryptoObject();
                                Signature authorizedSignature = crypto == null
                                        ? null
                                        : crypto.getSignature();
                                if (authorizedSignature == null) {
                                    throw new IllegalStateException("Missing signature authorization");
                                }
                                // This is the Signature passed in as the CryptoObject, now
                                // unlocked by the successful authentication; the bytes signed are
                                // the UTF-8 challenge exactly as it was checked.
                                authorizedSignature.update(challenge.getBytes(StandardCharsets.UTF_8));
                                JSObject data = new JSObject();
                                data.put("signature", Base64.encodeToString(
                                        authorizedSignature.sign(), Base64.NO_WRAP));
                                data.put("publicKey", publicKeyText);
                                call.resolve(data);
                            } catch (Exception failure) {
                                // Any signing failure, including a missing CryptoObject, is
                                // reported with a fallback message; prompting is already false
                                // here.
                                call.reject("指纹签名失败，请用账号密码确认");
                            }
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                            // Cancellation, the negative button and other prompt errors all arrive
                            // here, and the platform's error text becomes the rejection message.
                            if (prompting.compareAndSet(true, false)) {
                                call.reject(errString.toString());
                            }
                        }
                    });

            // Only strong biometrics are allowed, not device credentials, which is why the builder
            // needs a negative button text.
            prompt.authenticate(
                    new BiometricPrompt.PromptInfo.Builder()
                            .setTitle("验证身份以确认管理操作")
                            .setAllowedAuthenticators(STRONG)
                            .setNegativeButtonText("取消")
                            .build(),
                    new BiometricPrompt.CryptoObject(signature));
        } catch (Exception failure) {
            // Reached when key creation, key loading, signing setup or prompt creation throws
            // before any callback; the flag is released so a later call can prompt again.
            prompting.set(false);
            call.reject("指纹暂不可用，请用账号密码确认");
        }
    }

    private boolean supportsStrongBiometrics() {
        // True only when canAuthenticate reports BIOMETRIC_SUCCESS for strong biometrics; missing
        // hardware or no enrolled biometrics both read as false.
        return BiometricManager.from(getContext())
                .canAuthenticate(STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private void createSigningKey() throws Exception {
        // Generates a P-256 key pair for SHA-256 ECDSA signing only. It requires user
        // authentication for every use and is invalidated when biometric enrollment changes.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true);

        // On Android 11 and later, a timeout of 0 with AUTH_BIOMETRIC_STRONG requires a strong
        // biometric for each single operation; older versions express the same per-use rule with a
        // validity duration of -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setUserAuthenticationParameters(
                    0,
                    KeyProperties.AUTH_BIOMETRIC_STRONG);
        } else {
            builder.setUserAuthenticationValidityDurationSeconds(-1);
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore");
        generator.initialize(builder.build());
        generator.generateKeyPair();
    }
}
