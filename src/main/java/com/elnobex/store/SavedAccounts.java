/*
 * Keeps a list of saved accounts in private shared preferences as one JSON array string, newest
 * first, with each password encrypted under an AES-GCM key held in the Android Keystore. save
 * encrypts through enc and rewrites the whole list, and password decrypts through dec. Both get
 * the same key from key(), which creates it on first use. Every write replaces the stored string
 * with a freshly built array.
 */
package com.elnobex.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-device record of saved accounts.
 *
 * Each password is stored encrypted with an AES-GCM key that lives in the Android Keystore.
 *
 * Saving requires Android 6+ (API 23).
 */
public final class SavedAccounts {

    private static final String ALIAS = "kh_accounts_key";

    private SavedAccounts() {}

    public static boolean available() {
        // Saving is gated on API 23 because KeyGenParameterSpec and Keystore AES keys start there;
        // list, has and remove do not check it.
        return Build.VERSION.SDK_INT >= 23;
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("kh_accounts", Context.MODE_PRIVATE);
    }

    public static JSONArray list(Context c) {
        try {
            // An unreadable stored value yields an empty list rather than an error.
            return new JSONArray(sp(c).getString("list", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static boolean has(Context c, long id) {
        JSONArray a = list(c);
        for (int i = 0; i < a.length(); i++) {
            if (a.optJSONObject(i).optLong("id") == id) return true;
        }
        return false;
    }

    /** Remembers an account. Replaces any earlier entry for the same id and puts it first. */
    public static void save(Context c, long id, String name, String image, String phone, String password) {
        if (!available()) return;
        // Any failure, such as encryption throwing, is swallowed and leaves the stored list
        // unchanged.
        try {
            JSONObject acc = new JSONObject()
                    .put("id", id).put("name", name).put("image", image).put("phone", phone)
                    .put("pw", enc(password));
            JSONArray old = list(c);
            // The new entry goes first and older entries with the same id are dropped: saving id 2
            // over a list of ids [1, 2] gives [2, 1].
            JSONArray neu = new JSONArray();
            neu.put(acc);
            for (int i = 0; i < old.length(); i++) {
                if (old.optJSONObject(i).optLong("id") != id) neu.put(old.optJSONObject(i));
            }
            // apply writes to disk asynchronously, while later reads through the same preferences
            // see the new list at once.
            sp(c).edit().putString("list", neu.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static void remove(Context c, long id) {
        JSONArray old = list(c);
        JSONArray neu = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            if (old.optJSONObject(i).optLong("id") != id) neu.put(old.optJSONObject(i));
        }
        sp(c).edit().putString("list", neu.toString()).apply();
    }

    /** Decrypted password for an entry, or null if it cannot be read. */
    public static String password(JSONObject acc) {
        try {
            return dec(acc.optString("pw"));
        } catch (Exception e) {
            return null;
        }
    }

    // --- Keystore -------------------------------------------------------------------------------

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore has to be loaded, with no stream, before its aliases can be read.
        ks.load(null);
        // The key is generated only once per alias; later calls return the stored key, so
        // passwords saved earlier stay readable.
        if (!ks.containsAlias(ALIAS)) {
            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return kg.generateKey();
        }
        return (SecretKey) ks.getKey(ALIAS, null);
    }

    private static String enc(String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        // The cipher picks its own random IV, which is written in front of the ciphertext so that
        // dec can recover it.
        byte[] iv = c.getIV();
        byte[] ct = c.doFinal(plain.getBytes("UTF-8"));
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private static String dec(String b64) throws Exception {
        byte[] all = Base64.decode(b64, Base64.NO_WRAP);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are taken as the IV and the rest as ciphertext with a 128-bit tag,
        // matching the layout enc writes; a different key or altered bytes make doFinal throw.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
        return new String(c.doFinal(all, 12, all.length - 12), "UTF-8");
    }
}
