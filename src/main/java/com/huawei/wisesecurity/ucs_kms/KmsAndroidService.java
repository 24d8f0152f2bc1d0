/*
 * Runs KMS key operations on keys held in the Android keystore. Every operation forms the keystore
 * alias as callerLocalId + "_" + alias, the same string under which KmsKeyUtil finds the
 * shared-preferences record holding the key type. Encrypt and decrypt validate and adjust the
 * context in checkCryptoParams, load the key through KmsKeyUtil.loadKey and run a Cipher with GCM
 * parameters; sign2, hmac, getPublicKey and getKeyInfo open the keystore directly. Checked
 * failures are logged and rethrown as UcsException with a per-operation code, while UcsExceptions
 * raised inside the try blocks pass through unchanged.
 */
package com.huawei.wisesecurity.ucs_kms;

import android.content.Context;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.common.log.LogUcs;
import com.huawei.wisesecurity.ucs.common.utils.SpUtil;
import com.huawei.wisesecurity.ucs.kms.request.CipherAlgorithm;
import com.huawei.wisesecurity.ucs.kms.request.KeyAlgorithm;
import com.huawei.wisesecurity.ucs.kms.request.KeyInfo;
import com.huawei.wisesecurity.ucs.kms.request.KmsCryptoCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsEcdhCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsSignCtx;
import com.huawei.wisesecurity.ucs.kms.request.SignAlgorithm;
import com.huawei.wisesecurity.ucs.kms.util.KmsKeyUtil;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;

/**
 *
 * KMS service that executes key operations with the Android keystore
 *
 */
public class KmsAndroidService implements KeyService {

    /**
     * Mutates the caller's context: after the algorithm check the tag length is forced to 128 bits
     * whatever it held before, and encrypt and decrypt put that value into the GCMParameterSpec. A
     * null or wrong-length IV, say 16 bytes, then fails with 4014.
     */
    private void checkCryptoParams(KmsCryptoCtx context) throws UcsException {
        // Only the supported cipher algorithms are accepted.
        if (!supportedCipherAlgs.contains(context.getCryptoAlg())) {
            LogUcs.e("KmsAndroidService", "cipher algorithm not support");
            throw new UcsException(4001L, "cipher algorithm not support");
        }

        // tagLen unit is bits, one byte is eight bits
        context.setTagLen(128);

        // Only 12-byte IVs are supported.
        if (context.getIv() == null || 12 != context.getIv().length) {
            LogUcs.e("KmsAndroidService", "only 12 bytes long IV supported");
            throw new UcsException(4014L, "only 12 bytes long IV supported");
        }
    }

    /**
     * Processes the whole source data in one doFinal call; with a GCM transformation the JCE
     * appends the tag to the ciphertext, so 100 input bytes with the 128-bit tag give 116 output
     * bytes.
     */
    @Override
    public byte[] encrypt(KmsCryptoCtx context, Context ctx, String callerLocalId) throws UcsException {
        LogUcs.i("KmsAndroidService", "Start to encrypt.");
        checkCryptoParams(context);
        try {
            // loadKey picks a keystore secret key or a certificate public key from the stored key
            // type; its UcsException codes 4013 and 4006 are not in the catch list and reach the
            // caller as they are.
            Key key = KmsKeyUtil.loadKey(callerLocalId + "_" + context.getAlias(), ctx);
            Cipher cipher = Cipher.getInstance(
                    CipherAlgorithm.getCipherAlgValue(context.getCryptoAlg()).getTransformation());
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(context.getTagLen(), context.getIv()));

            // AAD has to be supplied before doFinal processes the data, which this order keeps;
            // without AAD only the data is authenticated.
            if (context.getAad() != null) {
                cipher.updateAAD(context.getAad());
            }
            return cipher.doFinal(context.getSrcData());
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException
                | UnrecoverableEntryException | JSONException | NoSuchPaddingException | InvalidKeyException
                | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException
                | ClassCastException e) {
            // Every listed failure, including a cast failure on an entry that is not a key pair,
            // collapses into 4009 with the original message.
            LogUcs.e("KmsAndroidService", "Failed to encrypt, error: {0}.", e.getMessage());
            throw new UcsException(4009L, "encrypt data error, " + e.getMessage());
        }
    }

    /**
     * Always fails with 4001; this service offers no ECDH.
     */
    @Override
    public byte[] ecdh(KmsEcdhCtx context, Context ctx, String callerLocalId) throws UcsException {
        LogUcs.i("KmsAndroidService", "Start to ecdh.");
        throw new UcsException(4001L, "Unsupported ecdh alg.");
    }

    @Override
    public byte[] sign2(KmsSignCtx context, Context ctx, String callerLocalId) throws UcsException {
        LogUcs.i("KmsAndroidService", "Start to sign.");
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // A secret-key entry makes this cast throw ClassCastException, reported as 4004 like
            // other signing failures.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(callerLocalId + "_" + context.getAlias(), null);

            // SignAlgorithm maps the context's algorithm to a JCA signature name, and the whole
            // data array is signed in a single update.
            Signature signature = Signature.getInstance(SignAlgorithm.getSignAlgValue(context.getSignAlg()));
            signature.initSign(privateKey);
            signature.update(context.getData());
            LogUcs.i("KmsAndroidService", "End to sign.");
            return signature.sign();
        } catch (NoSuchAlgorithmException | SignatureException | KeyStoreException | CertificateException | IOException
                | UnrecoverableKeyException | InvalidKeyException | ClassCastException e) {
            LogUcs.e("KmsAndroidService", "Sign data error. {0} {1}", e.getClass().getSimpleName(), e.getMessage());
            throw new UcsException(4004L, "Sign data error. " + e.getMessage());
        }
    }

    @Override
    public byte[] getPublicKey(String alias, Context ctx, String callerLocalId) throws UcsException {
        LogUcs.i("KmsAndroidService", "Start to getPublicKey.");
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // getCertificate returns null for an unknown alias; the 4006 thrown for that is not
            // caught below, so in that case the shared-preferences record is kept.
            Certificate certificate = keyStore.getCertificate(callerLocalId + "_" + alias);
            if (certificate == null) {
                throw new UcsException(4006L, "Get publicKey error. Unknown public key.");
            }
            LogUcs.i("KmsAndroidService", "End to getPublicKey.");
            return certificate.getPublicKey().getEncoded();
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
            LogUcs.e("KmsAndroidService", "Get publicKey error. {0} {1}", e.getClass().getSimpleName(), e.getMessage());
            // On keystore errors the key-type record for this alias is deleted before rethrowing
            // 4006, so a later loadKey for it fails on the missing record.
            SpUtil.remove(callerLocalId + "_" + alias, ctx);
            throw new UcsException(4006L, "Get publicKey error. " + e.getMessage());
        }
    }

    @Override
    public void removeKey(String alias, Context ctx, String callerLocalId) throws UcsException {
        LogUcs.i("KmsAndroidService", "Start to removeKey.");
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // The keystore entry goes first; if deleteEntry throws, the record is left in place
            // and the error is reported as 4007.
            keyStore.deleteEntry(callerLocalId + "_" + alias);
            SpUtil.remove(callerLocalId + "_" + alias, ctx);
            LogUcs.i("KmsAndroidService", "End to removeKey.");
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
            LogUcs.e("KmsAndroidService", "Remove Key error. {0} {1}", e.getClass().getSimpleName(), e.getMessage());

            throw new UcsException(4007L, "Remove Key error. " + e.getMessage());
        }

    }

    /**
     * Mirrors encrypt in DECRYPT_MODE; with GCM, a wrong key, IV or AAD, or altered ciphertext,
     * fails tag checking with AEADBadTagException, a BadPaddingException, reported as 4010.
     */
    @Override
    public byte[] decrypt(KmsCryptoCtx context, Context ctx, String callerLocalId) throws UcsException {
        LogUcs.i("KmsAndroidService", "Start to decrypt.");
        checkCryptoParams(context);
        try {
            Key key = KmsKeyUtil.loadKey(callerLocalId + "_" + context.getAlias(), ctx);
            Cipher cipher = Cipher.getInstance(
                    CipherAlgorithm.getCipherAlgValue(context.getCryptoAlg()).getTransformation());
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(context.getTagLen(), context.getIv()));

            if (context.getAad() != null) {
                cipher.updateAAD(context.getAad());
            }
            return cipher.doFinal(context.getSrcData());
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException
                | UnrecoverableEntryException | JSONException | NoSuchPaddingException | InvalidKeyException
                | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException
                | ClassCastException e) {
            LogUcs.e("KmsAndroidService", "Failed to decrypt, error: {0}.", e.getMessage());
            throw new UcsException(4010L, "decrypt data error, " + e.getMessage());
        }

    }

    @Override
    public byte[] hmac(KmsSignCtx context, Context ctx, String callerLocalId) throws UcsException {
        LogUcs.i("KmsAndroidService", "Start to hmac.");
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Entries that are not secret keys fail this cast and are reported as 4012; the Mac
            // name comes from the same SignAlgorithm mapping as sign2.
            SecretKey secretKey = (SecretKey) keyStore.getKey(callerLocalId + "_" + context.getAlias(), null);
            Mac mac = Mac.getInstance(SignAlgorithm.getSignAlgValue(context.getSignAlg()));
            mac.init(secretKey);
            mac.update(context.getData());
            return mac.doFinal();
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException
                | UnrecoverableKeyException | InvalidKeyException | ClassCastException e) {
            LogUcs.e("KmsAndroidService", "Sign data error. {0} {1}", e.getClass().getSimpleName(), e.getMessage());
            throw new UcsException(4012L, "Sign data error, " + e.getMessage());
        }
    }

    @Override
    public KeyInfo getKeyInfo(String alias, Context ctx, String callerLocalId) throws UcsException {
        LogUcs.i("KmsAndroidService", "Start to getKeyInfo.");
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // getKey returns null for an unknown alias, giving 4105; being a UcsException it
            // bypasses the catch below and keeps that code instead of 4006.
            Key key = keyStore.getKey(callerLocalId + "_" + alias, null);
            if (key == null) {
                throw new UcsException(4105L, "keyInfo is null, alias is: " + alias);
            }
            KeyInfo keyInfo = new KeyInfo();
            // The returned alias is the caller's own, without the callerLocalId prefix used for
            // the lookup.
            keyInfo.setAlias(alias);
            // The algorithm is derived from the key's JCA name, and the store type is always 2 for
            // keys served here.
            keyInfo.setKeyAlgorithm(KeyAlgorithm.getKeyAlgorithm(key.getAlgorithm()));
            keyInfo.setStoreType(2);
            LogUcs.i("KmsAndroidService", "End to getKeyInfo.");
            return keyInfo;
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException
                | UnrecoverableKeyException e) {
            LogUcs.e("KmsAndroidService", "Get KeyInfo error. {0} {1}", e.getClass().getSimpleName(), e.getMessage());
            throw new UcsException(4006L, "Get KeyInfo error. " + e.getMessage());
        }
    }
}
