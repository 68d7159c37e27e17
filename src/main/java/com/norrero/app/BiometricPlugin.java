/*
 * Exposes Android Keystore operations gated by strong biometrics to a Capacitor web layer. It
 * checks availability and signs a fresh challenge with an EC key after a BiometricPrompt. It also
 * wraps and unwraps a caller-supplied secret with an RSA-OAEP key pair. Both key pairs are created
 * with a 30-second post-authentication window, so unwrap first decrypts silently and shows a
 * prompt only when the Keystore reports that the user is not authenticated. Current aliases, the
 * detected OAEP scheme, the last challenge and the key spec version share one SharedPreferences
 * file. Every entry point except isAvailable runs ensureKeySpecVersion first, and each call is
 * settled once through a CallResponder.
 */
package com.norrero.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

/**
 * 生物识别原生插件
 *
 * - EC 密钥：authenticate 时签名 challenge。
 * - 包裹密钥（RSA）：包裹/解包设备隐私主密钥；30s 认证窗口内解包不弹指纹。
 * - 密钥别名可轮换，失效时自动换新别名。
 */
@CapacitorPlugin(name = "Biometric")
public class BiometricPlugin extends Plugin {

    private static final String TAG = "BiometricPlugin";

    /** 旧版固定别名：升级时迁移 */
    private static final String LEGACY_EC_ALIAS = "startrace_vault_biometric";
    /**
     * resolveCurrentAlias adopts this fixed wrap alias only when no current wrap alias is stored
     * and the Keystore holds an entry under this name.
     */
    private static final String LEGACY_WRAP_ALIAS = "startrace_vault_wrap";
  /**
   * New aliases are a prefix plus a random UUID, and keyIdFromAlias strips the prefix again, so
   * the keyId reported to JS is the UUID part. The fixed aliases above lack the trailing
   * underscore, so they never match these prefixes.
   */
  private static final String EC_ALIAS_PREFIX = "startrace_vault_biometric_";
  private static final String WRAP_ALIAS_PREFIX = "startrace_vault_wrap_";
    /** 密钥规格版本：v2=30s 认证有效期 */
    private static final String KEY_SPEC_VERSION = "2";
    /** 密钥认证有效期（秒） */
    private static final int KEY_AUTH_TIMEOUT_SECONDS = 30;
    /**
     * Every persisted value of this plugin lives in this one private preferences file. Clearing it
     * makes the next call look like a first run, which triggers the spec migration.
     */
    private static final String PREFS_NAME = "vault_biometric";
    private static final String PREF_CHALLENGE = "last_challenge";
    private static final String PREF_CURRENT_EC_ALIAS = "current_ec_alias";
    private static final String PREF_CURRENT_WRAP_ALIAS = "current_wrap_alias";
    /**
     * Caches the scheme found by probeWrapSchemeWithThrowawayKey. ensureKeySpecVersion removes it,
     * so the scheme is probed again after a migration.
     */
    private static final String PREF_WRAP_OAEP_SCHEME = "wrap_oaep_scheme";
    /**
     * Compared with KEY_SPEC_VERSION by ensureKeySpecVersion. Any other stored value, including
     * none, regenerates both key pairs.
     */
    private static final String PREF_KEY_SPEC_VERSION = "key_spec_version";
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";

    /**
     * transformationForScheme picks between these two named transformations. They are used for
     * every decryption, and for encryption only when the generic OAEPPadding transformation cannot
     * be initialised.
     */
    private static final String RSA_OAEP_SHA256_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String RSA_OAEP_SHA1_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    /** 包裹加密优先使用的 transformation；不可用时回退到按 scheme 选择的 transformation */
  private static final String RSA_OAEP_PADDING_TRANSFORMATION = "RSA/ECB/OAEPPadding";
    /** OAEP 参数：摘要 SHA-256 或 SHA-1，MGF1 均使用 SHA-1 */
    private static final OAEPParameterSpec OAEP_SHA256_MGF1_SHA1 = new OAEPParameterSpec(
      "SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
    private static final OAEPParameterSpec OAEP_SHA1_MGF1_SHA1 = new OAEPParameterSpec(
      "SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
    /**
     * Scheme strings are persisted in prefs and returned to JS from the wrap methods.
     * isKnownScheme accepts only these two, so any other stored value causes a fresh probe.
     */
    private static final String SCHEME_SHA256_MGF1_SHA1 = "SHA256_MGF1_SHA1";
    private static final String SCHEME_SHA1_MGF1_SHA1 = "SHA1_MGF1_SHA1";
    /**
     * The probe tries candidates in this order, so SHA1_MGF1_SHA1 is chosen only when Cipher
     * initialisation with the SHA-256 scheme throws.
     */
    private static final String[] WRAP_OAEP_SCHEME_CANDIDATES = {
            SCHEME_SHA256_MGF1_SHA1,
            SCHEME_SHA1_MGF1_SHA1
    };

    /**
     * These strings are passed as the code argument of PluginCall.reject, so the web side sees
     * them as the rejection code.
     */
    private static final String CODE_BIOMETRIC_CANCELED = "BIOMETRIC_CANCELED";
    private static final String CODE_BIOMETRIC_UNAVAILABLE = "BIOMETRIC_UNAVAILABLE";
    /** App 不在前台时无法弹生物识别（androidx BiometricPrompt 会静默 return）*/
    private static final String CODE_BIOMETRIC_NOT_IN_FOREGROUND = "BIOMETRIC_NOT_IN_FOREGROUND";
    /** 生物识别认证失败或未通过（非取消、非未支持）—— 与 Keystore 密钥级失败（WRAP_KEY_INVALID）区分 */
    private static final String CODE_BIOMETRIC_FAILED = "BIOMETRIC_FAILED";
    /**
     * Used when signing fails after a successful prompt, or when the EC key shows a key-level
     * failure while the prompt is being set up.
     */
    private static final String CODE_BIOMETRIC_SIGN_FAILED = "BIOMETRIC_SIGN_FAILED";
    /** 缺少包裹密文，或当前包裹密钥别名不存在 */
    private static final String CODE_WRAP_KEY_MISSING = "WRAP_KEY_MISSING";
    /** 包裹密文 base64 非法，或 doFinal/OAEP 解密失败 */
    private static final String CODE_WRAP_KEY_DECRYPT_FAILED = "WRAP_KEY_DECRYPT_FAILED";
    /** Keystore 设备包裹密钥不可用（无法读取、无法探测 OAEP scheme、密钥级失败等） */
    private static final String CODE_WRAP_KEY_INVALID = "WRAP_KEY_INVALID";
    /**
     * Used for every failure of getPublicKey, wrapVaultKey, getWrapPublicKey and resetWrapKey,
     * including bad input to wrapVaultKey.
     */
    private static final String CODE_KEYSTORE_ERROR = "KEYSTORE_ERROR";

    /**
     * Resolves {available, status}, where status is the raw canAuthenticate result for
     * BIOMETRIC_STRONG. It rejects only when there is no Activity, and then without an error code.
     */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity not available");
            return;
        }
        activity.runOnUiThread(
                () -> {
                    BiometricManager manager = BiometricManager.from(getContext());
                    int status = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
                    JSObject result = new JSObject();
                    result.put("available", status == BiometricManager.BIOMETRIC_SUCCESS);
                    result.put("status", status);
                    call.resolve(result);
                }
        );
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        // Created before any check so that early returns, prompt callbacks and the outer catch all
        // share one once-only completion flag.
        final CallResponder responder = new CallResponder(call);
        final Activity activity = getActivity();
        if (activity == null) {
            responder.reject("当前 Activity 不支持生物识别", CODE_BIOMETRIC_UNAVAILABLE);
            return;
        }

        activity.runOnUiThread(
                () -> {
                    // BiometricPrompt 不在前台时会静默 return、不回调，这里快速拒绝。
                    if (!canShowBiometricPrompt(activity)) {
                        Log.w(TAG, "authenticate: 宿主不在前台，跳过弹指纹（androidx 会静默 return、不回调）");
                        responder.reject(
                                "App 不在前台，暂时无法验证指纹，请回到 App 后重试",
                                CODE_BIOMETRIC_NOT_IN_FOREGROUND);
                        return;
                    }
                    try {
                        // Runs before the EC key is loaded so that keys regenerated by the
                        // migration are the ones used for this prompt.
                        ensureKeySpecVersion();
                        BiometricManager manager = BiometricManager.from(getContext());
                        int status = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
                        if (status != BiometricManager.BIOMETRIC_SUCCESS) {
                            responder.reject(
                                    "设备未支持或未录入生物识别（status=" + status + "）",
                                    CODE_BIOMETRIC_UNAVAILABLE);
                            return;
                        }

                        // A fresh UUID per call is stored under PREF_CHALLENGE and also returned
                        // beside the token, so the caller can match them.
                        String challenge = UUID.randomUUID().toString();
                        prefs().edit().putString(PREF_CHALLENGE, challenge).apply();

                        AliasKeyPair ecKeyPair = getOrCreateEcKey();
                        // Only the Signature object is created here. initSign happens in the
                        // success callback, because the key is usable only inside the
                        // authentication window that the prompt opens.
                        Signature signature = Signature.getInstance("SHA256withECDSA");

                        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                                .setTitle("验证身份进入隐私空间")
                                .setSubtitle("使用指纹或面容验证后，方可查看隐私内容")
                                .setNegativeButtonText("取消")
                                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                                .build();

                        // No CryptoObject is passed: success only opens the 30-second window for
                        // the key. A host that is not a FragmentActivity throws ClassCastException
                        // here, which lands in the outer catch.
                        BiometricPrompt prompt = new BiometricPrompt(
                                (FragmentActivity) activity,
                                ContextCompat.getMainExecutor(getContext()), new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                super.onAuthenticationError(errorCode, errString);
                                // After the call has been settled, any further error callback is
                                // logged and dropped instead of rejecting a second time.
                                if (responder.isCompleted()) {
                                    Log.w(TAG, "认证回调已结束，忽略 error 回调: " + errorCode);
                                    return;
                                }
                                String msg = errString != null ? errString.toString() : "认证失败";
                                msg += "（错误码 " + errorCode + "）";
                                // Cancel-type codes map to BIOMETRIC_CANCELED and every other code
                                // maps to BIOMETRIC_FAILED. An errString "X" with code N is sent
                                // as "X（错误码 N）".
                                if (isCancelErrorCode(errorCode)) {
                                    responder.reject(msg, CODE_BIOMETRIC_CANCELED);
                                } else {
                                    // 非取消的错误归为 BIOMETRIC_FAILED
                                    responder.reject(msg, CODE_BIOMETRIC_FAILED);
                                }
                            }

                            @Override
                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                super.onAuthenticationSucceeded(result);
                                if (responder.isCompleted()) {
                                    Log.w(TAG, "认证成功后重复回调，忽略");
                                    return;
                                }
                                try {
                                    signature.initSign(ecKeyPair.keyPair.getPrivate());
                                    String payload = buildPayloadB64(challenge);
                                    // The signature covers the UTF-8 bytes of the base64 payload
                                    // string itself, not the decoded JSON. A verifier must
                                    // therefore check against the text before the dot.
                                    signature.update(payload.getBytes(StandardCharsets.UTF_8));
                                    byte[] signed = signature.sign();
                                    // Token is "<payloadB64>.<signatureB64>". Both parts use the
                                    // URL-safe alphabet without line breaks, and NO_PADDING is not
                                    // set, so '=' padding is kept.
                                    String token = payload + "." + Base64.encodeToString(signed, Base64.URL_SAFE | Base64.NO_WRAP);
                                    JSObject resObj = new JSObject();
                                    resObj.put("token", token);
                                    resObj.put("challenge", challenge);
                                    Log.i(
                                            TAG,
                                            "authenticate 成功: keyId=" + keyIdFromAlias(ecKeyPair.alias)
                                                    + "（" + KEY_AUTH_TIMEOUT_SECONDS + "s 认证窗口已开启）");
                                    responder.resolve(resObj);
                                } catch (UserNotAuthenticatedException authEx) {
                                    Log.e(TAG, "认证成功但 EC 私钥仍未被授权", authEx);
                                    responder.reject(
                                            "指纹认证未授权设备签名密钥: " + describe(authEx),
                                            CODE_BIOMETRIC_SIGN_FAILED);
                                } catch (Exception ex) {
                                    // Rotation replaces the EC key and deletes the old alias. The
                                    // next authenticate uses a new key, and getPublicKey then
                                    // returns a different public key.
                                    if (isKeystoreKeyFailure(ex)) {
                                        Log.e(TAG, "签名遇到 Keystore 密钥级失败，自动换新 EC 别名", ex);
                                        rotateEcKeyAlias();
                                    } else {
                                        Log.e(TAG, "sign failed", ex);
                                    }
                                    responder.reject("签名失败: " + describe(ex), CODE_BIOMETRIC_SIGN_FAILED);
                                }
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                // A single non-match keeps the prompt open and leaves the call
                                // pending. Only success or an error callback settles it.
                                super.onAuthenticationFailed();
                                // 单次指纹未匹配，不结束调用
                                Log.w(TAG, "authenticate: 本次指纹未匹配，等待用户重试");
                            }
                        });
                        prompt.authenticate(promptInfo);
                    } catch (Exception e) {
                        // Covers setup failures such as key loading, migration or prompt
                        // construction. A Keystore key-level failure rotates the EC alias;
                        // anything else is reported as BIOMETRIC_FAILED.
                        if (!responder.isCompleted() && isKeystoreKeyFailure(e)) {
                            Log.e(TAG, "authenticate 遇到 Keystore 密钥级失败，自动换新 EC 别名", e);
                            rotateEcKeyAlias();
                            responder.reject("指纹签名密钥已失效: " + describe(e), CODE_BIOMETRIC_SIGN_FAILED);
                        } else {
                            Log.e(TAG, "authenticate error", e);
                            responder.reject("无法启动生物识别: " + describe(e), CODE_BIOMETRIC_FAILED);
                        }
                    }
                }
        );
    }

    /**
     * No prompt is needed because a Keystore public key is readable without authentication. An EC
     * key is created when none can be loaded, so the first call can generate one.
     */
    @PluginMethod
    public void getPublicKey(PluginCall call) {
        final CallResponder responder = new CallResponder(call);
        Activity activity = getActivity();
        if (activity == null) {
            responder.reject("Activity not available", CODE_BIOMETRIC_UNAVAILABLE);
            return;
        }

        activity.runOnUiThread(
                () -> {
                    try {
                        ensureKeySpecVersion();
                        AliasKeyPair ecKeyPair = getOrCreateEcKey();
                        PublicKey publicKey = ecKeyPair.keyPair.getPublic();
                        // getEncoded on the EC public key yields its X.509 SubjectPublicKeyInfo
                        // bytes. NO_WRAP keeps standard base64 with padding on one line.
                        String publicKeyB64 = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
                        JSObject result = new JSObject();
                        result.put("publicKey", publicKeyB64);
                        responder.resolve(result);
                    } catch (Exception e) {
                        Log.e(TAG, "getPublicKey failed", e);
                        responder.reject("获取公钥失败: " + describe(e), CODE_KEYSTORE_ERROR);
                    }
                }
        );
    }

    /**
     * Runs on the calling thread without runOnUiThread, because encryption uses only the public
     * key and never shows a prompt. Unlike getWrapPublicKey it never creates a wrap key: a missing
     * key is rejected.
     */
    @PluginMethod
    public void wrapVaultKey(PluginCall call) {
        final CallResponder responder = new CallResponder(call);
        String plaintextB64 = call.getString("plaintextB64");
        if (plaintextB64 == null || plaintextB64.isEmpty()) {
            responder.reject("缺少待包裹的明文", CODE_KEYSTORE_ERROR);
            return;
        }
        byte[] plaintext;
        try {
            // Base64.DEFAULT accepts standard base64. Malformed input throws
            // IllegalArgumentException, which is rejected here as KEYSTORE_ERROR.
            plaintext = Base64.decode(plaintextB64, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "wrapVaultKey: 明文 base64 解码失败", e);
            responder.reject("待包裹明文格式非法: " + describe(e), CODE_KEYSTORE_ERROR);
            return;
        }
        // Covers input that is non-empty text but decodes to zero bytes.
        if (plaintext == null || plaintext.length == 0) {
            responder.reject("缺少待包裹的明文", CODE_KEYSTORE_ERROR);
            return;
        }

        try {
            // 公钥加密无需弹指纹
            ensureKeySpecVersion();
            KeyStore keyStore = loadKeyStore();
            String wrapAlias = resolveCurrentAlias(keyStore, PREF_CURRENT_WRAP_ALIAS, LEGACY_WRAP_ALIAS);
            // containsAlias can throw KeyStoreException, which reaches the outer catch instead of
            // this branch.
            if (wrapAlias == null || !keyStore.containsAlias(wrapAlias)) {
                Log.e(TAG, "wrapVaultKey: 当前包裹密钥别名不存在: " + wrapAlias);
                responder.reject("设备包裹密钥不存在，请先重新开启指纹解锁（keyId=无）", CODE_KEYSTORE_ERROR);
                return;
            }
            KeyPair wrapKeyPair = loadKeyPairOrNull(keyStore, wrapAlias);
            if (wrapKeyPair == null) {
                Log.e(TAG, "wrapVaultKey: 包裹密钥无法读取私钥与证书: " + wrapAlias);
                responder.reject("设备包裹密钥无法读取（keyId=" + keyIdFromAlias(wrapAlias) + "）", CODE_KEYSTORE_ERROR);
                return;
            }

            // The scheme comes from the same cached preference that unwrapVaultKey reads, so
            // encryption and decryption agree on digest and MGF1. It is also returned to the
            // caller.
            String scheme = ensureWrapSchemeKnown();
            if (scheme == null) {
                Log.e(TAG, "wrapVaultKey: 无法探测 OAEP scheme（keyId=" + keyIdFromAlias(wrapAlias) + "）");
                responder.reject("设备包裹密钥不可用: 无法探测本机 OAEP scheme", CODE_KEYSTORE_ERROR);
                return;
            }

            // For a 2048-bit key from generateWrapKey, OAEP limits the plaintext to 256 − 2·hLen −
            // 2 bytes: 256 − 64 − 2 = 190 for SHA-256 and 256 − 40 − 2 = 214 for SHA-1. Longer
            // input makes doFinal throw, which ends as KEYSTORE_ERROR.
            Cipher cipher = createWrapEncryptCipher(wrapKeyPair.getPublic(), scheme);
            byte[] wrapped = cipher.doFinal(plaintext);
            String wrappedB64 = Base64.encodeToString(wrapped, Base64.NO_WRAP);
            String keyId = keyIdFromAlias(wrapAlias);

            Log.i(
                    TAG,
                    "wrapVaultKey: keyId=" + keyId + ", scheme=" + scheme
                            + ", plaintextLen=" + plaintext.length + ", wrappedLen=" + wrapped.length);

            JSObject result = new JSObject();
            result.put("wrappedB64", wrappedB64);
            result.put("keyId", keyId);
            result.put("scheme", scheme);
            responder.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "wrapVaultKey failed", e);
            responder.reject("包裹主密钥失败: " + describe(e), CODE_KEYSTORE_ERROR);
        }
    }

    /**
     * Creates a wrap key if none can be loaded. Unlike wrapVaultKey and resetWrapKey, it still
     * resolves when no scheme can be probed, reporting usable=false and scheme "".
     */
    @PluginMethod
    public void getWrapPublicKey(PluginCall call) {
        final CallResponder responder = new CallResponder(call);
        Activity activity = getActivity();
        if (activity == null) {
            responder.reject("Activity not available", CODE_BIOMETRIC_UNAVAILABLE);
            return;
        }

        activity.runOnUiThread(
                () -> {
                    try {
                        ensureKeySpecVersion();
                        KeyStore keyStore = loadKeyStore();
                        // getOrCreateWrapKey regenerates when the current alias is missing or
                        // unreadable. The old alias is then deleted, so blobs wrapped under it can
                        // no longer be unwrapped.
                        AliasKeyPair wrapKeyPair = getOrCreateWrapKey(keyStore);
                        String scheme = ensureWrapSchemeKnown();
                        boolean usable = scheme != null;
                        String schemeOut = scheme != null ? scheme : "";
                        String publicKeyB64 = Base64.encodeToString(
                                wrapKeyPair.keyPair.getPublic().getEncoded(),
                                Base64.NO_WRAP);
                        String keyId = keyIdFromAlias(wrapKeyPair.alias);

                        if (usable) {
                            Log.i(TAG, "getWrapPublicKey: keyId=" + keyId + ", usable=true, scheme=" + scheme);
                        } else {
                            Log.e(
                                    TAG,
                                    "getWrapPublicKey: keyId=" + keyId
                                            + ", usable=false, 临时密钥探测 OAEP scheme 全部失败");
                        }

                        JSObject result = new JSObject();
                        result.put("publicKey", publicKeyB64);
                        result.put("keyId", keyId);
                        result.put("usable", usable);
                        result.put("scheme", schemeOut);
                        responder.resolve(result);
                    } catch (Exception e) {
                        Log.e(TAG, "getWrapPublicKey failed", e);
                        responder.reject("获取设备包裹公钥失败: " + describe(e), CODE_KEYSTORE_ERROR);
                    }
                }
        );
    }

    /**
     * Generates a new wrap key pair on every call, whether or not the current one works. It
     * resolves with the same fields as getWrapPublicKey, with usable fixed to true.
     */
    @PluginMethod
    public void resetWrapKey(PluginCall call) {
        final CallResponder responder = new CallResponder(call);
        Activity activity = getActivity();
        if (activity == null) {
            responder.reject("Activity not available", CODE_BIOMETRIC_UNAVAILABLE);
            return;
        }

        activity.runOnUiThread(
                () -> {
                    try {
                        ensureKeySpecVersion();
                        KeyStore keyStore = loadKeyStore();
                        String oldWrapAlias = resolveCurrentAlias(
                                keyStore,
                                PREF_CURRENT_WRAP_ALIAS,
                                LEGACY_WRAP_ALIAS);
                        // generateWrapKey stores the new alias before deleting the old entry. The
                        // old key is gone after this line, so anything wrapped with it cannot be
                        // unwrapped. If the scheme probe below fails, the new key still stays
                        // current.
                        AliasKeyPair wrapKeyPair = generateWrapKey(keyStore, oldWrapAlias);
                        String scheme = ensureWrapSchemeKnown();
                        if (scheme == null) {
                            Log.e(
                                    TAG,
                                    "resetWrapKey: 新包裹密钥已生成，但无法探测 OAEP scheme");
                            responder.reject(
                                    "重新生成设备包裹密钥失败: 无法探测本机 OAEP scheme",
                                    CODE_KEYSTORE_ERROR);
                            return;
                        }
                        PublicKey publicKey = wrapKeyPair.keyPair.getPublic();
                        String publicKeyB64 = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
                        String keyId = keyIdFromAlias(wrapKeyPair.alias);
                        JSObject result = new JSObject();
                        result.put("publicKey", publicKeyB64);
                        result.put("keyId", keyId);
                        result.put("usable", true);
                        result.put("scheme", scheme);
                        Log.i(
                                TAG,
                                "resetWrapKey: 已切换到新包裹密钥别名 " + wrapKeyPair.alias
                                        + ", scheme=" + scheme);
                        responder.resolve(result);
                    } catch (Exception e) {
                        Log.e(TAG, "resetWrapKey failed", e);
                        responder.reject("重新生成设备包裹密钥失败: " + describe(e), CODE_KEYSTORE_ERROR);
                    }
                }
        );
    }

    /**
     * Input is checked on the calling thread; the Keystore work runs on the UI thread. The
     * result's prompted flag is false for the silent path and true when a prompt was needed.
     */
    @PluginMethod
    public void unwrapVaultKey(PluginCall call) {
        final CallResponder responder = new CallResponder(call);
        // The parameter name is ciphertextB64. A missing or empty value, or one that decodes to
        // zero bytes, is WRAP_KEY_MISSING, while text that fails to decode is
        // WRAP_KEY_DECRYPT_FAILED.
        String wrappedB64 = call.getString("ciphertextB64");
        if (wrappedB64 == null || wrappedB64.isEmpty()) {
            responder.reject("缺少设备包裹密钥", CODE_WRAP_KEY_MISSING);
            return;
        }
        byte[] ciphertext;
        try {
            ciphertext = Base64.decode(wrappedB64, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "设备包裹密文 base64 解码失败", e);
            responder.reject("设备包裹密钥格式非法: " + describe(e), CODE_WRAP_KEY_DECRYPT_FAILED);
            return;
        }
        if (ciphertext == null || ciphertext.length == 0) {
            responder.reject("缺少设备包裹密钥", CODE_WRAP_KEY_MISSING);
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            responder.reject("当前 Activity 不支持生物识别", CODE_BIOMETRIC_UNAVAILABLE);
            return;
        }

        activity.runOnUiThread(
                () -> {
                    try {
                        ensureKeySpecVersion();
                        KeyStore keyStore = loadKeyStore();
                        // Declared outside the try so the catch below can still log whichever
                        // alias was resolved before the failure.
                        String wrapAlias = null;
                        final KeyPair wrapKeyPair;
                        try {
                            wrapAlias = resolveCurrentAlias(
                                    keyStore,
                                    PREF_CURRENT_WRAP_ALIAS,
                                    LEGACY_WRAP_ALIAS);
                            // An alias that is absent from prefs or the Keystore is
                            // WRAP_KEY_MISSING. An alias that exists but cannot be read as a key
                            // pair is WRAP_KEY_INVALID further down.
                            if (wrapAlias == null || !keyStore.containsAlias(wrapAlias)) {
                                Log.w(TAG, "当前包裹密钥别名不存在: " + wrapAlias);
                                responder.reject(
                                        "设备包裹密钥不存在，请重新开启指纹解锁",
                                        CODE_WRAP_KEY_MISSING);
                                return;
                            }
                            wrapKeyPair = loadKeyPairOrNull(keyStore, wrapAlias);
                        } catch (Exception e) {
                            Log.e(TAG, "读取当前包裹密钥失败: " + aliasForLog(wrapAlias), e);
                            responder.reject(
                                    "读取设备包裹密钥失败: " + describe(e),
                                    CODE_WRAP_KEY_INVALID);
                            return;
                        }
                        // 读不出密钥对时返回 WRAP_KEY_INVALID
                        if (wrapKeyPair == null) {
                            Log.e(TAG, "当前包裹密钥别名无法读取私钥与证书: " + wrapAlias);
                            responder.reject(
                                    "设备包裹密钥无法读取（keyId=" + keyIdFromAlias(wrapAlias) + "）",
                                    CODE_WRAP_KEY_INVALID);
                            return;
                        }

                        final String keyId = keyIdFromAlias(wrapAlias);
                        // Without a known scheme the ciphertext cannot be decrypted with matching
                        // OAEP parameters, so the call is rejected as WRAP_KEY_INVALID.
                        final String scheme = ensureWrapSchemeKnown();
                        if (scheme == null) {
                            Log.e(TAG, "unwrapVaultKey: 无法探测 OAEP scheme（keyId=" + keyId + "）");
                            responder.reject(
                                    "设备包裹密钥已失效: 无法探测本机 OAEP scheme",
                                    CODE_WRAP_KEY_INVALID);
                            return;
                        }

                        // 先静默解包，捕获异常以区分失败原因。
                        byte[] masterKey = null;
                        // masterKey stays null only when decryptWithWrapKey threw. The exception
                        // is kept so it can be classified afterwards.
                        Exception decryptError = null;
                        try {
                            masterKey = decryptWithWrapKey(wrapKeyPair, scheme, ciphertext);
                        } catch (Exception e) {
                            decryptError = e;
                        }
                        if (masterKey != null) {
                            Log.i(TAG, "unwrapVaultKey 静默解密成功（无需指纹）: keyId=" + keyId + ", scheme=" + scheme);
                            resolveUnwrap(responder, masterKey, keyId, false);
                            return;
                        }

                        // 静默解密失败：仅在 30s 认证窗口过期时补弹指纹，其余交给 rejectDecryptFailure
                        if (!isUserNotAuthenticated(decryptError)) {
                            // A failure other than an expired window is classified without
                            // prompting. Bad padding, for example, becomes
                            // WRAP_KEY_DECRYPT_FAILED.
                            rejectDecryptFailure(responder, decryptError, keyId, scheme);
                            return;
                        }

                        Log.i(TAG, "unwrapVaultKey: 30s 认证窗口已过期，回退补一次指纹（keyId=" + keyId + ", scheme=" + scheme + "）");

                        // 补弹指纹前确认 App 在前台，否则 reject BIOMETRIC_NOT_IN_FOREGROUND。
                        if (!canShowBiometricPrompt(activity)) {
                            Log.w(TAG, "unwrapVaultKey: 宿主不在前台，跳过补弹指纹（避免静默无回调）");
                            responder.reject(
                                    "App 不在前台，暂时无法验证指纹，请回到 App 后重试",
                                    CODE_BIOMETRIC_NOT_IN_FOREGROUND);
                            return;
                        }
                        // Checked after the silent attempt, so a device without enrolled strong
                        // biometrics can still unwrap silently while a window from an earlier
                        // authentication is open.
                        BiometricManager manager = BiometricManager.from(getContext());
                        int status = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
                        if (status != BiometricManager.BIOMETRIC_SUCCESS) {
                            responder.reject(
                                    "设备未支持或未录入生物识别（status=" + status + "）",
                                    CODE_BIOMETRIC_UNAVAILABLE);
                            return;
                        }

                        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                                .setTitle("验证身份进入隐私空间")
                                .setSubtitle("使用指纹或面容验证后，解包隐私主密钥")
                                .setNegativeButtonText("取消")
                                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                                .build();

                        // No CryptoObject is passed: success only reopens the time-based window,
                        // and decryption is then repeated immediately in the callback, well inside
                        // the 30 seconds.
                        BiometricPrompt prompt = new BiometricPrompt(
                                (FragmentActivity) activity,
                                ContextCompat.getMainExecutor(getContext()), new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                super.onAuthenticationError(errorCode, errString);
                                if (responder.isCompleted()) {
                                    Log.w(TAG, "解包回调已结束，忽略 error 回调: " + errorCode);
                                    return;
                                }
                                String msg = errString != null ? errString.toString() : "认证失败";
                                msg += "（错误码 " + errorCode + "）";
                                if (isCancelErrorCode(errorCode)) {
                                    responder.reject(msg, CODE_BIOMETRIC_CANCELED);
                                } else {
                                    responder.reject(msg, CODE_BIOMETRIC_FAILED);
                                }
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                super.onAuthenticationFailed();
                                Log.w(TAG, "unwrapVaultKey: 本次指纹未匹配，等待用户重试");
                            }

                            @Override
                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                super.onAuthenticationSucceeded(result);
                                if (responder.isCompleted()) {
                                    Log.w(TAG, "解包认证成功后重复回调，忽略");
                                    return;
                                }
                                try {
                                    // Builds a new cipher rather than reusing the failed one. The
                                    // same wrapKeyPair, scheme and ciphertext captured from the
                                    // silent attempt are used.
                                    byte[] plaintext = decryptWithWrapKey(wrapKeyPair, scheme, ciphertext);
                                    Log.i(
                                            TAG,
                                            "unwrapVaultKey 认证后解密成功: keyId=" + keyId
                                                    + ", scheme=" + scheme);
                                    resolveUnwrap(responder, plaintext, keyId, true);
                                } catch (Exception ex) {
                                    // If the key still reports not-authenticated after a
                                    // successful prompt, rejectDecryptFailure maps it to
                                    // BIOMETRIC_FAILED without rotating the key.
                                    rejectDecryptFailure(responder, ex, keyId, scheme);
                                }
                            }
                        });
                        prompt.authenticate(promptInfo);
                    } catch (Exception e) {
                        // A key-level failure outside decryption, for example during migration or
                        // key loading, rotates the wrap alias. That deletes the old key, so every
                        // blob wrapped with it becomes undecryptable.
                        if (!responder.isCompleted() && isKeystoreKeyFailure(e)) {
                            Log.e(TAG, "unwrapVaultKey 遇到 Keystore 密钥级失败，自动换新包裹密钥别名", e);
                            rotateWrapKeyAlias();
                            responder.reject("设备包裹密钥已失效: " + describe(e), CODE_WRAP_KEY_INVALID);
                        } else {
                            Log.e(TAG, "unwrapVaultKey error", e);
                            responder.reject("无法启动生物识别: " + describe(e), CODE_BIOMETRIC_FAILED);
                        }
                    }
                }
        );
    }

    /**
     * Sends the unwrapped bytes as standard base64 on one line. Every success path of
     * unwrapVaultKey goes through here.
     */
    private void resolveUnwrap(
            CallResponder responder,
            byte[] plaintext,
            String keyId,
            boolean prompted
    ) {
        JSObject result = new JSObject();
        result.put("masterKeyB64", Base64.encodeToString(plaintext, Base64.NO_WRAP));
        result.put("keyId", keyId);
        result.put("prompted", prompted);
        responder.resolve(result);
    }

    /**
     * 按 scheme 选 transformation 与 OAEP 参数，初始化解密 Cipher。
     */
    private Cipher initWrapDecryptCipher(PrivateKey privateKey, String scheme) throws Exception {
        // Decryption always uses the named SHA-1 or SHA-256 transformation, never the generic
        // OAEPPadding. The explicit spec fixes MGF1 to SHA-1 whichever transformation is chosen.
        Cipher cipher = Cipher.getInstance(transformationForScheme(scheme));
        cipher.init(Cipher.DECRYPT_MODE, privateKey, oaepSpecForScheme(scheme));
        return cipher;
    }

    private byte[] decryptWithWrapKey(KeyPair wrapKeyPair, String scheme, byte[] ciphertext) throws Exception {
        Cipher cipher = initWrapDecryptCipher(wrapKeyPair.getPrivate(), scheme);
        return cipher.doFinal(ciphertext);
    }

    /**
     * 判断异常是否属于 Keystore/供应商密钥级失败。
     *
     * <p>沿 cause 链最多 10 层检查：
     * <ul>
     *   <li>{@link KeyPermanentlyInvalidatedException}
     *   <li>{@link KeyStoreException} / {@link ProviderException}
     *   <li>{@link UnrecoverableKeyException}
     *   <li>{@link InvalidKeyException}
     * </ul>
     * 或异常消息中含常见的密钥失效片段；都不命中才返回 false。
     */
    private static boolean isKeystoreKeyFailure(Throwable e) {
        // UserNotAuthenticatedException and KeyPermanentlyInvalidatedException are subclasses of
        // InvalidKeyException, so both return true here. Callers that must not rotate on an
        // expired window test isUserNotAuthenticated first. The depth limit also ends the loop on
        // cyclic cause chains.
        int depth = 0;
        while (e != null && depth < 10) {
            if (e instanceof KeyPermanentlyInvalidatedException
                    || e instanceof KeyStoreException
                    || e instanceof ProviderException
                    || e instanceof UnrecoverableKeyException
                    || e instanceof InvalidKeyException) {
                return true;
            }
            // 兜底：按供应商异常消息判断
            String msg = e.getMessage();
            if (msg != null) {
                // Locale.ROOT keeps the lowercasing independent of the device language. A message
                // such as "Keystore operation failed" matches even when its exception type is not
                // one of the listed classes.
                String lower = msg.toLowerCase(Locale.ROOT);
                if (lower.contains("keystore operation failed")
                        || lower.contains("permanently invalidated")
                        || lower.contains("key_corrupted")
                        || lower.contains("key corrupted")
                        || lower.contains("invalid key")) {
                    return true;
                }
            }
            e = e.getCause();
            depth++;
        }
        return false;
    }

    /**
     * 沿 cause 链最多 10 层查找 UserNotAuthenticatedException（30s 认证窗口已过期）。
     */
    private static boolean isUserNotAuthenticated(Throwable e) {
        // Walks the same cause chain as isKeystoreKeyFailure but matches only this type. No
        // message text is used.
        int depth = 0;
        while (e != null && depth < 10) {
            if (e instanceof UserNotAuthenticatedException) return true;
            e = e.getCause();
            depth++;
        }
        return false;
    }

    /**
     * The generic OAEPPadding transformation is tried first with an explicit spec, so the digest
     * and MGF1-SHA1 come from the scheme and match what the decrypting cipher uses. If both
     * attempts fail, the fallback's exception is thrown with the first attached as suppressed.
     */
    private Cipher createWrapEncryptCipher(PublicKey publicKey, String scheme) throws Exception {
        OAEPParameterSpec spec = oaepSpecForScheme(scheme);
        try {
            Cipher cipher = Cipher.getInstance(RSA_OAEP_PADDING_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey, spec);
            Log.i(TAG, "wrapVaultKey 使用 transformation=" + RSA_OAEP_PADDING_TRANSFORMATION + ", scheme=" + scheme);
            return cipher;
        } catch (Exception e) {
            Log.w(TAG, "RSA/ECB/OAEPPadding 不可用，改用兜底 transformation ["
                    + e.getClass().getName() + "] " + e.getMessage(), e);
            String fallback = transformationForScheme(scheme);
            try {
                Cipher cipher = Cipher.getInstance(fallback);
                cipher.init(Cipher.ENCRYPT_MODE, publicKey, spec);
                Log.i(TAG, "wrapVaultKey 使用兜底 transformation=" + fallback + ", scheme=" + scheme);
                return cipher;
            } catch (Exception fallbackError) {
                fallbackError.addSuppressed(e);
                throw fallbackError;
            }
        }
    }

    /**
     * A fresh instance is created and loaded on every call. AndroidKeyStore needs load(null)
     * before any lookup, and it takes no stream or password.
     */
    private KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        keyStore.load(null);
        return keyStore;
    }

    /** keyId = keyAlias 去掉公共前缀后的短 id */
    private static String keyIdFromAlias(String alias) {
        // Null gives "". WRAP_ALIAS_PREFIX + "abc" gives "abc", and a probe alias gives
        // "probe_<uuid>". An alias with neither prefix, such as the fixed ones, is returned
        // unchanged.
        if (alias == null) {
            return "";
        }
        if (alias.startsWith(WRAP_ALIAS_PREFIX)) {
            return alias.substring(WRAP_ALIAS_PREFIX.length());
        }
        if (alias.startsWith(EC_ALIAS_PREFIX)) {
            return alias.substring(EC_ALIAS_PREFIX.length());
        }
        return alias;
    }

    private static String aliasForLog(String alias) {
        return alias == null ? "(未设置)" : alias;
    }

    /**
     * 密钥需生物识别认证，认证后 30 秒内可用；新增生物识别录入后密钥失效。
     */
    private void applyBiometricAuth(KeyGenParameterSpec.Builder builder) {
        // Applied to both the EC and the RSA key. Once this is set, private-key use fails with
        // UserNotAuthenticatedException until a strong biometric has succeeded within the timeout.
        builder.setUserAuthenticationRequired(true)
                // 录入变化让密钥永久失效
                .setInvalidatedByBiometricEnrollment(true);
        // On API 30 and above, the window is opened only by a strong biometric. Below that, only
        // the duration is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setUserAuthenticationParameters(
                    KEY_AUTH_TIMEOUT_SECONDS,
                    KeyProperties.AUTH_BIOMETRIC_STRONG);
        } else {
            // 旧 API：设置认证有效期
            builder.setUserAuthenticationValidityDurationSeconds(KEY_AUTH_TIMEOUT_SECONDS);
        }
    }

    /**
     * An alias that is missing, absent from the Keystore or unreadable leads to a new key under a
     * new alias, and the old entry is deleted.
     */
    private AliasKeyPair getOrCreateEcKey() throws Exception {
        KeyStore keyStore = loadKeyStore();
        String alias = resolveCurrentAlias(keyStore, PREF_CURRENT_EC_ALIAS, LEGACY_EC_ALIAS);
        KeyPair existing = loadKeyPairOrNull(keyStore, alias);
        if (existing != null) {
            return new AliasKeyPair(alias, existing);
        }
        return generateEcKey(keyStore, alias);
    }

    private AliasKeyPair generateEcKey(KeyStore keyStore, String oldAlias) throws Exception {
        // A random suffix gives each generated key its own alias, so a rotated key never reuses
        // the name of the entry it replaces.
        String alias = EC_ALIAS_PREFIX + UUID.randomUUID();
        KeyPairGenerator keyPairGenerator =
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE_PROVIDER);
        KeyGenParameterSpec.Builder builder =
                new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256);
        applyBiometricAuth(builder);

        keyPairGenerator.initialize(builder.build());
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        // The prefs update happens before the old entry is deleted, so a failed delete still
        // leaves the new alias current.
        prefs().edit().putString(PREF_CURRENT_EC_ALIAS, alias).apply();
        deleteEntryBestEffort(keyStore, oldAlias);
        Log.i(TAG, "已生成新的 EC 签名密钥别名: " + alias + "（keyId=" + keyIdFromAlias(alias) + "）");
        return new AliasKeyPair(alias, keyPair);
    }

    private AliasKeyPair getOrCreateWrapKey(KeyStore keyStore) throws Exception {
        // Shares the regeneration rule of getOrCreateEcKey, but takes the caller's KeyStore so one
        // loaded instance serves the whole request.
        String alias = resolveCurrentAlias(keyStore, PREF_CURRENT_WRAP_ALIAS, LEGACY_WRAP_ALIAS);
        KeyPair existing = loadKeyPairOrNull(keyStore, alias);
        if (existing != null) {
            return new AliasKeyPair(alias, existing);
        }
        if (alias != null) {
            Log.w(TAG, "当前包裹密钥别名读不到密钥对，生成全新别名（旧别名: " + alias + "）");
        }
        return generateWrapKey(keyStore, alias);
    }

    private AliasKeyPair generateWrapKey(KeyStore keyStore, String oldAlias) throws Exception {
        String alias = WRAP_ALIAS_PREFIX + UUID.randomUUID();
        KeyPairGenerator keyPairGenerator =
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);
        // Allowing both SHA-256 and SHA-1 digests lets either probed scheme run on the same key.
        // OAEP is the only permitted padding.
        KeyGenParameterSpec.Builder builder =
                new KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(2048)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP);
        applyBiometricAuth(builder);

        keyPairGenerator.initialize(builder.build());
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        prefs().edit().putString(PREF_CURRENT_WRAP_ALIAS, alias).apply();
        deleteEntryBestEffort(keyStore, oldAlias);
        Log.i(TAG, "已生成新的 RSA 包裹密钥别名: " + alias + "（keyId=" + keyIdFromAlias(alias) + "）");
        return new AliasKeyPair(alias, keyPair);
    }

    /**
     * A non-empty stored alias is returned even when the Keystore no longer holds it, and callers
     * check that themselves. The fixed alias is adopted and persisted only when nothing is stored;
     * otherwise the result is null.
     */
    private String resolveCurrentAlias(KeyStore keyStore, String prefKey, String legacyAlias) {
        String stored = prefs().getString(prefKey, null);
        if (stored != null && !stored.isEmpty()) {
            return stored;
        }
        if (legacyAlias != null && keyStoreContains(keyStore, legacyAlias)) {
            prefs().edit().putString(prefKey, legacyAlias).apply();
            Log.i(TAG, "迁移旧版固定 Keystore 别名: " + legacyAlias);
            return legacyAlias;
        }
        return null;
    }

    /**
     * The public key is read from the entry's certificate. Any failure, including a wrong entry
     * type, yields null and leaves the entry untouched. Callers then regenerate it through
     * getOrCreate or reject the call.
     */
    private KeyPair loadKeyPairOrNull(KeyStore keyStore, String alias) {
        if (alias == null) {
            return null;
        }
        if (!keyStoreContains(keyStore, alias)) {
            return null;
        }
        try {
            Key key = keyStore.getKey(alias, null);
            Certificate cert = keyStore.getCertificate(alias);
            if (!(key instanceof PrivateKey) || cert == null) {
                Log.w(TAG, "Keystore 条目不是可用的密钥对: " + alias);
                return null;
            }
            return new KeyPair(cert.getPublicKey(), (PrivateKey) key);
        } catch (Exception e) {
            // 只记录日志，不删除、不重建
            Log.e(TAG, "读取 Keystore 密钥失败（不删除、不重建）: " + alias + " [" + e.getClass().getName() + "] " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Maps a lookup exception to false, so an unreadable Keystore behaves like a missing alias for
     * loadKeyPairOrNull and resolveCurrentAlias.
     */
    private boolean keyStoreContains(KeyStore keyStore, String alias) {
        try {
            return keyStore.containsAlias(alias);
        } catch (Exception e) {
            Log.e(TAG, "检查 Keystore 别名失败: " + alias, e);
            return false;
        }
    }

    /**
     * Null or empty aliases are skipped, so generating the first key with no old alias deletes
     * nothing.
     */
    private void deleteEntryBestEffort(KeyStore keyStore, String alias) {
        if (alias == null || alias.isEmpty()) {
            return;
        }
        try {
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
                Log.i(TAG, "已删除旧 Keystore 别名: " + alias);
            }
        } catch (Exception e) {
            Log.w(
                    TAG,
                    "删除旧 Keystore 别名失败（忽略，新别名已生效）: " + alias + " ["
                            + e.getClass().getName() + "] " + e.getMessage(),
                    e);
        }
    }

    /** 生成新的 EC 别名替换当前别名；失败只记录日志。 */
    private void rotateEcKeyAlias() {
        try {
            KeyStore keyStore = loadKeyStore();
            String oldAlias = resolveCurrentAlias(keyStore, PREF_CURRENT_EC_ALIAS, LEGACY_EC_ALIAS);
            generateEcKey(keyStore, oldAlias);
        } catch (Exception e) {
            Log.e(TAG, "自动换新 EC 签名密钥别名失败（保留原错误码）", e);
        }
    }

    /**
     * Like rotateEcKeyAlias, a failure is only logged. On success the old wrap key is deleted, and
     * blobs wrapped with it can no longer be unwrapped.
     */
    private void rotateWrapKeyAlias() {
        try {
            KeyStore keyStore = loadKeyStore();
            String oldAlias = resolveCurrentAlias(keyStore, PREF_CURRENT_WRAP_ALIAS, LEGACY_WRAP_ALIAS);
            generateWrapKey(keyStore, oldAlias);
        } catch (Exception e) {
            Log.e(TAG, "自动换新包裹密钥别名失败（保留原错误码，前端将走 resetWrapKey）", e);
        }
    }

    /**
     * A stored version other than "2", including none on a first run, regenerates both key pairs
     * and deletes their old entries. The version is written only after both succeed, so a throw
     * here leaves it unset and the next call tries again.
     */
    private void ensureKeySpecVersion() throws Exception {
        SharedPreferences prefs = prefs();
        String current = prefs.getString(PREF_KEY_SPEC_VERSION, null);
        if (KEY_SPEC_VERSION.equals(current)) {
            return;
        }
        Log.i(TAG, "检测到旧版 per-use Keystore 密钥，迁移为 " + KEY_AUTH_TIMEOUT_SECONDS + "s 有效期认证密钥（spec=" + KEY_SPEC_VERSION + "）");
        KeyStore keyStore = loadKeyStore();
        String oldEcAlias = resolveCurrentAlias(keyStore, PREF_CURRENT_EC_ALIAS, LEGACY_EC_ALIAS);
        AliasKeyPair ecNew = generateEcKey(keyStore, oldEcAlias);
        String oldWrapAlias = resolveCurrentAlias(keyStore, PREF_CURRENT_WRAP_ALIAS, LEGACY_WRAP_ALIAS);
        AliasKeyPair wrapNew = generateWrapKey(keyStore, oldWrapAlias);
        // The scheme cache is cleared with the version bump, so the next ensureWrapSchemeKnown
        // probes again.
        prefs.edit()
                .remove(PREF_WRAP_OAEP_SCHEME)
                .putString(PREF_KEY_SPEC_VERSION, KEY_SPEC_VERSION)
                .apply();
        Log.i(
                TAG,
                "密钥参数迁移完成: EC keyId=" + keyIdFromAlias(ecNew.alias)
                        + ", wrap keyId=" + keyIdFromAlias(wrapNew.alias));
    }

  /** 用临时包裹密钥逐个尝试 scheme 的 Cipher 初始化，成功的 scheme 持久化；用完删除临时密钥。 */
  private String probeWrapSchemeWithThrowawayKey() throws Exception {
    // The probe key has no authentication requirement, so DECRYPT_MODE init works without a
    // prompt. Only cipher initialisation is tested, not a full round trip.
    String probeAlias = WRAP_ALIAS_PREFIX + "probe_" + UUID.randomUUID();
    KeyStore keyStore = loadKeyStore();
    try {
      KeyPairGenerator generator =
          KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);
      KeyGenParameterSpec spec =
          new KeyGenParameterSpec.Builder(
              probeAlias,
              KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
              .setKeySize(2048)
              .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
              .build();
      generator.initialize(spec);
      KeyPair probeKeyPair = generator.generateKeyPair();
      PrivateKey probePrivate = probeKeyPair.getPrivate();
      // The first scheme whose init succeeds is persisted and returned. A throw only logs and
      // moves on to the next candidate.
      for (String scheme : WRAP_OAEP_SCHEME_CANDIDATES) {
        try {
          Cipher cipher = Cipher.getInstance(transformationForScheme(scheme));
          cipher.init(Cipher.DECRYPT_MODE, probePrivate, oaepSpecForScheme(scheme));
          prefs().edit().putString(PREF_WRAP_OAEP_SCHEME, scheme).apply();
          Log.i(TAG, "临时密钥探测 OAEP scheme 成功: " + scheme);
          return scheme;
        } catch (Exception e) {
          Log.w(TAG, "临时密钥探测 OAEP scheme 失败: " + scheme + " [" + e.getClass().getName() + "] " + e.getMessage(), e);
        }
      }
      Log.e(TAG, "临时密钥探测所有 OAEP scheme 均失败，本机可能不支持 RSA-OAEP(MGF1-SHA1)");
      return null;
    } finally {
      // The finally block removes the probe entry on success, on the null return and on an
      // exception from key generation.
      deleteEntryBestEffort(keyStore, probeAlias);
    }
  }

  /** 已保存的 scheme 有效则直接返回，否则探测；失败返回 null（调用方须拒绝）。 */
  private String ensureWrapSchemeKnown() throws Exception {
    // A valid cached scheme skips the probe entirely. Otherwise a throwaway RSA key is generated,
    // which is the slow path.
    String stored = prefs().getString(PREF_WRAP_OAEP_SCHEME, null);
    if (isKnownScheme(stored)) {
      return stored;
    }
    return probeWrapSchemeWithThrowawayKey();
  }

  /**
   * The order of checks matters. Not-authenticated must come first because it is an
   * InvalidKeyException and would otherwise rotate the key. Padding and block-size errors come
   * before the key-failure test so that one bad blob never rotates the key.
   */
  private void rejectDecryptFailure(
      CallResponder responder, Exception e, String keyId, String scheme) {
    if (e == null) {
      Log.e(TAG, "解包主密钥失败，但未捕获到异常（keyId=" + keyId + "）");
      responder.reject("解包主密钥失败: 未知错误", CODE_BIOMETRIC_FAILED);
      return;
    }
    String ctx = "keyId=" + keyId + ", scheme=" + scheme;
    // Reached for the silent path only through the earlier isUserNotAuthenticated check, so in
    // practice this branch fires when decrypting after a successful prompt still fails.
    if (isUserNotAuthenticated(e)) {
      Log.e(TAG, "指纹认证后设备密钥仍未被授权（" + ctx + "）", e);
      responder.reject(
          "指纹认证未授权设备密钥: " + describe(e),
          CODE_BIOMETRIC_FAILED);
    } else if (e instanceof BadPaddingException || e instanceof IllegalBlockSizeException) {
      // doFinal 解密失败：只拒绝这份密文
      Log.e(TAG, "解包主密钥 doFinal 失败（" + ctx + "）", e);
      // The wrap key is kept: a corrupt or stale ciphertext says nothing about the key, and
      // rotating it would stop every other blob wrapped under it from decrypting.
      responder.reject("解包主密钥失败: " + describe(e), CODE_WRAP_KEY_DECRYPT_FAILED);
    } else if (isKeystoreKeyFailure(e)) {
      // Keystore 密钥级失败：换新别名并返回 WRAP_KEY_INVALID
      Log.e(TAG, "解包主密钥遇到 Keystore 密钥级失败（" + ctx + "）", e);
      // Rotation deletes the current wrap key and stores a new alias, so the caller must wrap its
      // secret again under the new public key.
      rotateWrapKeyAlias();
      responder.reject("设备包裹密钥已失效: " + describe(e), CODE_WRAP_KEY_INVALID);
    } else {
      Log.e(TAG, "解包主密钥失败（" + ctx + "）", e);
      responder.reject("解包主密钥失败: " + describe(e), CODE_BIOMETRIC_FAILED);
    }
  }

  /** 取消类错误码 */
  private static boolean isCancelErrorCode(int errorCode) {
    // Only these three codes count as cancellation. Lockout, hardware and timeout errors all fall
    // into BIOMETRIC_FAILED.
    return errorCode == BiometricPrompt.ERROR_CANCELED
        || errorCode == BiometricPrompt.ERROR_USER_CANCELED
        || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON;
  }

  /**
   * App 是否在前台可显示指纹框。
   * 宿主未结束/销毁、是 LifecycleOwner 且生命周期至少为 RESUMED 才返回 true。
   * androidx 的 BiometricPrompt 不在前台时会静默 return、不回调，因此先快速拒绝。
   */
  private static boolean canShowBiometricPrompt(Activity activity) {
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
    if (!(activity instanceof LifecycleOwner)) return false;
    Lifecycle.State state = ((LifecycleOwner) activity).getLifecycle().getCurrentState();
    return state.isAtLeast(Lifecycle.State.RESUMED);
  }

  private SharedPreferences prefs() {
    // Looked up again on each use, so every method reads and writes the same file without holding
    // a field.
    return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Guards the cached scheme: null, empty or unknown values make ensureWrapSchemeKnown probe
   * again.
   */
  private static boolean isKnownScheme(String scheme) {
    return SCHEME_SHA256_MGF1_SHA1.equals(scheme)
        || SCHEME_SHA1_MGF1_SHA1.equals(scheme);
  }

  private static OAEPParameterSpec oaepSpecForScheme(String scheme) {
    // Any value other than SHA1_MGF1_SHA1, including null, maps to the SHA-256 spec.
    // transformationForScheme below uses the same rule, so the two always agree.
    return SCHEME_SHA1_MGF1_SHA1.equals(scheme) ? OAEP_SHA1_MGF1_SHA1 : OAEP_SHA256_MGF1_SHA1;
  }

  private static String transformationForScheme(String scheme) {
    return SCHEME_SHA1_MGF1_SHA1.equals(scheme)
        ? RSA_OAEP_SHA1_TRANSFORMATION
        : RSA_OAEP_SHA256_TRANSFORMATION;
  }

  private String buildPayloadB64(String challenge) {
    // The JSON is built by string concatenation without escaping. That holds only because
    // challenge is a UUID from authenticate. The result is, for example, {"v":1,"ts":<epoch
    // millis>,"c":"<uuid>"}.
    String payload = "{\"v\":1,\"ts\":" + System.currentTimeMillis() + ",\"c\":\"" + challenge + "\"}";
    return Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_WRAP);
  }

  private static String describe(Exception e) {
    String msg = e.getMessage();
    // Gives "java.lang.IllegalStateException: msg", or just the class name when the message is
    // null or empty. It is embedded in rejection messages.
    return e.getClass().getName() + (msg == null || msg.isEmpty() ? "" : ": " + msg);
  }

  /**
   * Keeps the alias with its key pair so callers can report the keyId of the exact key they used.
   */
  private static final class AliasKeyPair {
    final String alias;
    final KeyPair keyPair;

    AliasKeyPair(String alias, KeyPair keyPair) {
      this.alias = alias;
      this.keyPair = keyPair;
    }
  }

  /** 保证 PluginCall 只被 reject/resolve 一次。 */
  private static final class CallResponder {
    private final PluginCall call;
    /**
     * compareAndSet lets exactly one of reject or resolve reach the PluginCall, whichever comes
     * first. Later attempts, from the main executor or the calling thread, are only logged.
     */
    private final AtomicBoolean completed = new AtomicBoolean(false);

    CallResponder(PluginCall call) {
      this.call = call;
    }

    boolean isCompleted() {
      return completed.get();
    }

    void reject(String message, String code) {
      if (completed.compareAndSet(false, true)) {
        call.reject(message, code);
      } else {
        Log.w(TAG, "PluginCall 已回调，忽略重复 reject: " + message + " (" + code + ")");
      }
    }

    void resolve(JSObject result) {
      if (completed.compareAndSet(false, true)) {
        call.resolve(result);
      } else {
        Log.w(TAG, "PluginCall 已回调，忽略重复 resolve");
      }
    }
  }
}
