package com.tj.skyrim.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps the Steam login across launches: the refresh token handed out after
 * a QR confirmation.
 *
 * <p>The token never goes into plain preferences: it is encrypted with an
 * AES key that lives in the Android Keystore.
 */
public final class SteamTokenStore {
    private static final String PREFS = "steam";
    private static final String ALIAS = "steam-refresh-token";
    /**
     * load takes the first 12 bytes of the blob as the IV, so this must match what save's cipher
     * writes in front.
     */
    private static final int IV_LENGTH = 12;

    private final SharedPreferences prefs;

    public SteamTokenStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
    }

    public boolean has() {
        return prefs.contains("token");
    }

    /** The account the stored token belongs to, or empty. */
    public String accountName() {
        // Kept in plain preferences next to the token, so it can be read without decrypting
        // anything.
        return prefs.getString("account", "");
    }

    /** Store the token and the account it logs in to. */
    public void save(String refreshToken, String accountName) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // The Keystore key chooses the IV. The blob stored is the IV, then the ciphertext,
            // with the 16-byte GCM tag appended by doFinal.
            byte[] iv = cipher.getIV();
            byte[] ciphertext = cipher.doFinal(
                    refreshToken.getBytes(StandardCharsets.UTF_8));
            byte[] blob = new byte[iv.length + ciphertext.length];
            System.arraycopy(iv, 0, blob, 0, iv.length);
            System.arraycopy(ciphertext, 0, blob, iv.length, ciphertext.length);
            // Token and account are written in one edit, so they are stored together or not at
            // all.
            prefs.edit()
                    .putString("token", Base64.encodeToString(blob, Base64.NO_WRAP))
                    .putString("account", accountName == null ? "" : accountName)
                    .apply();
        } catch (Exception e) {
            // A token we cannot protect is a token we do not store.
            clear();
        }
    }

    /** The stored token, or null when there is none or it cannot be read. */
    public Token load() {
        String stored = prefs.getString("token", null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] blob = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, blob, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(
                    blob, IV_LENGTH, blob.length - IV_LENGTH);
            return new Token(new String(plain, StandardCharsets.UTF_8),
                    prefs.getString("account", ""));
        } catch (Exception e) {
            // A keystore that lost its key or a corrupted blob: there is
            // nothing to salvage, and the account still logs in by QR.
            clear();
            return null;
        }
    }

    public void clear() {
        // The Keystore key stays; only the stored blob and the account name go.
        prefs.edit().remove("token").remove("account").apply();
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before it can be queried.
        store.load(null);
        // The key is generated on the first save or load that finds no key under ALIAS. Clearing
        // the preferences does not remove it.
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    /** A decrypted refresh token and the account it belongs to. */
    public static final class Token {
        public final String refreshToken;
        public final String accountName;

        Token(String refreshToken, String accountName) {
            this.refreshToken = refreshToken;
            this.accountName = accountName;
        }
    }
}
