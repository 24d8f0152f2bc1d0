// Stands in for the vendor's security SDK (UCS KMS): the signature and MAC algorithms of its key service.
package com.huawei.wisesecurity.ucs.kms.request;

import com.huawei.wisesecurity.kfs.crypto.signer.SignAlg;

public enum SignAlgorithm {
    SHA256_WITH_ECDSA(1, "SHA256withECDSA", SignAlg.ECDSA),
    HMAC_SHA256(2, "HmacSHA256", SignAlg.HMAC_SHA256);

    private final int algIndex;
    private final String algValue;
    private final SignAlg signAlg;

    SignAlgorithm(int algIndex, String algValue, SignAlg signAlg) {
        this.algIndex = algIndex;
        this.algValue = algValue;
        this.signAlg = signAlg;
    }

    public int getAlgIndex() {
        return algIndex;
    }

    public String getAlgValue() {
        return algValue;
    }

    private static SignAlgorithm of(int index) {
        for (SignAlgorithm alg : values()) {
            if (alg.algIndex == index) {
                return alg;
            }
        }
        return null;
    }

    public static SignAlg getSignAlg(int index) {
        SignAlgorithm alg = of(index);
        return alg == null ? null : alg.signAlg;
    }

    public static String getSignAlgValue(int index) {
        SignAlgorithm alg = of(index);
        return alg == null ? null : alg.algValue;
    }
}
