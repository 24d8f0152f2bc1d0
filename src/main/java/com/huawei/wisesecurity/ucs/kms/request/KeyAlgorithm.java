/*
 * Lists the key algorithms the KMS accepts, each with a public index, an inner index, a provider
 * algorithm name and a digest name, and resolves an algorithm either from its inner index or from
 * its name.
 */
package com.huawei.wisesecurity.ucs.kms.request;

import android.text.TextUtils;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;

/**
 * algorithm used in kms
 */
public enum KeyAlgorithm {
    /**
     * algorithm enum
     */
    EC_NIST_P(1, 2, "EC", ""),
    AES(2, 5, "AES", ""),
    HMAC_SHA256(3, 6, "HmacSHA256", "SHA-256");

    /**
     * index and innerIndex differ for every constant, for example AES has index 2 and innerIndex
     * 5, and only innerIndex is matched by getKeyAlgorithm(int).
     */
    int index;
    String algName;
    /**
     * Empty for EC_NIST_P and AES; only HMAC_SHA256 names a digest.
     */
    String digests;
    int innerIndex;

    private KeyAlgorithm(int index, int innerIndex, String algName, String digests) {
        this.index = index;
        this.algName = algName;
        this.digests = digests;
        this.innerIndex = innerIndex;
    }

    /**
     * get key algorithem
     * @param innerIndex key index
     * @return algorithem
     * @throws UcsException ucs exception
     */
    public static KeyAlgorithm getKeyAlgorithm(int innerIndex) throws UcsException {
        KeyAlgorithm[] values = values();
        // Linear scan over the constants; an inner index no constant holds, such as 1, throws
        // 4001.
        for (KeyAlgorithm keyAlgorithm : values) {
            if (keyAlgorithm.getInnerIndex() == innerIndex) {
                return keyAlgorithm;
            }
        }
        throw new UcsException(4001L, "algorithm not support");
    }

    /**
     * get key algorithem by string
     * @param name algorithem string
     * @return algorithem
     * @throws UcsException ucs exception
     */
    public static KeyAlgorithm getKeyAlgorithm(String name) throws UcsException {
        if (TextUtils.isEmpty(name)) {
            throw new UcsException(4001L, "algorithm is empty.");
        }
        KeyAlgorithm[] values = values();
        // Matching ignores case, so "hmacsha256" resolves to HMAC_SHA256; null or empty names were
        // already rejected above with their own message.
        for (KeyAlgorithm keyAlgorithm : values) {
            if (keyAlgorithm.algName.equalsIgnoreCase(name)) {
                return keyAlgorithm;
            }
        }
        throw new UcsException(4001L, "algorithm not support");
    }

    public String getAlgName() {
        return this.algName;
    }

    public String getDigests() {
        return this.digests;
    }

    public int getIndex() {
        return this.index;
    }

    public int getInnerIndex() {
        return this.innerIndex;
    }
}
