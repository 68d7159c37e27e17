/*
 * Stands in for the audid server that UtdidResetTask asks whether a utdid must be reset: an https
 * server on this machine (127.0.0.1, a self-signed certificate the device is given to trust). It
 * checks the request's signature, decrypts the body (Base64 of RC4), answers with a reset signal
 * (a fresh valid utdid in data.utdid) for a utdid marked for reset and with no data.utdid
 * otherwise, and signs its answer the way the task verifies it.
 */
package pushserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

public final class AudidServer {
    /** The keys the SDK shares with the server. */
    private static final String RC4_KEY = "RC4_KEY_PLACEHOLDER";
    private static final String HMAC_KEY = "HMAC_KEY_PLACEHOLDER";

    private final HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
    private final HttpsServer server;
    /** Utdids whose next request is answered with a reset signal. */
    public final Set<String> resets = ConcurrentHashMap.newKeySet();
    /** One line per request answered. */
    public final List<String> answered = new CopyOnWriteArrayList<>();

    public AudidServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        SSLContext tls = new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext();
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v2.0/a/audid/req/", exchange -> {
            byte[] answer = new byte[0];
            int status = 403;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String signed = URLDecoder.decode(exchange.getRequestHeaders().getFirst("x-audid-appname"), "UTF-8")
                        + exchange.getRequestHeaders().getFirst("x-audid-sdk")
                        + exchange.getRequestHeaders().getFirst("x-audid-timestamp") + body;
                if (sign(signed).equals(exchange.getRequestHeaders().getFirst("signature"))) {
                    Cipher rc4 = Cipher.getInstance("ARCFOUR");
                    rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(RC4_KEY.getBytes(StandardCharsets.UTF_8), "ARCFOUR"));
                    JSONObject request = new JSONObject(new String(rc4.doFinal(Base64.getDecoder().decode(body)), StandardCharsets.UTF_8));
                    String utdid = request.getJSONObject("data").getString("utdid");
                    JSONObject data = new JSONObject();
                    if (resets.remove(utdid)) {
                        byte[] fresh = new byte[18];
                        new SecureRandom().nextBytes(fresh);
                        data.put("utdid", Base64.getEncoder().encodeToString(fresh));
                    }
                    String response = new JSONObject().put("code", 0).put("data", data).toString();
                    answered.add("audid " + utdid + " -> " + response);
                    exchange.getResponseHeaders().add("signature", sign(response));
                    answer = response.getBytes(StandardCharsets.UTF_8);
                    status = 200;
                }
            } catch (Exception e) {
                status = 400;
            }
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    /** host:port of the server. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** What a device needs to trust the server's certificate (and the usual ones). */
    public HandshakeCertificates trust() {
        return new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate())
                .addPlatformTrustedCertificates().build();
    }

    /** Base64 of the hex HMAC-MD5, keyed by the hex of the shared key's bytes each raised by its index. */
    private static String sign(String data) throws Exception {
        byte[] raw = HMAC_KEY.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < raw.length; i++) raw[i] += i;
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(hex(raw).getBytes(StandardCharsets.UTF_8), "HmacMD5"));
        return Base64.getEncoder().encodeToString(hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
