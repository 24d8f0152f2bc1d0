// Stands in for the vendor's security SDK (KFS) signer factory; the work is done by
// java.security.Signature (signatures) and javax.crypto.Mac (MACs).
package com.huawei.wisesecurity.kfs.crypto.signer;

import com.huawei.wisesecurity.kfs.exception.CryptoException;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Mac;

public final class SignerFactory {
    private final SignAlg alg;
    private final Key key;
    private final AlgorithmParameterSpec spec;

    private SignerFactory(SignAlg alg, Key key, AlgorithmParameterSpec spec) {
        this.alg = alg;
        this.key = key;
        this.spec = spec;
    }

    public static SignerFactory getSigner(SignAlg alg, Key key, AlgorithmParameterSpec spec) {
        return new SignerFactory(alg, key, spec);
    }

    public SignHandler getSignHandler() {
        return new SignHandler();
    }

    public VerifyHandler getVerifyHandler() {
        return new VerifyHandler();
    }

    private byte[] compute(byte[] data) throws GeneralSecurityException {
        if (alg.isMac()) {
            Mac mac = Mac.getInstance(alg.getName());
            mac.init(key, spec);
            return mac.doFinal(data);
        }
        Signature signature = Signature.getInstance(alg.getName());
        if (spec != null) {
            signature.setParameter(spec);
        }
        signature.initSign((PrivateKey) key);
        signature.update(data);
        return signature.sign();
    }

    /** Signs (or MACs) the data given with from(). */
    public final class SignHandler {
        private byte[] data;

        public SignHandler from(byte[] data) {
            this.data = data;
            return this;
        }

        public byte[] sign() throws CryptoException {
            try {
                return compute(data);
            } catch (GeneralSecurityException | RuntimeException e) {
                throw new CryptoException("sign failed: " + e.getMessage(), e);
            }
        }
    }

    /** Checks a signature (or MAC) over the data given with fromData(). */
    public final class VerifyHandler {
        private byte[] data;

        public VerifyHandler fromData(byte[] data) {
            this.data = data;
            return this;
        }

        public boolean verify(byte[] expected) throws CryptoException {
            try {
                if (alg.isMac()) {
                    return Arrays.equals(compute(data), expected);
                }
                Signature signature = Signature.getInstance(alg.getName());
                if (spec != null) {
                    signature.setParameter(spec);
                }
                signature.initVerify((PublicKey) key);
                signature.update(data);
                return signature.verify(expected);
            } catch (GeneralSecurityException | RuntimeException e) {
                throw new CryptoException("verify failed: " + e.getMessage(), e);
            }
        }
    }
}
