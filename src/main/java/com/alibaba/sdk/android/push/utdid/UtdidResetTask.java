/*
 * Asks a remote server whether this device's utdid should be replaced and, if the reply says so,
 * has UTDevice regenerate it locally. execute builds a JSON envelope holding the utdid and package
 * name, RC4-encrypts it, Base64-encodes it and POSTs it with headers carrying a hex HMAC-MD5
 * signature over package name, SDK version, timestamp and body. A reply is used only when the
 * status is 200, the body is non-empty and its signature header matches the HMAC of that body;
 * parseResponse then regenerates when data.utdid is a valid utdid. Each stage catches its own
 * errors and logs or returns null, so execute never throws.
 */
package com.alibaba.sdk.android.push.utdid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.ut.device.UTDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import runtime.ServerHost;

/**
 * Background task that asks the audid server whether the utdid should be reset.
 * Body: Base64(RC4(JSON))
 * Signature:
 *   signData = packageName + sdkVersion + timestamp_ms + body
 *   signature = Base64(hex(HMAC-MD5(key, signData)))
 */
class UtdidResetTask {

    private static final AmsLogger LOGGER = AmsLogger.getLogger("UtdidResetTask");

    private final Context context;
    private final String utdid;

    /**
     * Lowercase digits, so signatures are exchanged and compared as lowercase hex text.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    UtdidResetTask(Context context, String utdid) {
        this.context = context;
        this.utdid = utdid;
    }

    /**
     * Build request body: Base64(RC4(JSON))
     */
    private String buildRequestBody() {
        try {
            String packageName = context.getPackageName();
            long timestamp = System.currentTimeMillis();

            Map<String, Object> jsonMap = new TreeMap<String, Object>();
            jsonMap.put("audid", "");
            jsonMap.put("utdid", utdid);
            jsonMap.put("appkey", "");
            jsonMap.put("appName", packageName);

            JSONObject jsonObject = new JSONObject(jsonMap);
            // Built by concatenation so type and timestamp sit outside the data object; only the
            // data part goes through JSONObject escaping, which the literal type and the numeric
            // timestamp do not need.
            String jsonStr = "{" +
                    "\"type\":\"audid\"," +
                    "\"timestamp\":" + String.valueOf(timestamp) + "," +
                    "\"data\":" + jsonObject.toString() + "}";
            LOGGER.i("buildRequestBody: " + jsonStr);

            // RC4 encrypt
            byte[] encrypted = rc4Crypt(jsonStr.getBytes(), "RC4_KEY_PLACEHOLDER");

            // NO_WRAP keeps the text on a single line, which matters because this same string is
            // both the POST body and the tail of signData; any exception returns null, and execute
            // then stops at its empty-body check.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Throwable e) {
            LOGGER.e("buildRequestBody failed", e);
            return null;
        }
    }

    /**
     * Send request to audid server.
     * @return response body string, or null on failure
     */
    private String sendRequest(String body) {
        HttpURLConnection conn = null;
        try {
            String url = "https://" + ServerHost.getHost() + "/v2.0/a/audid/req/";
            URL realUrl = new URL(url);
            conn = (HttpURLConnection) realUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "text/plain");
            conn.setRequestProperty("Charset", "UTF-8");

            // Signature headers
            String packageName = context.getPackageName();
            String appKey = "";
            String appName = URLEncoder.encode(packageName, "UTF-8");
            String sdkVersion = "2.5.3-mini";
            // Taken separately from the timestamp inside the encrypted body, so the two values can
            // differ by a few milliseconds.
            String timestampStr = String.valueOf(System.currentTimeMillis());

            conn.setRequestProperty("x-audid-appkey", appKey);
            conn.setRequestProperty("x-audid-appname", appName);
            conn.setRequestProperty("x-audid-sdk", sdkVersion);
            conn.setRequestProperty("x-audid-timestamp", timestampStr);

            // Compute HMAC-MD5 signature over package name, SDK version, timestamp and body
            String signData = packageName + sdkVersion + timestampStr + body;
            LOGGER.i("signData headers part: [" + packageName + "][" + sdkVersion + "][" + timestampStr + "]");
            LOGGER.i("signData total length=" + signData.length() + ", body length=" + body.length());
            // The header carries Base64 of the hex text, not of the raw MAC bytes: 16 MAC bytes
            // become 32 hex characters, which encode to 44 Base64 characters.
            String sig = hmacMd5Hex(signData);
            LOGGER.i("computed signature hex: " + sig);
            String encodedSig = Base64.encodeToString(sig.getBytes(), Base64.NO_WRAP);
            conn.setRequestProperty("signature", encodedSig);

            LOGGER.i("sendRequest: url=" + url + ", timestamp=" + timestampStr);

            conn.connect();
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low byte of each char; the body is Base64 and therefore
            // ASCII, so nothing is lost.
            out.writeBytes(body);
            out.flush();
            out.close();

            int responseCode = conn.getResponseCode();
            LOGGER.i("sendRequest: responseCode=" + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String respSignature = conn.getHeaderField("signature");
                String respBody = readStream(conn.getInputStream());
                LOGGER.i("sendRequest: respBody=" + respBody + ", respSignature=" + respSignature);
                // The reply is signed over its body alone, while the request signature also covers
                // the package name, SDK version and timestamp.
                boolean sigOk = verifySignature(respBody, respSignature);
                LOGGER.i("sendRequest: signatureVerify=" + sigOk);

                // An empty body and a failed signature both return null, which execute logs as an
                // empty response.
                if (!TextUtils.isEmpty(respBody) && sigOk) {
                    return respBody;
                } else {
                    if (!sigOk) {
                        LOGGER.w("sendRequest: signature verification failed");
                    }
                    return null;
                }
            } else {
                try {
                    // The error body is read only for logging; any failure here, such as having no
                    // error stream, is ignored.
                    String errBody = readStream(conn.getErrorStream());
                    LOGGER.w("sendRequest: error response=" + errBody);
                } catch (Throwable ignored) {
                }
                return null;
            }
        } catch (Throwable e) {
            LOGGER.e("sendRequest failed", e);
            return null;
        } finally {
            // Runs on every path, including the early returns and the exception path.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Execute the reset check.
     * If the server returns a valid utdid, regenerate the local utdid for the next startup.
     */
    void execute() {
        LOGGER.i("execute: utdid=" + utdid + ", package=" + context.getPackageName());
        try {
            String body = buildRequestBody();
            if (TextUtils.isEmpty(body)) {
                LOGGER.w("request body is empty");
                return;
            }

            LOGGER.i("request body length=" + body.length());

            String responseBody = sendRequest(body);
            if (!TextUtils.isEmpty(responseBody)) {
                LOGGER.i("response body: " + responseBody);
                parseResponse(responseBody);
            } else {
                LOGGER.w("response body is empty");
            }
        } catch (Throwable e) {
            LOGGER.e("execute failed", e);
        }
    }

    /**
     * Parse response JSON and check if server wants utdid reset.
     * We only act if data.utdid is a valid utdid.
     */
    private void parseResponse(String responseBody) {
        try {
            JSONObject resp = new JSONObject(responseBody);
            // The code is only logged; the reset decision depends solely on data.utdid.
            int code = resp.optInt("code", -1);
            LOGGER.i("parseResponse: code=" + code);

            if (resp.has("data")) {
                JSONObject data = resp.getJSONObject("data");
                if (data.has("utdid")) {
                    String serverUtdid = data.getString("utdid");
                    // The server's utdid is only checked for validity and never stored;
                    // regenerateUtdid produces the new local value itself.
                    boolean valid = UTDevice.isValidUtdid(serverUtdid);
                    LOGGER.i("parseResponse: reset signal valid=" + valid);

                    if (valid) {
                        LOGGER.i("Server requested utdid reset, regenerating locally");
                        boolean success = UTDevice.regenerateUtdid(context);
                        if (success) {
                            // UtdidManager's cached sUtdid is not touched, so the running process
                            // keeps returning the old value.
                            LOGGER.i("Utdid regenerated, will take effect on next cold start");
                        } else {
                            LOGGER.e("Failed to regenerate utdid");
                        }
                    }
                } else {
                    LOGGER.i("parseResponse: no utdid in data (no reset needed)");
                }
            } else {
                LOGGER.i("parseResponse: no data field");
            }
        } catch (Throwable e) {
            LOGGER.e("parseResponse failed", e);
        }
    }

    /**
     * Reads in 2048-byte chunks until end of stream, closes the stream, then decodes all bytes as
     * UTF-8 at once, so a multi-byte character split across two chunks still decodes correctly.
     */
    private String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        DataInputStream in = new DataInputStream(is);
        int len;
        while ((len = in.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        in.close();
        return bos.toString("UTF-8");
    }

    /**
     * A missing body or header fails at once; otherwise the header must equal Base64 of the
     * lowercase hex HMAC of the body, with an exact, case-sensitive comparison.
     */
    private boolean verifySignature(String body, String signature) {
        if (TextUtils.isEmpty(body) || TextUtils.isEmpty(signature)) {
            return false;
        }
        String sign = hmacMd5Hex(body);
        String encodeSign = Base64.encodeToString(sign.getBytes(), Base64.NO_WRAP);
        return signature.equals(encodeSign);
    }

    /**
     * RC4: a key schedule permutes the 256-entry table, then each data byte is XORed with the next
     * keystream byte, so the same call both encrypts and decrypts; the key must be non-empty, and
     * its chars are used as UTF-16 code unit values.
     */
    private static byte[] rc4Crypt(byte[] datas, String key) {
        int[] keyS = new int[256];
        int j = 0;
        for (int i = 0; i < 256; i++) {
            keyS[i] = i;
        }

        int keyIndex = 0;
        int stateIndex = 0;
        // Visits every slot once while cycling through the key; with a 3-char key, keyIndex runs
        // 0, 1, 2, 0, 1, ...
        for (int i = 0; i < 256; i++) {
            int cipherInt = key.charAt(keyIndex);
            j = (j + keyS[i] + cipherInt) % 256;
            int temp = keyS[i];
            keyS[i] = keyS[j];
            keyS[j] = temp;

            keyIndex++;
            keyIndex %= key.length();
        }

        byte[] result = new byte[datas.length];
        // Works on a copy, so the caller's array is left unchanged.
        System.arraycopy(datas, 0, result, 0, datas.length);
        j = 0;
        for (int i = 0; i < result.length; i++) {
            ++stateIndex;
            stateIndex %= 256;
            int temp = keyS[stateIndex];
            j = (j + temp) % 256;
            keyS[stateIndex] = keyS[j];
            keyS[j] = temp;

            byte cipherByte = result[i];
            // After the swap, keyS[j] holds the old keyS[stateIndex], which temp still holds, so
            // this index is the usual (S[i] + S[j]) mod 256.
            cipherByte = (byte) (cipherByte ^ keyS[(keyS[stateIndex] + temp) % 256]);
            result[i] = cipherByte;
        }
        return result;
    }

    /**
     * Compute HMAC/MD5 over data using a key derived by adding each byte's index
     * to it and HEX-encoding the result.
     * @return hex string of 32 chars, "0000000000000000" on error
     */
    private static String hmacMd5Hex(String data) {
        try {
            // Derive real key: byte[i] += i, then HEX encode
            byte[] raw = "HMAC_KEY_PLACEHOLDER".getBytes();
            // Adds each byte's index with wrapping byte arithmetic, so bytes 0x41, 0x41 become
            // 0x41, 0x42; the hex text of the result, twice as long as raw, is then used as the
            // MAC key.
            for (byte i = 0; i < raw.length; i++) {
                raw[i] += i;
            }
            String realKeyStr = toHex(raw);

            Mac localMac = Mac.getInstance("HmacMD5");
            SecretKeySpec key = new SecretKeySpec(realKeyStr.getBytes(), "HmacMD5");
            localMac.init(key);

            byte[] macResult = localMac.doFinal(data.getBytes());
            return toHex(macResult);
        } catch (Throwable e) {
            LOGGER.e("hmacMd5Hex failed", e);
            // A failure yields a fixed string of zeros instead of an exception, so callers always
            // get text to encode.
            return "0000000000000000";
        }
    }

    private static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking before the unsigned shift keeps negative bytes in range: byte -1 (0xFF)
            // gives indices 15 and 15, which append "ff".
            sb.append(HEX_DIGITS[(b & 0xF0) >>> 4]);
            sb.append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }
}
