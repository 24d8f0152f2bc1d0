// Stands in for the vendor's security SDK (KFS) AES cipher builder; the work is done by javax.crypto.
package com.huawei.wisesecurity.kfs.crypto.cipher.aes;

import com.huawei.wisesecurity.kfs.crypto.cipher.CipherAlg;
import com.huawei.wisesecurity.kfs.exception.CryptoException;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public final class AESCipher {
    private static final int GCM_TAG_BITS = 128;

    private final CipherAlg alg;
    private final Key key;
    private final byte[] iv;

    private AESCipher(Builder builder) {
        this.alg = builder.alg;
        this.key = builder.key;
        this.iv = builder.iv;
    }

    public Handler getEncryptHandler() {
        return new Handler(Cipher.ENCRYPT_MODE);
    }

    public Handler getDecryptHandler() {
        return new Handler(Cipher.DECRYPT_MODE);
    }

    /** Takes the input with from() and runs the cipher in to(). */
    public final class Handler {
        private final int mode;
        private byte[] input;

        private Handler(int mode) {
            this.mode = mode;
        }

        public Handler from(byte[] data) {
            this.input = data;
            return this;
        }

        public byte[] to() throws CryptoException {
            try {
                Cipher cipher = Cipher.getInstance(alg.getTransformation());
                cipher.init(mode, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
                return cipher.doFinal(input);
            } catch (GeneralSecurityException | RuntimeException e) {
                throw new CryptoException("AES " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt")
                        + " failed: " + e.getMessage(), e);
            }
        }
    }

    public static final class Builder {
        private CipherAlg alg = CipherAlg.AES_GCM;
        private Key key;
        private byte[] iv;

        public Builder withAlg(CipherAlg alg) {
            this.alg = alg;
            return this;
        }

        public Builder withKey(Key key) {
            this.key = key;
            return this;
        }

        public Builder withIv(byte[] iv) {
            this.iv = iv;
            return this;
        }

        public AESCipher build() {
            return new AESCipher(this);
        }
    }
}
