/*
 * Keeps the API access and refresh tokens in private SharedPreferences, each one encrypted with an
 * AES-GCM key held in the Android Keystore. The user id and the time of the last save are stored
 * alongside them without encryption. save and saveUser write, while access and refresh decrypt on
 * every read. Any failure to encrypt or decrypt becomes an empty string, so callers treat tokens
 * they cannot read as absent.
 */
package com.lanralor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class TokenStore {
    /**
     * ALIAS names the keystore entry. Under a different alias, values already stored could not be
     * decrypted and would read back as empty.
     */
    private static final String PREFS = "lsh_auth", ALIAS = "lsh_api_tokens_v1";
    private final SharedPreferences prefs;

    public TokenStore(Context context) { prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    public String access() { return decrypt(prefs.getString("access_token", "")); }
    public String refresh() { return decrypt(prefs.getString("refresh_token", "")); }
    /**
     * This decrypts the refresh token on every call, because nothing is cached.
     */
    public boolean hasRefresh() { return !refresh().isEmpty(); }
    /**
     * 0 means no user has been saved, or clear() has run.
     */
    public int userId() { return prefs.getInt("user_id", 0); }

    public void saveUser(JSONObject user) {
        if (user == null) return;
        // Ids of zero or below are ignored, and any earlier saved id is kept.
        int id = user.optInt("id", 0);
        if (id > 0) prefs.edit().putInt("user_id", id).apply();
    }

    public void save(JSONObject tokens) {
        if (tokens == null) return;
        // A missing token field is stored as "", which reads back as "". apply() writes to disk in
        // the background, but later reads see the new values at once.
        prefs.edit()
                .putString("access_token", encrypt(tokens.optString("access_token", "")))
                .putString("refresh_token", encrypt(tokens.optString("refresh_token", "")))
                .putLong("access_saved_at", System.currentTimeMillis())
                .apply();
    }

    /**
     * Removes the tokens, user id and timestamp. The keystore key is left in place and reused by
     * the next save.
     */
    public void clear() { prefs.edit().clear().apply(); }

    // Reuses the keystore AES key, creating it on first use
    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        Key existing = ks.getKey(ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return kg.generateKey();
    }

    // Stored value is base64 of [iv length][iv][ciphertext]
    private String encrypt(String plain) {
        if (plain == null || plain.isEmpty()) return "";
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV();
            byte[] enc = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout sketch: a 4-byte length, then the IV, then the ciphertext with its 16-byte
            // tag. A 20-byte token with a 12-byte IV gives 4 + 12 + 36 = 52 bytes before Base64.
            ByteBuffer out = ByteBuffer.allocate(4 + iv.length + enc.length);
            out.putInt(iv.length).put(iv).put(enc);
            return Base64.encodeToString(out.array(), Base64.NO_WRAP);
        } catch (Exception e) { return ""; }
    }

    private String decrypt(String stored) {
        if (stored == null || stored.isEmpty()) return "";
        try {
            byte[] all = Base64.decode(stored, Base64.NO_WRAP);
            ByteBuffer in = ByteBuffer.wrap(all);
            int ivLength = in.getInt();
            // IV lengths outside 8 to 32 are rejected, and at least one byte must follow the IV,
            // so corrupt data returns "" before any allocation or cipher call.
            if (ivLength < 8 || ivLength > 32 || in.remaining() <= ivLength) return "";
            byte[] iv = new byte[ivLength]; in.get(iv);
            byte[] enc = new byte[in.remaining()]; in.get(enc);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the one used when encrypting, or doFinal fails and
            // the token reads as empty.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String(c.doFinal(enc), StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }
}
