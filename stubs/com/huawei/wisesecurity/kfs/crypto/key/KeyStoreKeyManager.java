// Stands in for the vendor's security SDK (KFS): a generator of keys in the Android key store.
package com.huawei.wisesecurity.kfs.crypto.key;

import com.huawei.wisesecurity.kfs.exception.KfsException;

public abstract class KeyStoreKeyManager {
    public abstract void generate(KeyGenerateParam param) throws KfsException;
}
