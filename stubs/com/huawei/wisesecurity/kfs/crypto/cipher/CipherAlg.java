// Stands in for the vendor's security SDK (KFS): cipher algorithms, by JCA transformation.
package com.huawei.wisesecurity.kfs.crypto.cipher;

public enum CipherAlg {
    AES_GCM("AES/GCM/NoPadding");

    private final String transformation;

    CipherAlg(String transformation) {
        this.transformation = transformation;
    }

    public String getTransformation() {
        return transformation;
    }
}
