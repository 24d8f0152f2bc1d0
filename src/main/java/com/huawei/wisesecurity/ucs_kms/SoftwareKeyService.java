/*
 * Performs crypto with raw key bytes that the caller places in the request context, using the kfs
 * AES cipher and signer classes. No keys are stored. Each supported operation first checks the
 * requested algorithm against a single allowed value, and it turns a CryptoException into a
 * UcsException that carries the message. Key lookup, removal, public key export and ECDH always
 * throw, and no method uses its Context or rootPath argument.
 */
package com.huawei.wisesecurity.ucs_kms;

import android.content.Context;

import com.huawei.wisesecurity.kfs.crypto.cipher.CipherAlg;
import com.huawei.wisesecurity.kfs.crypto.cipher.aes.AESCipher;
import com.huawei.wisesecurity.kfs.crypto.signer.SignAlg;
import com.huawei.wisesecurity.kfs.crypto.signer.SignerFactory;
import com.huawei.wisesecurity.kfs.exception.CryptoException;
import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.common.log.LogUcs;
import com.huawei.wisesecurity.ucs.kms.request.KeyAlgorithm;
import com.huawei.wisesecurity.ucs.kms.request.KeyInfo;
import com.huawei.wisesecurity.ucs.kms.request.KmsCryptoCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsEcdhCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsSignCtx;
import com.huawei.wisesecurity.ucs.kms.request.SignAlgorithm;
import com.huawei.wisesecurity.ucs.kms.util.KmsKeyUtil;

import javax.crypto.spec.SecretKeySpec;

/**
 * 软件密钥服务, 使用上下文中传入的密钥进行运算.
 *
 */
public class SoftwareKeyService implements KeyService {
    /**
     * Accepts only the cipher index listed in supportedCipherAlgs, the AES-GCM one; any other
     * index throws before a key is built.
     */
    private void checkCryptoAlg(KmsCryptoCtx ctx) throws UcsException {
        if (!supportedCipherAlgs.contains(ctx.getCryptoAlg())) {
            LogUcs.e("KmsKeyService", "cipher algorithm not support");
            throw new UcsException(4001L,
                    "cipher algorithm not support");
        }
    }

    @Override
    public byte[] encrypt(KmsCryptoCtx ctx, Context context, String rootPath) throws UcsException {
        LogUcs.i("KmsKeyService", "Start to encrypt.");
        checkCryptoAlg(ctx);
        // The context's key bytes are wrapped as an AES key and used with the context's IV; the
        // result is whatever the encrypt handler produces from the source data.
        SecretKeySpec keySpec = new SecretKeySpec(ctx.getKey(), KeyAlgorithm.AES.getAlgName());
        try {
            return new AESCipher.Builder()
                    .withAlg(CipherAlg.AES_GCM)
                    .withKey(keySpec)
                    .withIv(ctx.getIv())
                    .build()
                    .getEncryptHandler()
                    .from(ctx.getSrcData())
                    .to();
        } catch (CryptoException e) {
            LogUcs.e("KmsKeyService", "Failed to encrypt, error: {0}.", e.getMessage() + e.getClass().getName());
            throw new UcsException(4009L, "encrypt data error, " + e.getMessage());
        }
    }

    @Override
    public byte[] ecdh(KmsEcdhCtx ctx, Context context, String keyStoreType) throws UcsException {
        LogUcs.i("KmsKeyService", "Start to ecdh.");
        throw new UcsException(4001L, "Unsupported ecdh.");
    }

    @Override
    public byte[] sign2(KmsSignCtx ctx, Context context, String rootPath) throws UcsException {
        LogUcs.i("KmsKeyService", "Start to sign.");
        // Only SHA256 with ECDSA is accepted, and its index is compared directly rather than
        // through a list.
        if (SignAlgorithm.SHA256_WITH_ECDSA.getAlgIndex() != ctx.getSignAlg()) {
            LogUcs.e("KmsKeyService", "sign algorithm ({0}) not support.", ctx.getSignAlg());
            throw new UcsException(4008L,
                    "verify key algorithm not support");
        }

        try {
            // The context's key bytes are decoded into an EC private key, which then signs the
            // data in a single pass.
            return SignerFactory.getSigner(SignAlgorithm.getSignAlg(ctx.getSignAlg()),
                KmsKeyUtil.generatePrivateKey(ctx.getKey(), KeyAlgorithm.EC_NIST_P.getAlgName()), null)
                .getSignHandler().from(ctx.getData())
                .sign();
        } catch (CryptoException e) {
            LogUcs.e("KmsKeyService", "Failed to verify signature, error: {0}.", e.getMessage());
            throw new UcsException(4004L, "sign error :, " + e.getMessage());
        }
    }

    @Override
    public byte[] getPublicKey(String alias, Context context, String rootPath) throws UcsException {
        LogUcs.i("KmsKeyService", "Start to getPublicKey.");
        throw new UcsException(4001L, "Unsupported getPublicKey.");
    }

    @Override
    public void removeKey(String alias, Context context, String keyStoreType) throws UcsException {
        LogUcs.i("KmsKeyService", "Start to removeKey.");
        throw new UcsException(4001L, "Unsupported removeKey.");
    }

    @Override
    public byte[] decrypt(KmsCryptoCtx ctx, Context context, String rootPath) throws UcsException {
        LogUcs.i("KmsKeyService", "Start to decrypt.");
        // Uses the same algorithm check, key wrapping and IV as encrypt, so data comes back only
        // with the key bytes and IV that encrypted it.
        checkCryptoAlg(ctx);
        SecretKeySpec keySpec = new SecretKeySpec(ctx.getKey(), KeyAlgorithm.AES.getAlgName());
        try {
            return new AESCipher.Builder()
                    .withAlg(CipherAlg.AES_GCM)
                    .withKey(keySpec)
                    .withIv(ctx.getIv())
                    .build()
                    .getDecryptHandler()
                    .from(ctx.getSrcData())
                    .to();
        } catch (CryptoException e) {
            LogUcs.e("KmsKeyService", "Failed to decrypt, error: {0}.", e.getMessage());
            throw new UcsException(4010L, "decrypt data error, " + e.getMessage());
        }
    }

    @Override
    public byte[] hmac(KmsSignCtx ctx, Context context, String rootPath) throws UcsException {
        LogUcs.i("KmsKeyService", "Start to hmac.");
        // Only the HMAC-SHA256 index listed in supportedHmacAlgs passes.
        if (!supportedHmacAlgs.contains(ctx.getSignAlg())) {
            LogUcs.e("KmsKeyService", "hmac algorithm not support");
            throw new UcsException(4008L, "hmac algorithm not support");
        }
        // The key spec's algorithm name and the signer's algorithm both come from the same sign
        // index, so the key and the signer match.
        SecretKeySpec keySpec = new SecretKeySpec(ctx.getKey(), SignAlgorithm.getSignAlgValue(ctx.getSignAlg()));
        SignAlg signAlg = SignAlgorithm.getSignAlg(ctx.getSignAlg());

        try {
            return SignerFactory.getSigner(signAlg, keySpec, null).getSignHandler().from(ctx.getData())
                .sign();
        } catch (CryptoException e) {
            LogUcs.e("KmsKeyService", "Failed to hmac error: {0}.", e.getMessage());
            throw new UcsException(4012L, "hmac error, " + e.getMessage());
        }
    }

    @Override
    public KeyInfo getKeyInfo(String alias, Context context, String rootPath) throws UcsException {
        // Nothing is stored here, so there is no key info to return.
        throw new UcsException(4001L, "Unsupported getKeyInfo.");
    }

    /**
     * Not part of KeyService, so it is reached only through this concrete type. It checks the same
     * single ECDSA index as sign2 and decodes the context's key bytes as an EC public key. The
     * verifier's boolean for the data and signature is returned as is, while a CryptoException
     * becomes a UcsException.
     */
    public boolean verify2(KmsSignCtx ctx) throws UcsException {
        LogUcs.i("KmsKeyService", "Start to verify.");
        if (SignAlgorithm.SHA256_WITH_ECDSA.getAlgIndex() != ctx.getSignAlg()) {
            LogUcs.e("KmsKeyService", "verify algorithm ({0}) not support.", ctx.getSignAlg());
            throw new UcsException(4008L,
                    "verify key algorithm not support");
        }
        try {
            return SignerFactory.getSigner(SignAlgorithm.getSignAlg(ctx.getSignAlg()),
                KmsKeyUtil.generatePublicKey(ctx.getKey(), KeyAlgorithm.EC_NIST_P.getAlgName()), null)
                .getVerifyHandler().fromData(ctx.getData())
                .verify(ctx.getSignature());
        } catch (CryptoException e) {
            LogUcs.e("KmsKeyService", "Failed to verify signature, error: {0}.", e.getMessage());
            throw new UcsException(4005L, " verify error :, " + e.getMessage());
        }
    }
}
