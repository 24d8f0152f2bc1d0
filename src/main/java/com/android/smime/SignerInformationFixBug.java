/*
 * Verifies one CMS signer's signature with Bouncy Castle in two steps. The public verify gets a
 * ContentVerifier from the supplied SignerInformationVerifier and writes the DER-encoded signed
 * attributes into it. Only if that succeeds does it call the private verify. That step rejects a
 * countersignature found among the signed attributes, or an empty one among the unsigned
 * attributes. It then checks the signature through the ContentVerifier, or, for a raw verifier,
 * against the digest, which is wrapped in DigestInfo for RSA. A static table maps RSA-family
 * algorithm OIDs to the name RSA.
 */
package com.android.smime;

import com.android.baseutils.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.eac.EACObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RawContentVerifier;

public class SignerInformationFixBug {
    private static final String TAG = "SignerInformationFixBug";
    /**
     * Keyed by dotted OID string; filled once in the static block and only read afterwards.
     */
    private static final Map<String, String> ENCRYPTION_ALGS = new HashMap<>();

    static {
      // Every OID registered here maps to RSA; any other OID passes through getEncryptionAlgName
      // unchanged.
      addEntries(OIWObjectIdentifiers.md4WithRSA, "RSA");
      addEntries(OIWObjectIdentifiers.md4WithRSAEncryption, "RSA");
      addEntries(OIWObjectIdentifiers.md5WithRSA, "RSA");
      addEntries(OIWObjectIdentifiers.sha1WithRSA, "RSA");
      addEntries(PKCSObjectIdentifiers.md2WithRSAEncryption, "RSA");
      addEntries(PKCSObjectIdentifiers.md4WithRSAEncryption, "RSA");
      addEntries(PKCSObjectIdentifiers.md5WithRSAEncryption, "RSA");
      addEntries(PKCSObjectIdentifiers.sha1WithRSAEncryption, "RSA");
      addEntries(PKCSObjectIdentifiers.sha224WithRSAEncryption, "RSA");
      addEntries(PKCSObjectIdentifiers.sha256WithRSAEncryption, "RSA");
      addEntries(PKCSObjectIdentifiers.sha384WithRSAEncryption, "RSA");
      addEntries(PKCSObjectIdentifiers.sha512WithRSAEncryption, "RSA");
      addEntries(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_224, "RSA");
      addEntries(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_256, "RSA");
      addEntries(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_384, "RSA");
      addEntries(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_512, "RSA");
      addEntries(EACObjectIdentifiers.id_TA_RSA_v1_5_SHA_1, "RSA");
      addEntries(EACObjectIdentifiers.id_TA_RSA_v1_5_SHA_256, "RSA");
      addEntries(PKCSObjectIdentifiers.rsaEncryption, "RSA");
      addEntries(TeleTrusTObjectIdentifiers.teleTrusTRSAsignatureAlgorithm, "RSA");
      addEntries(X509ObjectIdentifiers.id_ea_rsa, "RSA");
    }

    private static void addEntries(ASN1ObjectIdentifier oid, String algName) {
        // Keys use oid.getId(), the dotted-decimal form, so lookups must pass the OID in that same
        // string form.
        ENCRYPTION_ALGS.put(oid.getId(), algName);
    }

    /**
     * Returns "RSA" for a registered OID and the OID string itself otherwise; a null OID comes
     * back as null.
     */
    private static String getEncryptionAlgName(String encryptionAlgOID) {
        String algName = ENCRYPTION_ALGS.get(encryptionAlgOID);
        return algName != null ? algName : encryptionAlgOID;
    }

    /**
     * Only static members, so no instances are made.
     */
    private SignerInformationFixBug() {
    }

    /**
     * Verifies the signer's signature information.
     */
    public static boolean verify(SignerInformation signerInfoResult, SignerInformationVerifier verifier) {
        // Null inputs give false rather than an exception.
        if (signerInfoResult == null || verifier == null) {
            return false;
        }
        boolean result = false;
        ContentVerifier contentVerifier = null;
        SignerInfo info = signerInfoResult.toASN1Structure();

        ASN1Set authenticatedAttributes = info.getAuthenticatedAttributes();
        AlgorithmIdentifier digestEncryptionAlgorithm = info.getDigestEncryptionAlgorithm();
        byte[] resultDigest = signerInfoResult.getContentDigest();
        OutputStream sigOut = null;
        try {
            // The verifier is chosen from the signer's signature algorithm and digest algorithm;
            // an OperatorCreationException here ends the method with false.
            contentVerifier = verifier.getContentVerifier(digestEncryptionAlgorithm, info.getDigestAlgorithm());

            sigOut = contentVerifier.getOutputStream();
            // With no stored content digest, resultDigest is taken from a digest calculator for
            // the signer's digest algorithm; otherwise the stored digest is passed on unchanged.
            if (resultDigest == null) {
                DigestCalculator calc = verifier.getDigestCalculator(signerInfoResult.getDigestAlgorithmID());
                // Both branches require signed attributes. Without them the method returns false
                // before writing anything, and the finally block still closes the stream.
                if (authenticatedAttributes == null) {
                    LogUtils.warn(TAG, "data not encapsulated in signature - use detached constructor.");
                    return false;
                }
                // The signature covers the DER encoding of the signed attributes, so these bytes
                // must reach the content verifier before its verify is called.
                sigOut.write(signerInfoResult.getEncodedSignedAttributes());

                resultDigest = calc.getDigest();
            } else {
                if (authenticatedAttributes == null) {
                    LogUtils.warn(TAG, "data not encapsulated in signature - use detached constructor.");
                    return false;
                }
                sigOut.write(signerInfoResult.getEncodedSignedAttributes());
            }
            // Reached only when the attributes were written without error; the IOException and
            // OperatorCreationException paths leave it false.
            result = true;
        } catch (IOException e) {
            LogUtils.error(TAG, "can't process mime object to create signature.");
        } catch (OperatorCreationException e) {
            LogUtils.error(TAG, "can't create content verifier.");
        } finally {
            // Closed before the second step runs; a failure to close is logged and does not change
            // the result.
            if (sigOut != null) {
                try {
                    sigOut.close();
                } catch (IOException e) {
                    LogUtils.error(TAG, "close IOException.");
                }
            }
        }
        // Short-circuit: the second step runs only when result is true, which also ensures
        // contentVerifier is non-null there.
        return result && verify(signerInfoResult, contentVerifier, info, authenticatedAttributes, resultDigest);
    }

    /**
     * Returns true only when the verifier accepts the signer's signature; each rule failure or
     * IOException gives false.
     */
    private static boolean verify(SignerInformation signerInfoResult, ContentVerifier contentVerifier, SignerInfo info,
        ASN1Set authenticatedAttributes, byte[] digest) {
        AttributeTable signedAttributeTable = signerInfoResult.getSignedAttributes();
        // In CMS a countersignature belongs only among unsigned attributes, so one found among the
        // signed attributes fails verification.
        if (signedAttributeTable != null && signedAttributeTable.getAll(CMSAttributes.counterSignature).size() > 0) {
            LogUtils.error(TAG, "A countersignature attribute MUST NOT be signed attribute");
            return false;
        }
        AttributeTable unsignedAttributes = signerInfoResult.getUnsignedAttributes();
        if (unsignedAttributes != null) {
            ASN1EncodableVector counterSignatureAttributes = unsignedAttributes.getAll(CMSAttributes.counterSignature);
            // Each countersignature attribute must carry at least one value; the first empty one
            // fails verification.
            for (int i = 0; i < counterSignatureAttributes.size(); i++) {
                if (Attribute.getInstance(counterSignatureAttributes.get(i)).getAttrValues().size() < 1) {
                    LogUtils.error(TAG, "A countersignature attribute MUST contain at least one AttributeValue");
                    return false;
                }
            }
        }
        // encName is "RSA" for a registered OID or the raw OID string otherwise, and decides below
        // whether the digest is wrapped.
        String encName = getEncryptionAlgName(signerInfoResult.getEncryptionAlgOID());
        AlgorithmIdentifier digestAlg = info.getDigestAlgorithm();
        try {
            // The raw path needs no signed attributes, a known digest and a verifier able to check
            // raw data; otherwise the verifier checks the bytes already written to its stream.
            if (authenticatedAttributes == null && digest != null && contentVerifier instanceof RawContentVerifier) {
                RawContentVerifier rawVerifier = (RawContentVerifier) contentVerifier;

                // PKCS#1 v1.5 RSA signs a DER DigestInfo of the digest algorithm with NULL
                // parameters plus the digest, so the digest is wrapped the same way before
                // comparison; other algorithms get the bare digest.
                if (encName.equals("RSA")) {
                    byte[] hash = new DigestInfo(new AlgorithmIdentifier(
                        digestAlg.getAlgorithm(), DERNull.INSTANCE), digest).getEncoded(ASN1Encoding.DER);

                    return rawVerifier.verify(hash, signerInfoResult.getSignature());
                } else {
                    return rawVerifier.verify(digest, signerInfoResult.getSignature());
                }
            } else {
                // Checks the signature against the signed-attribute bytes written in the first
                // step.
                return contentVerifier.verify(signerInfoResult.getSignature());
            }
        } catch (IOException e) {
          LogUtils.error(TAG, "can't process mime object to create signature.");
        }
        return false;
    }
}
