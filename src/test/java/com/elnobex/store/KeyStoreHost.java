/*
 * Registers a JCA provider named AndroidKeyStore on the host JVM, so app code that asks for that
 * KeyStore type or for an AES KeyGenerator from it gets working objects. Both services share the
 * static KEYS map. Gen.engineGenerateKey puts each new key under the alias read from its spec, and
 * Store reads, lists and deletes entries in that same map. Keys live only in memory, so they last
 * as long as the JVM and every Store instance sees the same entries. install has to run before the
 * app first looks the provider up; Phone's constructor calls it first.
 */
package com.elnobex.store;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The phone's Android Keystore, which Robolectric lacks (the host's part): provider "AndroidKeyStore"
 * with a KeyStore and an AES KeyGenerator whose keys stay in memory under their alias.
 */
final class KeyStoreHost extends Provider {
    /**
     * One map for every Store and Gen instance and for every test in the JVM. ConcurrentHashMap
     * rejects null keys and values, so looking up or generating with a null alias throws
     * NullPointerException instead of answering null.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    /**
     * Adds the provider at most once. A later call, or a later Phone in the same JVM, finds it
     * already registered and keeps the existing instance and its keys. addProvider appends it at
     * the lowest preference.
     */
    static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeyStoreHost());
    }

    /**
     * Each Service overrides newInstance to construct the nested SPI directly, ignoring the
     * constructor parameter the framework passes in. The class name given to Service is only what
     * the provider lists for that service.
     */
    private KeyStoreHost() {
        super("AndroidKeyStore", "1.0", "host stand-in for the Android Keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Gen.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Gen(); }
        });
    }

    /**
     * KeyStore SPI over KEYS that holds only key entries. Certificate lookups answer null or
     * false, and the byte-array and certificate setters throw UnsupportedOperationException. Load
     * and store do nothing because nothing is persisted, and passwords are ignored throughout.
     */
    static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        /**
         * Enumerates the map's live key view, which is weakly consistent: aliases added or removed
         * while enumerating may or may not appear.
         */
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineLoad(InputStream in, char[] password) { }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] password) { }
    }

    /** Reads alias and size from the app's KeyGenParameterSpec (an Android class of the sandbox). */
    static final class Gen extends KeyGeneratorSpi {
        private String alias;
        /**
         * Size used when the spec reports zero or less; 256 bits gives a 32-byte key.
         */
        private int bits = 256;

        /**
         * Accepts any spec object with public getKeystoreAlias and getKeySize methods; a missing
         * method or a failed call becomes IllegalArgumentException. bits keeps its previous value
         * when the size is not positive, so a Gen first set to 128 and then given a size of 0
         * stays at 128.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int n = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (n > 0) bits = n;
            } catch (ReflectiveOperationException e) { throw new IllegalArgumentException(e); }
        }
        /**
         * Inits without a spec leave no alias to store the key under, so they are refused
         * outright.
         */
        @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(int size, SecureRandom r) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }
        @Override protected SecretKey engineGenerateKey() {
            // bits / 8 truncates: 256 gives 32 bytes and 128 gives 16, while a size that is not a
            // multiple of 8 drops its remainder.
            byte[] k = new byte[bits / 8];
            new SecureRandom().nextBytes(k);
            SecretKey s = new SecretKeySpec(k, "AES");
            // Storing under the alias is what makes the key visible to Store. A second generate
            // with the same alias replaces the earlier key.
            KEYS.put(alias, s);
            return s;
        }
    }
}
