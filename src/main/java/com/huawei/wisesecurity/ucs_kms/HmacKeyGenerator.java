/*
 * Creates an HMAC key in the Android keystore under the given alias, where later Mac operations
 * find it by the same alias.
 */
package com.huawei.wisesecurity.ucs_kms;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class HmacKeyGenerator implements KeyGenStrategy {

    @Override
    public void generate(String alias, int keySize) throws UcsException {
        // Accepts whole-byte sizes from 256 to 512 bits: 256 and 264 pass, 260 fails the
        // multiple-of-8 test and 520 is above the range.
        if (keySize < 256 || keySize > 512 || (keySize % 8) != 0) {
            throw new UcsException(4014L, "Hmac key size invalid.");
        }

        try {
            // The algorithm is HmacSHA256 whatever size is requested, and SHA-256 is the only
            // digest set below.
            KeyGenerator keyGenerator = KeyGenerator.getInstance("HmacSHA256", "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                            | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setDigests("SHA-256")
                    .setKeySize(keySize)
                    .build());
            SecretKey key = keyGenerator.generateKey();
            if (key == null) {
                throw new UcsException(4002L, "Generate key with Hmac error.");
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            // Lookup and parameter failures become 4002 with the cause's message appended.
            throw new UcsException(4002L,
                    "Generate key with Hmac error. " + e.getMessage());
        }

    }
}
