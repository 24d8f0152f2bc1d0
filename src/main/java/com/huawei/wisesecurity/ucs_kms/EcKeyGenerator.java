/*
 * Creates an EC key pair for signing in the Android keystore through the KFS ECKeyStoreKeyManager,
 * accepting only a 256-bit size.
 */
package com.huawei.wisesecurity.ucs_kms;

import com.huawei.wisesecurity.kfs.crypto.key.ECKeyStoreKeyManager;
import com.huawei.wisesecurity.kfs.crypto.key.KeyGenerateParam;
import com.huawei.wisesecurity.kfs.crypto.key.KeyStoreKeyManager;
import com.huawei.wisesecurity.kfs.crypto.key.KfsKeyPurpose;
import com.huawei.wisesecurity.kfs.exception.KfsException;
import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.common.log.LogUcs;

public class EcKeyGenerator implements KeyGenStrategy {

    @Override
    public void generate(String alias, int keySize) throws UcsException {
        // Any other size, for example 384, fails with 4014 before the key manager is created.
        if (keySize != 256) {
            throw new UcsException(4014L, "EC NIST P key size invalid.");
        }
        KeyStoreKeyManager keyStoreKeyManager = new ECKeyStoreKeyManager();
        try {
            keyStoreKeyManager.generate(new KeyGenerateParam(alias, keySize, KfsKeyPurpose.PURPOSE_SIGN));
        } catch (KfsException e) {
            LogUcs.e("EcGenerateKey", "android generateKey error ", e);
            throw new UcsException(4002L,
                    "Generate key with ec error. " + e.getMessage());
        }
    }
}
