/*
 * Produces and checks S/MIME signatures in CMS SignedData form using Bouncy Castle. toSign takes
 * the key and chain from Android KeyChain, streams the data through a CMS generator into a base64
 * encoder, and reports to the listener. Both toVerify variants parse the SignedData and read the
 * signed content fully so the parser can compute its digest, then call verifySigners.
 * verifySigners checks each signer's signature and messageDigest attribute, uses isTrusted to
 * check its chain against the system CAs, and stores the signer's certificate for the message.
 * Certificate-chain storage calls are forwarded to an owned SmimeKeyStore.
 */
package com.android.smime;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.android.baseutils.LogUtils;
import com.android.email.security.SmimeController;
import com.android.emailcommon.provider.EmailContent;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * S/MIME signatures (RFC 5751) with CMS SignedData: signing with a KeyChain key, verifying
 * detached and opaque signatures, and keeping the signers' certificates.
 */
public class SmimeSignature implements Signature {
    private static final String TAG = "SmimeSignature";
    /** Verification result bits: the signature matches; the signer is trusted. */
    public static final int VERIFY_SIGNATURE_OK = 1;
    /**
     * The values are distinct bits, so they combine with OR: 3 means a valid signature from a
     * trusted signer, 1 a valid signature from an untrusted signer, and 0 a failure.
     */
    public static final int VERIFY_SIGNER_TRUSTED = 2;

    /**
     * Each instance has its own store, and the three chain methods below delegate to it.
     */
    private final SmimeKeyStore mKeyStore = new SmimeKeyStore();
    /**
     * When null, verification never checks for cancellation; set it through setVerifyCancellable
     * before calling toVerify.
     */
    private SmimeController.Cancellable mVerifyCancellable;

    /** The JCA name of a signature algorithm, e.g. SHA256withRSA. */
    public String getDigitalSignatureName(SignatureAlgorithm algorithm) {
        // Any value without its own case, including RSA_SHA1, falls through to SHA1withRSA.
        switch (algorithm) {
            case RSA_SHA256:
                return "SHA256withRSA";
            case DSA_SHA256:
                return "SHA256withDSA";
            case RSASSA_PSS_SHA256:
                return "SHA256withRSAandMGF1";
            case DSA_SHA1:
                return "SHA1withDSA";
            case RSA_SHA384:
                return "SHA384withRSA";
            case RSA_SHA512:
                return "SHA512withRSA";
            case RSA_SHA1:
            default:
                return "SHA1withRSA";
        }
    }

    public void setVerifyCancellable(SmimeController.Cancellable cancellable) {
        // Only checkCancelled reads this, and it stays in effect for every later verification
        // until it is replaced.
        mVerifyCancellable = cancellable;
    }

    /**
     * Signs data with the KeyChain key of privateKeyAlias and writes the CMS SignedData, base64
     * with CRLF lines: detached unless encapsulate.
     */
    public void toSign(InputStream data, SignatureAlgorithm algorithm, String privateKeyAlias,
            boolean encapsulate, OutputStream out, OutputTask listener, Context context)
            throws InvalidAlgorithmParameterException {
        // This check comes before any KeyChain call, so a null algorithm throws to the caller
        // instead of reaching the listener.
        if (algorithm == null) {
            throw new InvalidAlgorithmParameterException("No signature algorithm");
        }
        // Stays null on success; the listener receives it in either case, so callers learn of a
        // failure only through this value.
        TaskError error = null;
        try {
            // KeyChain lookups can block, so this method must run off the main thread.
            PrivateKey key = KeyChain.getPrivateKey(context, privateKeyAlias);
            X509Certificate[] chain = KeyChain.getCertificateChain(context, privateKeyAlias);
            // A missing key or an empty chain is reported as PRIV_KEY_ERROR and nothing is signed.
            if (key == null || chain == null || chain.length == 0) {
                error = TaskError.PRIV_KEY_ERROR;
            } else {
                SmimeSignedGenerator generator = new SmimeSignedGenerator();
                // chain[0] is the certificate that matches the key, and it becomes the signer's
                // identifier.
                generator.addSignerInfo2Generator(new JcaSimpleSignerInfoGeneratorBuilder()
                        .build(getDigitalSignatureName(algorithm), key, chain[0]));
                // The whole chain is embedded so that recipients can build a path to a CA.
                generator.addCertificates2Generator(new JcaCertStore(Arrays.asList(chain)));
                // NO_CLOSE leaves out open after base64Out closes, so the listener still gets a
                // usable stream; CRLF gives MIME line endings.
                Base64OutputStream base64Out = new Base64OutputStream(out, Base64.CRLF | Base64.NO_CLOSE);
                // With encapsulate false the content is hashed but not written, giving a detached
                // signature for multipart/signed; with true the content is embedded.
                OutputStream signOut = generator.getGenerator().open(base64Out, encapsulate);
                IOUtils.copy(data, signOut);
                // Closing signOut writes the SignerInfo and certificates; base64Out must close
                // after it so that the last partial base64 group and its padding are flushed.
                signOut.close();
                base64Out.close();
            }
        } catch (KeyChainException | InterruptedException e) {
            // KeyChain failures and interruption map to the same error as a missing key.
            error = TaskError.PRIV_KEY_ERROR;
        } catch (OperatorCreationException | CMSException | CertificateException | IOException e) {
            LogUtils.error(TAG, "toSign failed: " + e.getMessage());
            error = TaskError.SIGN_ERROR;
        }
        // Reached after success and after each caught failure, always with the caller's own out
        // stream.
        listener.onSigTaskCompleted(out, error);
    }

    /** Verifies a detached signature (multipart/signed) over data. */
    public void toVerify(InputStream data, InputStream signature, String senderAddress,
            OutputTask listener, Context context, EmailContent.Message message) {
        // Stays 0 if an exception skips verifySigners.
        int result = 0;
        TaskError error = null;
        try {
            // The detached content comes in as its own stream, and the signature stream holds only
            // the SignedData.
            CMSSignedDataParser parser = new CMSSignedDataParser(
                    new JcaDigestCalculatorProviderBuilder().build(), new CMSTypedStream(data), signature);
            // The parser computes digests as the content is read, so the content must be drained
            // before signers are checked; otherwise no content digest exists to compare.
            parser.getSignedContent().drain();
            result = verifySigners(parser, senderAddress, context, message);
        } catch (CMSException | OperatorCreationException | IOException e) {
            // A cancellation raised in verifySigners arrives here as an IOException and is also
            // reported as CMS_ERROR.
            LogUtils.error(TAG, "toVerify failed: " + e.getMessage());
            error = TaskError.CMS_ERROR;
        }
        // An exception gives CMS_ERROR with result 0, a clean run with result 0 becomes
        // VERIFY_ERROR, and a nonzero result gives a null error. For example, a valid signature
        // from an untrusted signer yields a null error and result 1.
        listener.onVerTaskCompleted(null, result == 0 && error == null ? TaskError.VERIFY_ERROR : error, result);
    }

    /** Verifies an opaque signature (application/pkcs7-mime) and writes the signed content. */
    public void toVerify(InputStream signed, String senderAddress, OutputStream out,
            OutputTask listener, Context context, EmailContent.Message message) {
        int result = 0;
        TaskError error = null;
        try {
            CMSSignedDataParser parser = new CMSSignedDataParser(
                    new JcaDigestCalculatorProviderBuilder().build(), signed);
            CMSTypedStream content = parser.getSignedContent();
            // Content is null when the SignedData carries none, and then nothing is written to
            // out.
            if (content != null) {
                // Copying also reads the content fully, which lets the parser compute the digest
                // that verifySigners checks.
                IOUtils.copy(content.getContentStream(), out);
                // out is flushed but not closed, because it belongs to the caller and is passed on
                // to the listener.
                out.flush();
            }
            result = verifySigners(parser, senderAddress, context, message);
        } catch (CMSException | OperatorCreationException | IOException e) {
            LogUtils.error(TAG, "toVerify failed: " + e.getMessage());
            error = TaskError.CMS_ERROR;
        }
        listener.onVerTaskCompleted(out, result == 0 && error == null ? TaskError.VERIFY_ERROR : error, result);
    }

    /**
     * Checks every signer; the result has VERIFY_SIGNATURE_OK when all signatures match, and
     * VERIFY_SIGNER_TRUSTED too when the signer's chain is trusted and its address is the
     * sender's. The signer's certificate is kept for the message.
     */
    private int verifySigners(CMSSignedDataParser parser, String senderAddress, Context context,
            EmailContent.Message message) throws CMSException, IOException {
        // The certificates embedded in the SignedData serve both to find each signer's certificate
        // and as intermediates for path building.
        Store<X509CertificateHolder> certs = parser.getCertificates();
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        List<X509Certificate> all = new ArrayList<X509Certificate>();
        try {
            // A null selector matches every certificate in the store.
            for (X509CertificateHolder holder : certs.getMatches(null)) {
                all.add(converter.getCertificate(holder));
            }
        } catch (CertificateException e) {
            // If any embedded certificate cannot be converted, the whole verification fails.
            return 0;
        }
        Collection<SignerInformation> signers = parser.getSignerInfos().getSigners();
        if (signers.isEmpty()) {
            // A SignedData with no signers does not count as signed.
            return 0;
        }
        // Both bits start set. Any signer can clear TRUSTED, and any signature failure returns 0
        // at once, so with one trusted and one untrusted signer the result is 1.
        int result = VERIFY_SIGNATURE_OK | VERIFY_SIGNER_TRUSTED;
        for (SignerInformation signer : signers) {
            // Cancellation is checked once per signer, before that signer's work.
            checkCancelled();
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> matches = certs.getMatches(signer.getSID());
            if (matches.isEmpty()) {
                // A signer whose certificate is not embedded fails the whole verification; when
                // there are several matches, only the first is used.
                return 0;
            }
            try {
                X509Certificate cert = converter.getCertificate(matches.iterator().next());
                // Both the signature over the signed attributes and the match between the
                // messageDigest attribute and the computed content digest must hold; if either
                // fails, the result is 0.
                if (!SignerInformationFixBug.verify(signer,
                        new JcaSimpleSignerInfoVerifierBuilder().build(cert)) || !isDigestOfContent(signer)) {
                    return 0;
                }
                String certAddress = SmimeUtilities.getEmailAddressFromCertificate(cert);
                // A signer counts as trusted only when the sender address and the certificate
                // address are both present and equal ignoring case, and its path validates;
                // otherwise only TRUSTED is cleared.
                if (senderAddress == null || certAddress == null
                        || !senderAddress.equalsIgnoreCase(certAddress) || !isTrusted(cert, all)) {
                    result &= ~VERIFY_SIGNER_TRUSTED;
                }
                // The certificate is stored even when untrusted. The file is keyed by message, so
                // with several signers the last signer's certificate is the one kept.
                if (message != null && context != null) {
                    saveCertFile(context, message.mAccountKey, message.mId, cert);
                }
            } catch (CertificateException | OperatorCreationException e) {
                LogUtils.error(TAG, "signer check failed: " + e.getMessage());
                return 0;
            }
        }
        return result;
    }

    /** Whether the signed messageDigest attribute is the digest of the content that was read. */
    private static boolean isDigestOfContent(SignerInformation signer) {
        // A signer without signed attributes has a null table and fails this check.
        AttributeTable signed = signer.getSignedAttributes();
        Attribute digest = signed == null ? null : signed.get(CMSAttributes.messageDigest);
        // Exactly one value is required; MessageDigest.isEqual compares in constant time and
        // returns false when the lengths differ.
        return digest != null && digest.getAttrValues().size() == 1 && MessageDigest.isEqual(
                ASN1OctetString.getInstance(digest.getAttrValues().getObjectAt(0)).getOctets(),
                signer.getContentDigest());
    }

    private void checkCancelled() throws IOException {
        // Does nothing when no cancellable is set.
        if (mVerifyCancellable != null) {
            try {
                mVerifyCancellable.checkIfThreadCancelled();
            } catch (InterruptedException e) {
                // The interruption is turned into an IOException so it can travel through the
                // throws clause of verifySigners.
                throw new IOException("verification cancelled");
            }
        }
    }

    /** Whether a path from cert through the given certificates ends at a system CA. */
    private static boolean isTrusted(X509Certificate cert, List<X509Certificate> others) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
            for (javax.net.ssl.TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    for (X509Certificate ca : ((X509TrustManager) tm).getAcceptedIssuers()) {
                        anchors.add(new TrustAnchor(ca, null));
                    }
                }
            }
            // With no anchors available the signer is simply untrusted, and nothing is thrown.
            if (anchors.isEmpty()) {
                return false;
            }
            List<X509Certificate> path = new ArrayList<X509Certificate>();
            path.add(cert);
            X509Certificate current = cert;
            boolean found = true;
            while (found) {
                found = false;
                for (X509Certificate c : others) {
                    // Each step appends the first unused certificate that is not self-signed and
                    // whose subject equals the current issuer; path.contains stops cycles. With a
                    // signer issued by I1 and embedded certificates {I1, Root}, the path becomes
                    // [signer, I1]: Root is self-signed, so it is skipped and must match an
                    // anchor.
                    if (!path.contains(c) && !c.getSubjectX500Principal().equals(c.getIssuerX500Principal())
                            && c.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                        path.add(c);
                        current = c;
                        found = true;
                        break;
                    }
                }
            }
            PKIXParameters params = new PKIXParameters(anchors);
            // Revocation is off, so validation needs no CRL or OCSP access.
            params.setRevocationEnabled(false);
            // Any validation failure throws a GeneralSecurityException, which returns false.
            CertPathValidator.getInstance("PKIX").validate(
                    CertificateFactory.getInstance("X.509").generateCertPath(path), params);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public void saveCertificateChain(X509Certificate[] chain, String email, Context context, long id)
            throws CertificateException {
        mKeyStore.saveCertificateChain(chain, email, context, id);
    }

    public void removeCertificateChain(String email, Context context, long id)
            throws CertificateException {
        mKeyStore.removeCertificateChain(email, context, id);
    }

    public X509Certificate[] getCertificateChain(String alias, Context context, long id)
            throws CertificateException {
        return mKeyStore.getCertificateChain(alias, context, id);
    }

    /** Where the signer's certificate of a verified message is kept. */
    public static File getCertFileName(Context context, long accountId, long messageId) {
        // Certificates are stored as messageId.cer in the account's S/MIME directory, so each
        // message keeps one certificate.
        return new File(com.android.emailcommon.security.SmimeUtilities.getSmimeDirectory(context,
                accountId), messageId + ".cer");
    }

    public static void delCertFileName(Context context, long accountId, long messageId) {
        File file = getCertFileName(context, accountId, messageId);
        // A missing file is not an error; only a failed delete is logged.
        if (file.exists() && !file.delete()) {
            LogUtils.warn(TAG, "could not delete certificate of message " + messageId);
        }
    }

    private static void saveCertFile(Context context, long accountId, long messageId,
            X509Certificate cert) {
        // Writes the DER encoding and replaces any existing file; failures are only logged and do
        // not change the verification result.
        try (OutputStream out = new FileOutputStream(getCertFileName(context, accountId, messageId))) {
            out.write(cert.getEncoded());
        } catch (IOException | CertificateException e) {
            LogUtils.warn(TAG, "could not keep signer certificate: " + e.getMessage());
        }
    }
}
