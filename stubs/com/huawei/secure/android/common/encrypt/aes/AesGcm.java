// Stands in for the vendor's secure-coding SDK: AES-GCM on strings with a hex key; the output is
// hex of a random 12-byte IV followed by the ciphertext. The work is done by javax.crypto.
package com.huawei.secure.android.common.encrypt.aes;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.secure.android.common.encrypt.utils.EncryptUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesGcm {
    private static final String TAG = "AesGcm";
    private static final int IV_LEN = 12;

    private AesGcm() {
    }

    public static String encrypt(String content, String hexKey) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(hexKey)) {
            return "";
        }
        try {
            return encrypt(content, new SecretKeySpec(EncryptUtil.fromHex(hexKey), "AES"));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "encrypt failed: " + e.getMessage());
            return "";
        }
    }

    public static String decrypt(String content, String hexKey) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(hexKey)) {
            return "";
        }
        try {
            return decrypt(content, new SecretKeySpec(EncryptUtil.fromHex(hexKey), "AES"));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "decrypt failed: " + e.getMessage());
            return "";
        }
    }

    /** Encrypts with any AES key, a key store key included. */
    public static String encrypt(String content, Key key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] body = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return EncryptUtil.toHex(out);
    }

    public static String decrypt(String content, Key key) throws GeneralSecurityException {
        byte[] in = EncryptUtil.fromHex(content);
        if (in.length <= IV_LEN) {
            throw new GeneralSecurityException("ciphertext too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LEN));
        return new String(cipher.doFinal(in, IV_LEN, in.length - IV_LEN), StandardCharsets.UTF_8);
    }
}
