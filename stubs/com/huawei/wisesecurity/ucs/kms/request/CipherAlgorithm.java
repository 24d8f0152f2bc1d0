// Stands in for the vendor's security SDK (UCS KMS): the cipher algorithms of its key service.
package com.huawei.wisesecurity.ucs.kms.request;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;

public enum CipherAlgorithm {
    AES_GCM(1, "AES/GCM/NoPadding");

    private final int index;
    private final String transformation;

    CipherAlgorithm(int index, String transformation) {
        this.index = index;
        this.transformation = transformation;
    }

    public int getIndex() {
        return index;
    }

    public String getTransformation() {
        return transformation;
    }

    public static CipherAlgorithm getCipherAlgValue(int index) throws UcsException {
        for (CipherAlgorithm alg : values()) {
            if (alg.index == index) {
                return alg;
            }
        }
        throw new UcsException(4001L, "cipher algorithm not support");
    }
}
