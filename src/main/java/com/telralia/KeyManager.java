/*
 * Supplies the 64-byte key for the encrypted Realm and stores it in private SharedPreferences only
 * in encrypted form. The key is wrapped with an AES-GCM key held in the Android Keystore, and the
 * ciphertext and its IV are saved Base64-encoded under separate preference keys. getRealmKey
 * returns the stored key when it decrypts. Otherwise it generates and wraps a new random key, or
 * returns null if that key cannot be stored.
 */
package com.telralia;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import io.sentry.Sentry;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class KeyManager {

    Context context;
    static String CALLER_ID_PREFS = "CALLER_ID_PREFS";
    static String CALLER_ID_ENCRYPTION_KEY = "CALLER_ID_ENCRYPTION_KEY";
    static String CALLER_ID_REALM_KEY = "CALLER_ID_REALM_KEY";
    static String INITIALISATION_VECTOR = "INITIALISATION_VECTOR";


    KeyManager(Context context) {
        this.context = context;
    }

    /**
     * Generating a key under the same alias replaces the earlier keystore key. The IV and the
     * ciphertext are written together, and commit writes them synchronously. Any failure is
     * reported to Sentry and returns false.
     */
    private Boolean encrypt(byte[] data, SharedPreferences prefs) {

        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            keyGen.init(new KeyGenParameterSpec.Builder(CALLER_ID_ENCRYPTION_KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());

            SecretKey secretKey = keyGen.generateKey();

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            // The cipher chooses a random IV; it is stored because decrypt must use the same one.
            byte[] iv = cipher.getIV();

            byte[] encryption = cipher.doFinal(data);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(INITIALISATION_VECTOR, Base64.encodeToString(iv, Base64.NO_WRAP));
            editor.putString(CALLER_ID_REALM_KEY, Base64.encodeToString(encryption, Base64.NO_WRAP));
            editor.commit();

        } catch (Exception e) {
            Sentry.captureException(e);
            return false;
        }
        return true;
    }

    /**
     * Returns null on any failure, for example a missing IV, no keystore entry (getSecretKey then
     * throws), or a GCM tag mismatch caused by altered stored data.
     */
    private byte[] decrypt(String encryptedText, SharedPreferences prefs) {
        byte[] response = null;
        try {
            String iVector = prefs.getString(INITIALISATION_VECTOR,null);
            byte[] iv = Base64.decode(iVector, Base64.NO_WRAP);

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry(CALLER_ID_ENCRYPTION_KEY, null);
            SecretKey secretKey = secretKeyEntry.getSecretKey();

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the authentication tag length in bits, and it must match the tag appended
            // when encrypting.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);

            byte[] decodedData = Base64.decode(encryptedText, Base64.NO_WRAP);
            response = cipher.doFinal(decodedData);
        } catch (Exception e) {
            Sentry.captureException(e);
        }

        return response;
    }
    

    public byte[] getRealmKey(){

        byte[] response = null;
        SharedPreferences prefs = this.context.getSharedPreferences(CALLER_ID_PREFS, Context.MODE_PRIVATE);
        Boolean previouslyEncrypted = prefs.contains(CALLER_ID_REALM_KEY);

        byte[] decryptedKey = null;
        String encryptedKey = null;

        if(previouslyEncrypted){
            encryptedKey = prefs.getString(CALLER_ID_REALM_KEY, null);
            if(encryptedKey != null){
                decryptedKey = decrypt(encryptedKey, prefs);
            }
        }

        // If a stored entry is present but does not decrypt, for example because the keystore key
        // is gone, a new key is generated, so the caller gets a different key than before.
        Boolean hasValidPrefs = previouslyEncrypted && decryptedKey!=null;

        if(hasValidPrefs){
            response = decryptedKey;
        }
        else{
            final int REALM_KEY_LENGTH = 64;
            byte[] newKey = new byte[REALM_KEY_LENGTH];

            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(newKey);

            Boolean encrypted = encrypt(newKey, prefs);
            // When storing fails, response stays null rather than returning a key that could not
            // be read back later.
            if(encrypted){
                response = newKey;
            }
        }

        return response;

    }

}
