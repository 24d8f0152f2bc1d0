/*
 * Encrypts and decrypts strings with AES-GCM and chooses the key by platform version. On Android
 * 6.0 (API 23) and later it uses a keystore-based key under the alias "panshi_ks"; below that it
 * uses a work key from RootKeyManager. The two branches use different keys, so decrypt only reads
 * text that encrypt produced on the same branch.
 */
package com.huawei.hms.network.networkkit.api;

import android.os.Build;
import android.text.TextUtils;

import com.huawei.secure.android.common.encrypt.aes.AesGcm;
import com.huawei.secure.android.common.encrypt.keystore.aes.AesGcmKS;

public class PanshiEncryptUtil {
    private static final String TAG = "PanshiEncryptUtil";

    public static String decrypt(String content) {

        String decryptionResult;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            decryptionResult = AesGcmKS.decrypt("panshi_ks", content);
        } else {
            String workKey = RootKeyManager.getInstance().getWorkKey();
            if (TextUtils.isEmpty(workKey)) {
                NetworkLogger.logInfo(TAG, " Exception: workKey is null ", true);

                // A missing work key returns an empty string instead of throwing, so an empty
                // return is how a missing key shows up.
                return "";
            }

            decryptionResult = AesGcm.decrypt(content, workKey);
        }
        NetworkLogger.logInfo(TAG, " decrypt before = " + content, false);
        NetworkLogger.logInfo(TAG, " decrypt success ", true);
        return decryptionResult;
    }

    public static String encrypt(String content) {
        NetworkLogger.logInfo(TAG, "enter gcmEncrypt", true);
        String encryptionResult;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            encryptionResult = AesGcmKS.encrypt("panshi_ks", content);
        } else {
            NetworkLogger.logInfo(TAG, " encrypt: < android 6.0 ", true);
            String workKey = RootKeyManager.getInstance().getWorkKey();
            if (TextUtils.isEmpty(workKey)) {
                NetworkLogger.logInfo(TAG, " Exception: WorkKey is null ", true);

                // Same empty-string result as in decrypt when no work key exists.
                return "";
            }
            encryptionResult = AesGcm.encrypt(content, workKey);
        }
        NetworkLogger.logInfo(TAG, " encrypt after = " + encryptionResult, false);
        return encryptionResult;
    }

}
