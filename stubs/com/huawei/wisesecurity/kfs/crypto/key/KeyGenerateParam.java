// Stands in for the vendor's security SDK (KFS): the alias, size and purpose of a key to generate.
package com.huawei.wisesecurity.kfs.crypto.key;

public class KeyGenerateParam {
    private final String alias;
    private final int keySize;
    private final KfsKeyPurpose purpose;

    public KeyGenerateParam(String alias, int keySize, KfsKeyPurpose purpose) {
        this.alias = alias;
        this.keySize = keySize;
        this.purpose = purpose;
    }

    public String getAlias() {
        return alias;
    }

    public int getKeySize() {
        return keySize;
    }

    public KfsKeyPurpose getPurpose() {
        return purpose;
    }
}
