/*
 * Creates an AES key inside the Android keystore under the given alias after checking that the
 * size is 128, 192 or 256 bits; nothing is returned, as later operations find the key by alias.
 */
package com.huawei.wisesecurity.ucs_kms;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class AesKeyGenerator implements KeyGenStrategy {
    private List<Integer> aesKeySizes = Arrays.asList(128, 192, 256);

    @Override
    public void generate(String alias, int keySize) throws UcsException {

        // Any other size, such as 512, fails with 4014 before the keystore is touched.
        if (!aesKeySizes.contains(keySize)) {
            throw new UcsException(4014L, "Aes key size invalid.");
        }

        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // The key works with GCM or CBC, with no padding or PKCS7. Randomized encryption is
            // not required, so callers may pass their own IV, as the 12-byte IV checked in
            // KmsAndroidService needs.
            keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                            | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setDigests("SHA-256", "SHA-384", "SHA-512")
                    .setKeySize(keySize)
                    .setRandomizedEncryptionRequired(false)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM, KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE,
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            SecretKey key = keyGenerator.generateKey();
            if (key == null) {
                throw new UcsException(4002L, "Generate key with aes error.");
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            throw new UcsException(4002L,
                    "Generate key with aes error. " + e.getMessage());
        }

    }
}
