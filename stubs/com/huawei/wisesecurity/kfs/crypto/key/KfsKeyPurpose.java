// Stands in for the vendor's security SDK (KFS): what a key store key may be used for.
package com.huawei.wisesecurity.kfs.crypto.key;

import android.security.keystore.KeyProperties;

public enum KfsKeyPurpose {
    PURPOSE_SIGN(KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY);

    private final int value;

    KfsKeyPurpose(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
