// Stands in for the vendor's secure-coding SDK: AES-GCM on strings with a key kept in the Android
// key store under an alias (created on first use). Where the platform has no AndroidKeyStore (a host
// JVM), the key is a JDK AES key kept under its alias for the life of the process, as the device's
// key store would keep it. Answers "" when encryption or decryption fails.
package com.huawei.secure.android.common.encrypt.keystore.aes;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.secure.android.common.encrypt.aes.AesGcm;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;

public final class AesGcmKS {
    private static final String TAG = "AesGcmKS";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    private AesGcmKS() {
    }

    /** The keys of a host without AndroidKeyStore, by alias. */
    private static final Map<String, Key> HOST_KEYS = new HashMap<>();

    private static synchronized Key getOrCreateKey(String alias) throws Exception {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        } catch (KeyStoreException e) {
            Key key = HOST_KEYS.get(alias);
            if (key == null) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
                generator.init(256);
                key = generator.generateKey();
                HOST_KEYS.put(alias, key);
            }
            return key;
        }
        keyStore.load(null);
        Key key = keyStore.getKey(alias, null);
        if (key != null) {
            return key;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    public static String encrypt(String alias, String content) {
        if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(content)) {
            return "";
        }
        try {
            return AesGcm.encrypt(content, getOrCreateKey(alias));
        } catch (Exception e) {
            Log.e(TAG, "encrypt failed: " + e.getMessage());
            return "";
        }
    }

    public static String decrypt(String alias, String content) {
        if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(content)) {
            return "";
        }
        try {
            return AesGcm.decrypt(content, getOrCreateKey(alias));
        } catch (Exception e) {
            Log.e(TAG, "decrypt failed: " + e.getMessage());
            return "";
        }
    }
}
