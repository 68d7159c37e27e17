/*
 * Supplies an in-memory "AndroidKeyStore" security provider. install() clears the stored keys and
 * registers a fresh provider under that name, so lookups by that name reach it. Its EC and RSA key
 * pair generators make real key pairs with the JDK's own generators and file each one under the
 * alias of its KeyGenParameterSpec in the static map. The KeyStore service answers key,
 * certificate and alias queries from that same map. add() fills the map directly, and show()
 * prints it, so generators, store and host lines all share one set of entries.
 */
package com.norrero.app.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * The device's "AndroidKeyStore" provider, which Robolectric lacks: key pairs (EC, RSA) made from a
 * KeyGenParameterSpec under its alias, kept per alias with a certificate that carries the public
 * key. The keys are the JDK's own; what the spec asks of the user's authentication is not enforced.
 */
public final class DeviceKeyStore extends Provider {
    /**
     * Shared by every provider instance, generator and store, and it outlives install(). The
     * TreeMap keeps aliases sorted, so show() and engineAliases() list them alphabetically.
     * Putting a pair under an alias that is already present replaces the old pair.
     */
    private static final Map<String, KeyPair> keys = Collections.synchronizedMap(new TreeMap<>());

    /**
     * Each service builds a new object from its supplier whenever a getInstance call reaches it.
     */
    private DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "device key store");
        service("KeyStore", "AndroidKeyStore", Store::new);
        service("KeyPairGenerator", "EC", () -> new Generator("EC"));
        service("KeyPairGenerator", "RSA", () -> new Generator("RSA"));
    }

    /** Installs an empty key store, as a fresh device has it. */
    static void install() {
        // The map is static, so without this clear a new run would still see aliases from the last
        // one.
        keys.clear();
        // Security.addProvider does nothing and returns -1 when a provider of the same name is
        // already registered, so the old one is removed first.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStore());
    }

    /** A key that an earlier install left under ALIAS: `keystore ALIAS EC|RSA`. */
    static void add(String alias, String algorithm) throws Exception {
        // No provider is named here. addProvider appends this provider after the JDK's, and
        // Generator rejects a key-size-only initialize, so the pair must come from a JDK
        // generator.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        // EC keys are 256-bit; RSA and any other algorithm name get 2048.
        generator.initialize(algorithm.equals("EC") ? 256 : 2048);
        keys.put(alias, generator.generateKeyPair());
    }

    /**
     * Prints one line per stored pair in alias order; for example, alias "sign" holding an EC pair
     * prints "key sign EC".
     */
    static void show(AppHost host) {
        synchronized (keys) {
            keys.forEach((alias, pair) -> host.print("key " + alias + " " + pair.getPublic().getAlgorithm()));
        }
    }

    /**
     * Overriding newInstance means the class name given to Service is never loaded; the supplier
     * alone decides the object, and its parameter is ignored.
     */
    private void service(String type, String algorithm, Supplier<Object> make) {
        putService(new Service(this, type, algorithm, DeviceKeyStore.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return make.get();
            }
        });
    }

    /**
     * Requires initialize with a KeyGenParameterSpec before generateKeyPair. Generating also
     * stores the pair under the spec's alias, which is how keys become visible to Store.
     */
    private static final class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Any other parameter type, including null, is rejected, so spec is only ever a
            // KeyGenParameterSpec.
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            // A bare key size gives no alias to file the pair under, so it is refused.
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                // An explicit parameter spec such as a named curve wins. Otherwise a positive key
                // size is used, else the default: an RSA spec with no size set gets 2048 bits.
                if (spec.getAlgorithmParameterSpec() != null) generator.initialize(spec.getAlgorithmParameterSpec());
                else generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : algorithm.equals("EC") ? 256 : 2048);
                KeyPair pair = generator.generateKeyPair();
                // The pair is stored before it is returned, so the app can look it up by alias
                // straight after generating.
                keys.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (Exception e) {
                // generateKeyPair cannot throw checked exceptions, so any failure to get or
                // initialize the JDK generator surfaces as IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A live view of the shared map: every entry is a key entry, writes through the KeyStore API
     * are refused, and only deletion changes the map.
     */
    private static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            // Returns the private half, or null for an unknown alias; the password is ignored.
            KeyPair pair = keys.get(alias);
            return pair == null ? null : pair.getPrivate();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            // The chain always has exactly one certificate, or is null when the alias is unknown.
            Certificate cert = engineGetCertificate(alias);
            return cert == null ? null : new Certificate[] {cert};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair pair = keys.get(alias);
            // A new KeyCertificate is made on each call from the stored public key.
            return pair == null ? null : new KeyCertificate(pair.getPublic());
        }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Entries come only from Generator or add(); setting them through the KeyStore API fails.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        /**
         * Removing an unknown alias does nothing.
         */
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() {
            synchronized (keys) {
                // A copy is taken under the map's lock, so the enumeration is unaffected by keys
                // added or removed later.
                return Collections.enumeration(new ArrayList<>(keys.keySet()));
            }
        }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        /**
         * load(null) must succeed before the store is used. The stream is ignored and the map is
         * not reset, so keys survive a reload.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    /** The certificate of a key entry: only its public key is kept. */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            // getType reports "X.509", although no encoding exists.
            super("X.509");
            this.key = key;
        }

        @Override public PublicKey getPublicKey() { return key; }
        /**
         * Callers that need certificate bytes always get this exception.
         */
        @Override public byte[] getEncoded() throws CertificateEncodingException { throw new CertificateEncodingException("not kept"); }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String provider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "certificate of " + key.getAlgorithm() + " key"; }
    }
}
