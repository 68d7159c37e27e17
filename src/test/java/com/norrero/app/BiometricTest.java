/*
 * Plays Biometric and AdminApproval calls through AppHost against the simulated key store and
 * fingerprint prompt. The output lines are checked, and signed tokens and signatures are verified
 * here with the public key the plugin reports. Each run returns only the lines added by its own
 * commands, and the host is kept within a test, so keys made earlier in that test are reused.
 */
package com.norrero.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.norrero.app.host.AppHost;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Biometric and AdminApproval against the device's key store and fingerprint prompt, as ./run plays them. */
@RunWith(RobolectricTestRunner.class)
public class BiometricTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    @Test
    public void availabilityFollowsTheSystemsBiometricStatus() throws Exception {
        // After "biometric-status 11" both availability calls report false, and authenticate is
        // rejected at once with BIOMETRIC_UNAVAILABLE.
        assertEquals(List.of(
                "Biometric.isAvailable resolve {\"available\":true,\"status\":0}",
                "AdminApproval.available resolve {\"available\":true}",
                "Biometric.isAvailable resolve {\"available\":false,\"status\":11}",
                "AdminApproval.available resolve {\"available\":false}",
                "Biometric.authenticate reject 设备未支持或未录入生物识别（status=11） BIOMETRIC_UNAVAILABLE"),
                run("call Biometric.isAvailable {}", "call AdminApproval.available {}", "biometric-status 11",
                        "call Biometric.isAvailable {}", "call AdminApproval.available {}", "call Biometric.authenticate {}"));
    }

    @Test
    public void authenticateSignsATokenThatTheDevicePublicKeyVerifies() throws Exception {
        List<String> out = run("call Biometric.authenticate {}", "fingerprint fail", "fingerprint success",
                "call Biometric.getPublicKey {}", "call Biometric.getPublicKey {}");
        assertTrue(out.get(0), out.get(0).startsWith("Biometric.authenticate resolve "));
        JSONObject answer = data(out.get(0));
        // The token is two base64url parts joined by '.', where the first decodes to JSON whose
        // "c" holds the challenge.
        String[] token = answer.getString("token").split("\\.");
        assertEquals(answer.getString("challenge"),
                new JSONObject(new String(Base64.getUrlDecoder().decode(token[0]), UTF_8)).getString("c"));
        // The second part is an ECDSA signature over the first part's text, checked against the
        // device key.
        assertTrue(verifies(data(out.get(1)).getString("publicKey"), token[0], Base64.getUrlDecoder().decode(token[1])));
        // getPublicKey returns the same key on repeated calls.
        assertEquals(out.get(1), out.get(2));

        // A cancel rejects with BIOMETRIC_CANCELED, and a call made while the host is paused
        // rejects with BIOMETRIC_NOT_IN_FOREGROUND.
        assertEquals(List.of(
                "Biometric.authenticate reject Authentication canceled by user（错误码 10） BIOMETRIC_CANCELED",
                "Biometric.authenticate reject App 不在前台，暂时无法验证指纹，请回到 App 后重试 BIOMETRIC_NOT_IN_FOREGROUND"),
                run("call Biometric.authenticate {}", "fingerprint cancel", "pause", "call Biometric.authenticate {}"));
    }

    @Test
    public void wrapsAndUnwrapsTheVaultKeyUntilTheWrapKeyIsReset() throws Exception {
        // The call refers to the earlier wrapped value through ${wrappedB64}; the test expects it
        // to give back the original plaintext.
        String unwrap = "call Biometric.unwrapVaultKey {\"ciphertextB64\":\"${wrappedB64}\"}";
        // Output positions: 0 wrap key, 1 wrap, 2 unwrap, 3 bad unwrap, 4 unwrap, 5 reset, 6
        // unwrap after the reset.
        List<String> out = run("call Biometric.getWrapPublicKey {}",
                "call Biometric.wrapVaultKey {\"plaintextB64\":\"AAECAwQFBgcICQoLDA0ODw==\"}",
                unwrap, "call Biometric.unwrapVaultKey {\"ciphertextB64\":\"AAAA\"}", unwrap, "call Biometric.resetWrapKey {}", unwrap);
        JSONObject wrapKey = data(out.get(0)), unwrapped = data(out.get(2));
        assertTrue(wrapKey.getBoolean("usable"));
        assertEquals("AAECAwQFBgcICQoLDA0ODw==", unwrapped.getString("masterKeyB64"));
        assertEquals(wrapKey.getString("keyId"), unwrapped.getString("keyId"));
        // Unwrapping finished without a fingerprint prompt.
        assertFalse(unwrapped.getBoolean("prompted"));
        // A corrupt ciphertext is rejected and leaves the wrap key, so the good one still unwraps.
        assertTrue(out.get(3), out.get(3).matches("Biometric.unwrapVaultKey reject .* WRAP_KEY_DECRYPT_FAILED"));
        assertEquals(out.get(2), out.get(4));
        // A reset issues a new keyId, and the ciphertext made under the old key no longer unwraps.
        assertNotEquals(wrapKey.getString("keyId"), data(out.get(5)).getString("keyId"));
        assertTrue(out.get(6), out.get(6).matches("Biometric.unwrapVaultKey reject .* WRAP_KEY_DECRYPT_FAILED"));

        List<String> codes = new ArrayList<>();
        for (String line : run("call Biometric.wrapVaultKey {}", "call Biometric.wrapVaultKey {\"plaintextB64\":\"A\"}",
                "call Biometric.unwrapVaultKey {}", "call Biometric.unwrapVaultKey {\"ciphertextB64\":\"A\"}")) {
            // Keeps the last word of each reject line, which is its error code.
            codes.add(line.substring(line.lastIndexOf(' ') + 1));
        }
        // A missing or unusable plaintext gives KEYSTORE_ERROR, a missing ciphertext gives
        // WRAP_KEY_MISSING, and an unusable ciphertext gives WRAP_KEY_DECRYPT_FAILED.
        assertEquals(List.of("KEYSTORE_ERROR", "KEYSTORE_ERROR", "WRAP_KEY_MISSING", "WRAP_KEY_DECRYPT_FAILED"), codes);
    }

    @Test
    public void firstUseMovesLegacyKeysToFreshAliasesOnce() throws Exception {
        // The keystore commands print nothing; they seed keys under the unsuffixed aliases before
        // the first plugin call.
        List<String> out = run("keystore startrace_vault_biometric EC", "keystore startrace_vault_wrap RSA",
                "call Biometric.getPublicKey {}", "show keystore", "call Biometric.getPublicKey {}", "show keystore");
        // Each "show keystore" prints exactly two key lines, so the unsuffixed aliases are gone
        // after the move.
        assertEquals(6, out.size());
        assertTrue(out.get(1), out.get(1).matches("key startrace_vault_biometric_[0-9a-f-]{36} EC"));
        assertTrue(out.get(2), out.get(2).matches("key startrace_vault_wrap_[0-9a-f-]{36} RSA"));
        // A second round prints the same lines, so the move happens once and the suffixed keys are
        // then reused.
        assertEquals(out.subList(0, 3), out.subList(3, 6));
    }

    @Test
    public void adminApprovalSignsTheChallengeOnePromptAtATime() throws Exception {
        String challenge = "startrace-admin-gift-v1:" + UUID.randomUUID() + ":" + UUID.randomUUID();
        String sign = "call AdminApproval.sign {\"challenge\":\"" + challenge + "\"}";
        // The second sign arrives while the first prompt is open and is rejected; the cancel then
        // rejects the first, and the third sign succeeds.
        List<String> out = run(sign, sign, "fingerprint cancel", sign, "fingerprint success",
                "call AdminApproval.sign {\"challenge\":\"startrace-admin-gift-v1:1:2\"}");
        // The two rejects arrive in that order: the overlapping call first, then the canceled one.
        assertEquals(List.of("AdminApproval.sign reject 指纹验证正在进行",
                "AdminApproval.sign reject Authentication canceled by user"), out.subList(0, 2));
        JSONObject signed = data(out.get(2));
        // The signature is standard base64, made over the challenge text itself.
        assertTrue(verifies(signed.getString("publicKey"), challenge, Base64.getDecoder().decode(signed.getString("signature"))));
        // A challenge in this form is rejected at once, with no fingerprint step.
        assertEquals("AdminApproval.sign reject 验证请求已失效", out.get(3));
    }

    private List<String> run(String... lines) throws Exception {
        // Does not clear the output, so earlier lines stay available and only the tail is
        // returned.
        int from = host.output.size();
        for (String line : lines) host.exec(0, line);
        return new ArrayList<>(host.output.subList(from, host.output.size()));
    }

    private static JSONObject data(String answer) throws Exception {
        // Parses the JSON from the first '{' on, skipping the plugin and resolve prefix.
        return new JSONObject(answer.substring(answer.indexOf('{')));
    }

    private static boolean verifies(String publicKeyB64, String signed, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        // The public key arrives as standard base64 of an X.509 encoded EC key.
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64))));
        verifier.update(signed.getBytes(UTF_8));
        return verifier.verify(signature);
    }
}
