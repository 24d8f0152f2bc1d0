package com.android.smime;

import android.content.Context;
import android.os.AsyncTask;
import android.security.KeyChain;

import com.android.baseutils.LogUtils;
import com.android.email.security.SmimeController;
import com.android.emailcommon.mail.MessagingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * S/MIME crypto provider that uses BouncyCastle's CMS API to encrypt and
 * decrypt content.
 */
public class SmimeCryptoImpl implements Crypto {
    private static final String TAG = "SmimeCryptoImpl";
    private SmimeController.Cancellable mDecryptCancelable;

    static {
        try {
            // Registration runs once per class load. Catching NoClassDefFoundError keeps class
            // initialisation from failing when the BouncyCastle classes are absent; encrypt and
            // decrypt would then fail later instead.
            Security.addProvider(new BouncyCastleProvider());
        } catch (NoClassDefFoundError e) {
            LogUtils.error(TAG, "NoClassDefFoundError", e.toString());
        } catch (Exception e) {
            LogUtils.error(TAG, "addProvider catch Exception");
        }
    }

    /**
     * Wrapping funciton for obtaining smime keystore
     *
     * @return smime keystore wrapper object
     */
    /* package */SmimeKeyStore getSmimeKeyStore() {
        // Each call returns a new wrapper, so no keystore state is kept between lookups.
        return new SmimeKeyStore();
    }

    /**
     * Gets certificate data object got by alias querying.
     *
     * @param alias alias of the certificate
     * @param context android context
     * @return certificate data object got by alias querying.
     */
    protected X509Certificate getCertificate(String alias, Context context, long accountId) {
        try {
            Certificate certificate = getSmimeKeyStore().getCertificate(alias, context, accountId);
            // Returns null for a certificate that is not X.509 and on lookup failure. Callers
            // treat null as no certificate.
            if (certificate instanceof X509Certificate) {
                return (X509Certificate) certificate;
            }
        } catch (CertificateException e) {
            LogUtils.error(TAG, "failed to get Certificate");
        }
        return null;
    }

    /**
     * Asynchronously encrypts content in an InputStream and writes the
     * result to an OutputStream.
     *
     * @param pstSource a MIME body containing the plaintext
     * @param encAlgo cryptographic algorithm to use
     * @param receivers recipients of the message
     * @param pstDest an OutputStream to write the resulting body into
     * @param listener notified when the encryption has completed
     * @throws NoSuchAlgorithmException if encAlgo is not supported
     */
    @Override
    public void encrypt(InputStream pstSource, CryptoAlgorithm encAlgo, Contact[] receivers,
            OutputStream pstDest, OutputTask listener, Context context, long accountId)
            throws NoSuchAlgorithmException, SecurityException {
        ASN1ObjectIdentifier encoid;
        // Bad arguments throw synchronously before any task starts, and the listener is never
        // called. decrypt() reports bad input through the listener instead.
        if (context == null || pstSource == null || encAlgo == null || receivers == null) {
            LogUtils.warn(TAG, "input invalid");
            throw new IllegalArgumentException("invalid parameter");
        }
        if (pstDest == null || listener == null) {
            LogUtils.warn(TAG, "output invalid");
            throw new IllegalArgumentException("invalid parameter");
        }
        // Only the three AES-CBC choices are accepted. Any other value throws before work begins.
        switch (encAlgo) {
            case AES_128_CBC:
                encoid = CMSAlgorithm.AES128_CBC;
                break;
            case AES_192_CBC:
                encoid = CMSAlgorithm.AES192_CBC;
                break;
            case AES_256_CBC:
                encoid = CMSAlgorithm.AES256_CBC;
                break;
            default:
                throw new NoSuchAlgorithmException("unsupported algorithm");
        }

        // run bouncy castle async using AsyncTask
        EncryptWorker worker = new EncryptWorker(pstSource, encoid, receivers, pstDest,
                listener, context, accountId);
        // AsyncTask.execute() must be called from the main thread. The result arrives through
        // onEncTaskCompleted on the main thread.
        worker.execute();
    }

    /**
     * Asynchronously decrypts content in an InputStream using the user certificate.
     *
     * @param pstSource an InputStream containing the ciphertext
     * @param keyAlias alias indicates which private certificate will be used to decrypt
     * @param pstDest an OutputStream to write the resulting body into
     * @param listener notified when the decryption has completed
     * @param context the android context
     */
    @Override
    public void decrypt(InputStream pstSource, String keyAlias, OutputStream pstDest,
            OutputTask listener, Context context) throws NoSuchAlgorithmException,
            SecurityException {
        // With no listener there is nobody to report to, so nothing runs.
        if (null == listener) {
            LogUtils.warn(TAG, "decrypt listener is null.");
            return;
        }
        if (pstSource == null || keyAlias == null || pstDest == null || context == null) {
            // Invalid input is reported synchronously on the calling thread, not from
            // onPostExecute.
            listener.onDecTaskCompleted(pstDest, TaskError.GENERIC_ERROR);
            LogUtils.warn(TAG, "decrypt input error.");
        } else {
            // run bouncy castle async using AsyncTask
            DecryptWorker worker = new DecryptWorker(pstSource, keyAlias, pstDest,
                    listener, context);
            worker.execute();
        }
    }

    private class DecryptWorker extends AsyncTask<Void, Void, Void> {
        private final InputStream   mSource;
        private final String        mAlias;
        private final OutputStream  mOutput;
        private final OutputTask        mListener;
        /**
         * Written on the background thread and read in onPostExecute. AsyncTask makes the write
         * visible there.
         */
        private       TaskError mTaskError;
        private final Context mContext;

        DecryptWorker(InputStream source, String alias,
                OutputStream output, OutputTask listener, Context context) {
            mSource = source;
            mAlias = alias;
            mOutput = output;
            mListener = listener;
            mTaskError = null;
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            InputStream     in = null;

            try {
                PrivateKey privateKey;
                X509Certificate[] certificate;

                // A cancel surfaces as InterruptedException. The generic Exception catch below
                // turns it into GENERIC_ERROR, and the listener is still called from
                // onPostExecute.
                checkIfDecryptThreadCancelled();
                // KeyChain lookups block and may not run on the main thread, which is why they sit
                // in doInBackground rather than in decrypt().
                privateKey = KeyChain.getPrivateKey(mContext, mAlias);
                certificate = KeyChain.getCertificateChain(mContext, mAlias);
                // An empty chain is treated the same as a missing key and maps to PRIV_KEY_ERROR.
                if (null == privateKey || null == certificate || 0 >= certificate.length) {
                    throw new CertificateException("get priKey or Cert failed for alias: " + mAlias);
                }
                // Generate CMSEnvelopedData cms enveloped for later use.
                CMSEnvelopedDataParser cmsEd = new CMSEnvelopedDataParser(mSource);
                // Get RecipientInformation Store from cms enveloped date to
                // help us find recipient certificate mapped RecipientInformation
                RecipientInformation recipientInfo = null;
                // Each certificate in the chain is tried in order, and the first one whose
                // recipient id appears in the envelope is used.
                for (int i = 0; i < certificate.length; i++) {
                    RecipientId rid = new JceKeyTransRecipientId(certificate[i]);
                    recipientInfo =
                            cmsEd.getRecipientInfos().get(rid);
                    if (recipientInfo != null) {
                        break;
                    }
                }

                if (recipientInfo == null) {
                    // This means the message was not encrypted for any certificate under mAlias,
                    // reported as CMS_ERROR.
                    throw new CMSException("RecipientInformation doesn't exist");
                }
                // Reach there means the S/MIME message is encrypted for this
                // certificate and ready to decrypt mail. Generate decryption
                // input stream and start decrypting
                checkIfDecryptThreadCancelled();
                // Decryption is lazy. Bad ciphertext may only fail while copyStream reads, and
                // that is reported as GENERIC_ERROR, not CMS_ERROR.
                CMSTypedStream abstractCmsStream =
                        recipientInfo.getContentStream(
                                new JceKeyTransEnvelopedRecipient(privateKey));
                // Get decrypted content stream for further use
                in = abstractCmsStream.getContentStream();
                // Write from input stream to output stream
                checkIfDecryptThreadCancelled();
                SmimeUtilities.copyStream(in, mOutput);
            } catch (CertificateException e) {
                LogUtils.error(TAG, "CertificateException" + e.toString());
                mTaskError = TaskError.PRIV_KEY_ERROR;
            } catch (CMSException e) {
                LogUtils.error(TAG, "CMSException" + e.toString());
                mTaskError = TaskError.CMS_ERROR;
            } catch (Exception e) {
                LogUtils.error(TAG, "DecryptWorker Exception");
                mTaskError = TaskError.GENERIC_ERROR;
            } finally {
                // Close the input stream
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        LogUtils.error(TAG, "failed to close input stream");
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (mListener != null) {
                // mOutput is returned even when mTaskError is set, so it may hold partial
                // plaintext. A null mTaskError means success.
                mListener.onDecTaskCompleted(mOutput, mTaskError);
            }
        }
    }

    private class EncryptWorker extends AsyncTask<Void, Void, Void> {
        private InputStream                 mSource;
        private ASN1ObjectIdentifier mEncryptionOid;
        private Contact[]           mReceiverInfoList;
        private OutputStream                mOutput;
        private OutputTask                  mListener;
        private TaskError           mTaskError;
        private String mAlias;
        private Context mContext;
        private long mAccountId;
        /**
         * Constructs an EncryptWorker with context of encryption
         *
         * @param source an InputStream containing the plain text
         * @param encryptionAlgo encryption algorithm
         * @param receiverInfoList recipients of the message
         * @param output an OutputStream to write the resulting body into
         * @param listener notified when the encryption has completed
         * @param context android context
         * @param accountId account used to look up recipient certificates
         */
        EncryptWorker(InputStream source, ASN1ObjectIdentifier encryptionAlgo,
                Contact[] receiverInfoList, OutputStream
                        output, OutputTask listener, Context context, long accountId) {
            mSource = source;
            mEncryptionOid = encryptionAlgo;
            mReceiverInfoList = receiverInfoList;
            mOutput = output;
            mListener = listener;
            mTaskError = null;
            mAlias = null;
            mContext = context;
            mAccountId = accountId;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            OutputStream out = null;
            try {
                // Generate Smime enveloped data generator
                CMSEnvelopedDataStreamGenerator enveloped = new CMSEnvelopedDataStreamGenerator();
                // Fill Cms enveloped data generator with generator infomation, including certs...
                addGeneratorFromReceiveInfoList(enveloped);

                // Get Cms content encryptor builder
                JceCMSContentEncryptorBuilder encryptorBuilder =
                        new JceCMSContentEncryptorBuilder(mEncryptionOid);
                // Open the encrypting output stream
                out = enveloped.open(mOutput, encryptorBuilder.build());
                SmimeUtilities.copyStream(mSource, out);
            } catch (CertificateException e) {
                mTaskError = TaskError.PUB_KEY_ERROR;
                LogUtils.error(TAG, "CertificateException " + e.toString());
            } catch (MessagingException e) {
                mTaskError = TaskError.INVALID_PARAMS_ERROR;
                LogUtils.error(TAG, "NullPointerException " + e.toString());
            } catch (CMSException e) {
                mTaskError = TaskError.GENERIC_ERROR;
                LogUtils.error(TAG, "Exception " + e.toString());
            } catch (IOException e) {
                mTaskError = TaskError.GENERIC_ERROR;
                LogUtils.error(TAG, "EncryptWorker IOException ");
            } finally {

                // Closing the encrypting stream flushes the final cipher block and ends the
                // envelope; without it the output is truncated. A close failure overwrites any
                // earlier error with GENERIC_ERROR.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        mTaskError = TaskError.GENERIC_ERROR;
                    }
                }
            }
            return null;
        }

        private void addGeneratorFromReceiveInfoList(CMSEnvelopedDataStreamGenerator enveloped)
                throws MessagingException, CertificateEncodingException {

            // A non-SmimeContact entry, a null email, or a missing or out-of-date certificate
            // only skips that one recipient with continue.
            int added = 0;
            for (int i = 0; i < mReceiverInfoList.length; i++) {
                LogUtils.info(TAG, "try to add cert");
                SmimeContact receiverInfo = null;
                if (mReceiverInfoList[i] instanceof SmimeContact) {
                    receiverInfo = (SmimeContact) mReceiverInfoList[i];
                    mAlias = receiverInfo.getEmail();
                }
                if (receiverInfo == null || mAlias == null) {
                    LogUtils.error(TAG, "receiver or alias is null");
                    continue;
                }
                Certificate accountCertificate =
                        getSmimeKeyStore().getAccountCertificate(mContext, mAlias);
                X509Certificate recvCert = null;
                // The account's own address uses the account certificate, but only if it is an
                // X509Certificate. Every other address is normalised first and then looked up
                // under mAccountId.
                if (receiverInfo.isAccountAddress() &&
                        accountCertificate instanceof X509Certificate) {
                    recvCert = (X509Certificate) accountCertificate;
                } else {
                    // A MessagingException here aborts the whole encryption, and doInBackground
                    // maps it to INVALID_PARAMS_ERROR.
                    mAlias = SmimeUtilities.formatAndCheckEmail(mAlias);
                    recvCert = getCertificate(mAlias, mContext, mAccountId);
                }
                if (recvCert == null) {
                    LogUtils.warn(TAG, "no certificate found for alias");
                    continue;
                }

                try {
                    // Validity is checked against the current time. Expired or not-yet-valid
                    // recipients are dropped without setting an error.
                    recvCert.checkValidity();
                    LogUtils.info(TAG, "recvCert valid");
                } catch (CertificateExpiredException e) {
                    LogUtils.error(TAG, "CertificateExpiredException " + e.toString());
                    continue;
                } catch (CertificateNotYetValidException e) {
                    LogUtils.error(TAG, "CertificateNotYetValidException " + e.toString());
                    continue;
                }

                if (null != recvCert.getSerialNumber()) {
                    // Only the last four hex digits of the serial are logged. For example, serial
                    // 0x1A2B3C gives "1a2b3c", which logs "2b3c". A serial of fewer than four
                    // digits logs an error line instead.
                    String sn = recvCert.getSerialNumber().toString(16);
                    if (sn.length() < 4) {
                        LogUtils.error(TAG, "Gal sn length error");
                    }
                    else {
                        LogUtils.info(TAG, "Gal get nb: " + sn.substring(sn.length() - 4));
                    }
                }
                // CertificateEncodingException from this constructor is a CertificateException, so
                // it ends in PUB_KEY_ERROR.
                enveloped.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recvCert));
                LogUtils.info(TAG, "addRecipientInfoGenerator alias success");
                added++;
            }
            if (added == 0) {
                throw new CertificateEncodingException("no valid recipient certificate");
            }
        }

        /**
         * Notifies the listener that the encryption has completed.
         */
        @Override
        protected void onPostExecute(Void unused) {
            if (mListener != null) {
                mListener.onEncTaskCompleted(mOutput, mTaskError);
            }
        }
    }
    @Override
    public void setDecryptCancelable(SmimeController.Cancellable cancelable) {
        mDecryptCancelable = cancelable;
    }

    /**
     * When no cancelable is set, decryption is never cancelled. The one field is shared by every
     * decrypt worker of this instance.
     */
    private void checkIfDecryptThreadCancelled() throws InterruptedException{
        if (mDecryptCancelable != null) {
            mDecryptCancelable.checkIfThreadCancelled();
        }
    }
}
