// Stands in for the vendor's security SDK (KFS) digest helper; the work is done by java.security.MessageDigest.
package com.huawei.wisesecurity.kfs.crypto.digest;

import com.huawei.wisesecurity.kfs.exception.CryptoException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class KfsDigest {
    private final DigestAlg alg;
    private byte[] input;

    private KfsDigest(DigestAlg alg) {
        this.alg = alg;
    }

    public static KfsDigest getDigestHandler(DigestAlg alg) {
        return new KfsDigest(alg);
    }

    public KfsDigest from(String data) {
        this.input = data.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    public String digestHex() throws CryptoException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(alg.getName()).digest(input)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException("digest failed: " + e.getMessage(), e);
        }
    }
}
