// Stands in for the vendor's security SDK (KFS): generates an EC key pair in the Android key store.
package com.huawei.wisesecurity.kfs.crypto.key;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.huawei.wisesecurity.kfs.exception.CryptoException;
import com.huawei.wisesecurity.kfs.exception.KfsException;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;

public class ECKeyStoreKeyManager extends KeyStoreKeyManager {
    @Override
    public void generate(KeyGenerateParam param) throws KfsException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(param.getAlias(), param.getPurpose().getValue())
                    .setKeySize(param.getKeySize())
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            generator.generateKeyPair();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoException("generate EC key failed: " + e.getMessage(), e);
        }
    }
}
