/*
 * Turns a cached S/MIME message file into a parsed MIME message by decrypting enveloped data and
 * verifying signatures, and on the sending side signs or encrypts outgoing content and checks for
 * recipient certificates. Incoming work flows from getDecodedMimeMessage to decodeMessage, which
 * runs decryptMessage and then verifyMessage, each stage returning either a newly parsed
 * MimeMessage or, on failure, the part it was given. Outcomes are recorded both as flags on the
 * EmailContent.Message and as events on an optional SmimeCallback, which also serves as the
 * cancellation hook. The signature and crypto services report through OutputTask callbacks, and
 * every call here blocks on a SettableFuture until that callback fires. Payloads under
 * MIN_MEMORY_SIZE are buffered in memory; larger ones stream through one per-message cache file
 * that decryption and verification both reuse and delete when they finish.
 */
package com.android.email.security;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import androidx.annotation.Nullable;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.internet.BinaryTempFileBody;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.BodyPart;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Multipart;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.security.SmimeUtilities;
import com.android.smime.Contact;
import com.android.smime.Crypto;
import com.android.smime.OutputTask;
import com.android.smime.Signature;
import com.android.smime.SmimeContact;
import com.android.smime.SmimeCryptoImpl;
import com.android.smime.SmimeKeyStore;
import com.android.smime.SmimeSignature;
import com.android.smime.TaskError;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.SettableFuture;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;

public class SmimeController {
    private static final String TAG = "SmimeController";

    /**
     * Signing and verification service; it also backs the certificate-chain save, remove and fetch
     * methods and supplies the digest names returned by getMessageDigestAlgorithm.
     */
    protected SmimeSignature mSignature;
    /**
     * Crypto service used for decryption and encryption; it is given the callback before each
     * decrypt so it can poll for cancellation.
     */
    protected SmimeCryptoImpl mCrypto;
    /**
     * Key store consulted only by checkIfHasCertificates, either for the account's own certificate
     * or for a stored recipient certificate.
     */
    protected SmimeKeyStore mKeyStore;

    /**
     * Appended to the message id to name the per-message cache file, e.g. id 42 gives
     * "42_decrypt_output.tmp" in the context cache directory; decryption and opaque verification
     * share this one name.
     */
    private static final String DECRYPTED_FILENAME_SUFFIX = "_decrypt_output.tmp";

    /**
     * Size threshold in bytes (5,242,880) checked per body: strictly smaller bodies are decoded
     * into memory and their output is collected in a byte array, while equal or larger ones stream
     * through the cache file.
     */
    private static final int MIN_MEMORY_SIZE = 5 * 1024 * 1024; // 5M

    /**
     * Callbacks reporting the progress of S/MIME decryption and verification
     */
    public interface SmimeCallback extends Cancellable {
        /**
         * The success event is chosen by onVerifiedSuccess: onVerifyOk only when the verify result
         * has the value-2 bit set, otherwise onVerifyOkButNotTrust. The start events fire before
         * the corresponding blocking work begins.
         */
        void onVerifyOk();
        void onVerifyOkButNotTrust();
        void onVerifyStart();
        void onVerifyError();
        void onDecryptOk();
        void onDecryptFailed();
        void onDecryptStart();
    }

    public interface Cancellable{
        /**
         * Implementations throw InterruptedException to abort. decryptMessage and verifyMessage
         * turn that into a failure report, and getDecodedMimeMessage turns it into a
         * MessagingException.
         */
        void checkIfThreadCancelled() throws InterruptedException;
    }

    /**
     * Constructor for smime controller
     * @param signature
     * @param crypto
     * @param keyStore
     */
    SmimeController(SmimeSignature signature, SmimeCryptoImpl crypto, SmimeKeyStore keyStore) {
        // All three services are supplied by the caller and kept for the controller's lifetime;
        // every signing, crypto and key-store operation below goes through them.
        mSignature = signature;
        mCrypto = crypto;
        mKeyStore = keyStore;
    }

    /**
     * Resolution order: an algorithm required by the account's S/MIME policy wins; otherwise the
     * account's stored name is looked up with valueOf, and a null name yields RSA_SHA1. A stored
     * name that matches no enum constant is logged and the method returns null, so callers have to
     * cope with null.
     */
    @VisibleForTesting
    Signature.SignatureAlgorithm getSignatureAlgorithm(final Context context, final Account account) {
        final SmimePolicies smimePolicies = SmimePolicies.instance(context, account);
        Signature.SignatureAlgorithm result = smimePolicies.getRequireSignedSmimeAlgorithm();
        if (result == null) {
            final String signingAlgorithm = account.getSigningAlgorithm();
            try {
                if (signingAlgorithm == null) {
                    result = getDefaultSignatureAlgorithm();
                } else {
                    result = Signature.SignatureAlgorithm.valueOf(signingAlgorithm);
                }
            } catch (IllegalArgumentException e) {
                LogUtils.error(TAG, "getSignatureAlgorithm: %s algorithm not found", signingAlgorithm);
            }
        }
        return result;
    }

    /**
     * Same three-step resolution as getSignatureAlgorithm: policy first, then the account's stored
     * name, then AES_128_CBC when no name is stored. An unrecognised stored name is logged and
     * gives null.
     */
    @VisibleForTesting
    Crypto.CryptoAlgorithm getCryptoAlgorithm(final Context context, final Account account) {
        final SmimePolicies smimePolicies = SmimePolicies.instance(context, account);
        Crypto.CryptoAlgorithm result = smimePolicies.getRequireEncryptionSmimeAlgorithm();
        if (result == null) {
            final String encryptionAlgorithm = account.getEncryptionAlgorithm();
            try {
                if (encryptionAlgorithm == null) {
                    result = getDefaultCryptoAlgorithm();
                } else {
                    result = Crypto.CryptoAlgorithm.valueOf(encryptionAlgorithm);
                }
            } catch (IllegalArgumentException e) {
                LogUtils.error(TAG, "getCryptoAlgorithm: %s algorithm not found", encryptionAlgorithm);
            }
        }
        return result;
    }

    /**
     * Decryption runs first and its result is then checked for a signature, so a signature inside
     * the envelope is verified. The sender used for verification is read from the outer From
     * header before decryption, falling back to the first address of the stored message's mFrom
     * when the header yields an empty string.
     */
    @VisibleForTesting
    MimeMessage decodeMessage(Context context, MimeMessage part, EmailContent.Message message,
                                     SmimeCallback callback) throws MessagingException {
        MimeMessage currentPart = part;
        String senderAddress =
                getFromAddressFromMimeMessage(currentPart);
        if (TextUtils.isEmpty(senderAddress)) {
            senderAddress = Address.getFirstMailAddress(message.mFrom);
        }
        // On failure decryptMessage returns the encrypted part unchanged, so the signature check
        // below then runs on that same part.
        if (SmimeUtilities.isEnvelopedData(currentPart)) {
            currentPart = decryptMessage(
                    context, currentPart, message, callback);
        }
        if (SmimeUtilities.isSigned(currentPart)) {
            currentPart = verifyMessage(
                    context, currentPart, message, senderAddress, callback);
        }
        return currentPart;
    }

    /**
     * Get the decoded message from the cached smime file of the message.
     * Includes mime parsing and, if smime is enabled, decryption and verification.
     * Returns the message, or null if the cached file cannot be read.
     *
     * @param context The context to work in
     * @param message The message to work on
     * @param callback The callback to which we will report success or failure of message parsing
     *                   If you don't want to have progress reports, use null.
     */
    public MimeMessage getDecodedMimeMessage(Context context, EmailContent.Message message,
                                             SmimeCallback callback)
            throws MessagingException, InterruptedException {
        // Returns null without error when the cache file for this account and message id cannot be
        // read, so null means nothing is cached rather than a parse failure.
        MimeMessage rootPart = null;
        BufferedInputStream inputStream = null;

        try {
            File messageCache = SmimeUtilities.getSmimeFilename(
                    context, message.mAccountKey, message.mId);
            Uri uri = Uri.fromFile(messageCache);
            if (!new File(uri.getPath()).canRead()) {
                return rootPart;
            }
            inputStream = new BufferedInputStream(new FileInputStream(uri.getPath()));
            rootPart = new MimeMessage(inputStream);
            checkIfThreadCancelled(callback);
            // When S/MIME support is off, the plainly parsed message is returned with no
            // decryption or verification.
            if (SmimeUtilities.isSmimeEnabled()) {
                rootPart = decodeMessage(context, rootPart, message, callback);
            }
        } catch (IOException ioe) {
            LogUtils.error(TAG, "Failed to decode smime message with IOException");
            throw new MessagingException(1);
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
            // reported as a MessagingException.
            LogUtils.warn(TAG, "Smime: Failed to decode large message with OutOfMemoryError");
            throw new MessagingException("Failed to decode smime message: OutOfMemoryError");
        } catch (Exception e) {
            LogUtils.error(TAG, "Failed to decode smime message with unkown exception ", e);
            // Any other exception, including a MessagingException from parsing or decodeMessage
            // and an InterruptedException from the cancellation check, is rethrown as a
            // MessagingException with code 0.
            throw new MessagingException(0);
        } finally {
            // Runs on every path, including the early null return where the stream was never
            // opened.
            IOUtils.closeQuietly(inputStream);
        }
        return rootPart;
    }

    /**
     * Fallback used only when neither the policy nor the account names a signature algorithm.
     */
    public static Signature.SignatureAlgorithm getDefaultSignatureAlgorithm() {
        return Signature.SignatureAlgorithm.RSA_SHA1;
    }

    /**
     * Fallback used only when neither the policy nor the account names an encryption algorithm.
     */
    public static Crypto.CryptoAlgorithm getDefaultCryptoAlgorithm() {
        return Crypto.CryptoAlgorithm.AES_128_CBC;
    }

    /**
     * Yields "unknown" when no signature algorithm resolves, otherwise the name the signature
     * service reports for the resolved algorithm.
     */
    public String getMessageDigestAlgorithm(final Context context, final Account account) {
        final Signature.SignatureAlgorithm signatureAlgorithm =
                getSignatureAlgorithm(context, account);

        String digestAlgorithmString = "unknown";
        if (signatureAlgorithm != null) {
            digestAlgorithmString =
                    mSignature.getDigitalSignatureName(signatureAlgorithm);
        }
        return digestAlgorithmString;
    }

    /**
     * Checks to see if there is a certificate for the first recipient
     * @param context current context
     * @param recipients email addresses of the recipients
     * @param accountId account id which this certificate would be used for
     * @return true if there is a certificate for the first recipient, false otherwise
     */
    public boolean checkIfHasCertificates(Context context, String recipients, long accountId) {
        // Delegates with no account, so the address is looked up only among stored recipient
        // certificates and never as the account's own certificate.
        return  checkIfHasCertificates(context, recipients, accountId, null);
    }


    /**
     * Only the first parsed address is examined; later recipients do not affect the result. When
     * an account is given and that address matches its email case-insensitively, the account's own
     * certificate is fetched by its private key alias instead of from the recipient store.
     * Certificate and address errors are logged and give false.
     */
    public boolean checkIfHasCertificates(Context context, String recipients, long accountId
                                       , @Nullable Account account) {
        boolean result = false;
        Certificate x509Certificate = null;

        Address[] address = Address.parse(recipients);

        if ((address != null) && (address.length != 0)) {
            try {
                String recipient = address[0].getAddress();
                if (!TextUtils.isEmpty(recipient)) {
                    if (account != null && recipient.equalsIgnoreCase(account.getEmailAddress())) {
                        x509Certificate = mKeyStore.getAccountCertificate(context, account.getPrivateKeyAlias());
                    } else {
                        x509Certificate = mKeyStore.getCertificate(recipient, context, accountId);
                    }
                    if (x509Certificate != null) {
                        result = true;
                    }
                }
            } catch (CertificateException e) {
                LogUtils.error(TAG, "MessagingException.SMIME_ENCRYPTION_ERROR: " + e.getMessage());
            } catch (IllegalArgumentException e) {
                LogUtils.error(TAG, "SMIME, bad email address : " + e.getMessage());
            }
        } else {
            LogUtils.warn(TAG, "addresses is not or empty, return false");
        }
        return result;
    }

    /**
     * Blocks the calling thread on a future that the verification task completes with its integer
     * result. Security, execution and interrupt failures are logged and yield 0, which every
     * caller treats as failed verification.
     */
    private int verifyClearTextMessage(Context context, String senderAddress, InputStream inputStream,
                                       InputStream signatureStream, EmailContent.Message message) {
        try {
            final SettableFuture<Integer> future = SettableFuture.create();
            int result = 0;
            mSignature.toVerify(inputStream, signatureStream, senderAddress, new SmimeTaskOutput() {
                @Override
                public void onVerTaskCompleted(OutputStream out, TaskError error, int results) {
                    // super only logs a TaskError; the result is passed on even when an error is
                    // present, so the integer alone decides success.
                    super.onVerTaskCompleted(out, error, results);
                    future.set(results);
                }
            }, context, message);

            // Should block on the future until verification has finished
            result = future.get();
            return result;
        } catch (SecurityException e) {
            LogUtils.error(TAG, "verify failed, try to check the permissions");
        } catch (ExecutionException e) {
            LogUtils.error(TAG, "verify failed, cannot get the future");
        } catch (InterruptedException e) {
            LogUtils.error(TAG, "verify failed, thread is interrupted");
        }
        return 0;
    }

    /**
     * Verifies a clear-text signature: picks the signature part and the content part of the
     * multipart body, serialises the content part to bytes with writeTo and checks the signature
     * against them. Returns 0 without verifying when the body is not multipart, no content part
     * exists or the sender address is empty.
     */
    private int verifyClearTextMessage(Context context, MimeMessage part, EmailContent.Message message,
                                       String senderAddress, SmimeCallback callback)
            throws IOException, MessagingException, InterruptedException {
        int result = 0;
        InputStream signatureStream = null;
        InputStream dataStream = null;
        Body bd = part.getBody();

        if (!(bd instanceof Multipart)) {
            LogUtils.warn(TAG, "body is not Multipart, cannot verify message");
            return result;
        }
        Multipart multipart = (Multipart)bd;
        try {
            // The signature part is the first body part for which isClearTextSigned is true; when
            // none exists, getBinaryTempFileBody throws MessagingException.
            Part smimePart = getPartFromMultipart(multipart, true);
            BinaryTempFileBody smimeBody = getBinaryTempFileBody(smimePart);
            // Signature bodies under MIN_MEMORY_SIZE are base64-decoded in memory; larger ones are
            // handed over as the body's raw stream.
            signatureStream = getInputStream(smimeBody, smimeBody.getSize() < MIN_MEMORY_SIZE);
            // The content part is the first body part for which isClearTextSigned is false.
            Part textPart = getPartFromMultipart(multipart, false);
            byte[] data;
            if (textPart != null) {
                data = getByteDataFromPart(textPart);
                dataStream = new ByteArrayInputStream(data);
                // onVerifyStart fires only once a content part is found, so a missing content part
                // produces no start event, only the later failure.
                onVerifiedStart(callback);
                if (!TextUtils.isEmpty(senderAddress)) {
                    result = verifyClearTextMessage(
                            context, senderAddress, dataStream,
                            signatureStream, message);
                }
            } else {
                LogUtils.error(TAG, "No data part");
            }
            LogUtils.info(TAG, "verified result: %d", result);
        } finally {
            // Both streams are closed even when part lookup or cancellation throws; the caller
            // then reports the failure.
            IOUtils.closeQuietly(dataStream);
            IOUtils.closeQuietly(signatureStream);
        }
        return result;
    }

    /**
     * Verifies an opaque signature, where the signed content is embedded, and has the task write
     * the extracted content into outputStream. Both streams are closed in finally; for a
     * ByteArrayOutputStream close has no effect, so its bytes stay readable, and for a file stream
     * it flushes the cache file so it can be reopened. Every exception is logged and gives 0.
     */
    private int verifyOpaqueMessage(
            final Context context, final String senderAddress, final InputStream inputStream,
            final OutputStream outputStream, final EmailContent.Message message) {
        try {
            final SettableFuture<Integer> future = SettableFuture.create();
            int result = 0;
            mSignature.toVerify(inputStream, senderAddress, outputStream, new SmimeTaskOutput() {
                @Override
                public void onVerTaskCompleted(OutputStream out, TaskError error, int results) {
                    super.onVerTaskCompleted(out, error, results);
                    future.set(results);
                }
            }, context, message);

            // Should block on the future until verification has finished
            result = future.get();
            return result;
        } catch (SecurityException e) {
            LogUtils.error(TAG, "verifyOpaqueMessage: permission denied");
        } catch (ExecutionException e) {
            LogUtils.error(TAG, "verifyOpaqueMessage: cannot get the future");
        } catch (InterruptedException e) {
            LogUtils.error(TAG, "verifyOpaqueMessage: thread is interrupted");
        } catch (Exception e) {
            LogUtils.error(TAG, "verifyOpaqueMessage: unknown exception");
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
        return 0;
    }

    /**
     * Returns true only when the decrypt task reports no TaskError; the private key is chosen by
     * alias. Exceptions thrown while starting the task or waiting for it are logged and give
     * false.
     */
    private boolean tryDecryptMessage(Context context,
                                 InputStream inputStream,
                                 OutputStream outputStream,
                                      String alias) {
        boolean result = false;
        try {
            final SettableFuture<Boolean> future = SettableFuture.create();
            mCrypto.decrypt(inputStream,
                    alias, outputStream, new SmimeTaskOutput() {
                        @Override
                        public void onDecTaskCompleted(OutputStream out, TaskError err) {
                            super.onDecTaskCompleted(out, err);
                            // An error-free completion is the only success signal;
                            // getDecryptedMessage later reads the decrypted data back from
                            // outputStream or from its cache file.
                            future.set(err == null);
                        }
                    }, context);

            // Should block on the future until decrypt has finished
            return future.get();
        } catch (SecurityException e) {
            LogUtils.error(TAG, "tryDecryptMessage: permission denied");
        } catch (ExecutionException e) {
            LogUtils.error(TAG, "tryDecryptMessage: cannot get the future");
        } catch (InterruptedException e) {
            LogUtils.error(TAG, "tryDecryptMessage: thread is interrupted");
        } catch (NoSuchAlgorithmException e) {
            LogUtils.error(TAG, "tryDecryptMessage: device does not support this algorithm");
        } catch (IllegalArgumentException e) {
            LogUtils.error(TAG, "tryDecryptMessage: illegal argument error");
        }
        return result;
    }

    /**
     * Base OutputTask whose four completion hooks only log a TaskError at debug level. Each
     * blocking call subclasses it and overrides the one hook its task fires, calling super where
     * the error should still be logged.
     */
    private static class SmimeTaskOutput implements OutputTask {
        @Override
        public void onVerTaskCompleted(OutputStream out, TaskError err, int result) {
            if (err != null) {
                LogUtils.debug(TAG, "onVerTaskCompleted: " + err.toString());
            }
        }
        @Override
        public void onSigTaskCompleted(OutputStream outputStream, TaskError err) {
            if (err != null) {
                LogUtils.debug(TAG, "onSigTaskCompleted: " + err.toString());
            }
        }
        @Override
        public void onDecTaskCompleted(OutputStream decryptedData, TaskError err) {
            if (err != null) {
                LogUtils.debug(TAG, "onDecTaskCompleted: " + err.toString());
            }
        }
        @Override
        public void onEncTaskCompleted(OutputStream encryptedData, TaskError err) {
            if (err != null) {
                LogUtils.debug(TAG, "onEncTaskCompleted: " + err.toString());
            }
        }
    }

    /**
     * Write the given part into a byte array held in memory.
     */
    private byte[] getByteDataFromPart(Part part) throws MessagingException {
        // Serialises the whole part with writeTo into memory regardless of its size; an
        // IOException becomes a MessagingException with code 1.
        ByteArrayOutputStream byteArrayOutputStream  = null;
        try {
            byteArrayOutputStream  = new ByteArrayOutputStream();
            part.writeTo(byteArrayOutputStream);
            byteArrayOutputStream.flush();;
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            LogUtils.error(TAG, "failed to get byte with IOException");
            throw new MessagingException(1);
        } finally {
            IOUtils.closeQuietly(byteArrayOutputStream);
        }
    }

    /**
     * Dispatches on the signing form: a clear-text signature is verified against the separate
     * content part and the message is returned unchanged, an opaque signature is replaced by its
     * parsed embedded content, and any other form is reported as failed. Checked exceptions and
     * cancellation become a failure report instead of propagating, and the cache file is deleted
     * whichever branch ran.
     */
    private MimeMessage verifyMessage(
            final Context context, final MimeMessage part,
            final EmailContent.Message message,
            final String senderAddress, final SmimeCallback callback) {
        MimeMessage resultMessage = part;
        int result;
        try {
            LogUtils.info(TAG, "verify message type: %s", part.getMimeType());
            checkIfThreadCancelled(callback);
            // Hands the callback to the signature service so a long verification can poll for
            // cancellation; a null callback is passed through as is.
            mSignature.setVerifyCancellable(callback);
            if (SmimeUtilities.isClearTextSigned(part)) {
                result = verifyClearTextMessage(context, part, message, senderAddress, callback);
                // The result, 0 on failure or positive on success with the value-2 bit marking
                // trust, is turned into message flags and callback events.
                handleVerifiedResult(message, callback, result);
            } else if (SmimeUtilities.isOpaqueSigned(part)) {
                // Returning here skips the assignment below, but the finally still deletes the
                // cache file, after the embedded content has already been parsed from it.
                return getVerifiedMessage(context, part, message, senderAddress, callback);
            } else {
                onVerifiedFailed(message, callback);
            }
        } catch (MessagingException e) {
            LogUtils.error(TAG, "verifyMessage: %s", e.getMessage());
            onVerifiedFailed(message, callback);
        } catch (IOException e) {
            LogUtils.error(TAG, "verifyMessage: io error");
            onVerifiedFailed(message, callback);
        } catch (InterruptedException e) {
            LogUtils.error(TAG, "verifyMessage: thread is canceled");
            onVerifiedFailed(message, callback);
        } finally {
            deleteCacheFile(context, message.mId);
        }
        return resultMessage;
    }

    /**
     * Decrypts an enveloped message with the private key alias of the account owning the message
     * id, and returns the parsed plaintext or, on any failure, the part it was given. Every
     * handled failure sets the decrypt-failure flag and fires onDecryptFailed; success is reported
     * inside getDecryptedMessage.
     */
    private MimeMessage decryptMessage(
            final Context context, final MimeMessage part,
            final EmailContent.Message message, final SmimeCallback callback) {
        LogUtils.info(TAG, "DecryptMessage start");
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            checkIfThreadCancelled(callback);
            BinaryTempFileBody body = getBinaryTempFileBody(part);
            // Example: a 3 MB body (3,145,728 bytes) is decoded into memory and decrypted into a
            // byte array, while a 6 MB body streams from the body's raw stream into the cache
            // file.
            final boolean useMemory = body.getSize() < MIN_MEMORY_SIZE;
            inputStream = getInputStream(body, useMemory);
            outputStream = getOutputStream(useMemory, context, message.mId);
            if (callback != null) {
                callback.onDecryptStart();
            }
            // Registered before decrypt so the crypto service can poll the callback for
            // cancellation while it runs.
            mCrypto.setDecryptCancelable(callback);
            boolean result = tryDecryptMessage(
                    context,
                    inputStream,
                    outputStream,
                    getAlias(context, message.mId));
            LogUtils.info(TAG, "decrypt message result %b", result);
            if (result) {
                // The return still runs the finally, which closes the streams and deletes the
                // cache file only after getDecryptedMessage has finished reading it.
                return getDecryptedMessage(context, message, outputStream, callback);
            } else {
                onDecryptedFailed(message, callback);
            }
        } catch (MessagingException e) {
            LogUtils.error(TAG, "decryptMessage: MessagingException %s", e.getMessage());
            onDecryptedFailed(message, callback);
        } catch (FileNotFoundException e) {
            LogUtils.error(TAG, "decryptMessage: file is not found");
            onDecryptedFailed(message, callback);
        } catch (IOException e) {
            LogUtils.error(TAG, "decryptMessage: IOException");
            onDecryptedFailed(message, callback);
        } catch (InterruptedException e) {
            LogUtils.error(TAG, "decryptMessage was canceled");
            onDecryptedFailed(message, callback);
        } finally {
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(inputStream);
            deleteCacheFile(context, message.mId);
        }
        return part;
    }

    /**
     * Verify a message with an opaque signature and parse the signed content.
     * Content smaller than 5M is kept in memory, larger content goes to a cache file.
     * @param context
     * @param part the message
     * @param message the EmailContent of the message
     * @param senderAddress sender address
     * @param callback callback
     * @return the parsed signed content, or the given part if verification failed
     */
    private MimeMessage getVerifiedMessage(
            final Context context, final MimeMessage part,
            final EmailContent.Message message,
            final String senderAddress, final SmimeCallback callback)
            throws IOException, MessagingException, InterruptedException {
        // Verifies an opaque signature and, if the result is positive, re-parses the extracted
        // content from memory or from the cache file, matching where getOutputStream sent it. A
        // result of 0 keeps the given part as the return value and reports failure. Exceptions
        // from stream setup or parsing propagate to verifyMessage, which reports them.
        MimeMessage resultMessage = part;
        int result;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        InputStream resultInputSteam = null;
        try {
            BinaryTempFileBody body = getBinaryTempFileBody(part);
            final boolean useMemory = body.getSize() < MIN_MEMORY_SIZE;
            inputStream = getInputStream(body, useMemory);
            outputStream = getOutputStream(useMemory, context, message.mId);
            onVerifiedStart(callback);
            result = verifyOpaqueMessage(context, senderAddress,
                    inputStream, outputStream, message);
            LogUtils.info(TAG, "verify opaque message result: %d", result);
            if (result > 0) {
                // The output stream was already closed by verifyOpaqueMessage; in the memory case
                // toByteArray still returns the collected bytes, and in the file case the cache
                // file is read back by the same name.
                resultInputSteam = outputStream instanceof ByteArrayOutputStream ?
                        new ByteArrayInputStream(((ByteArrayOutputStream)outputStream).toByteArray()) :
                        new BufferedInputStream(new FileInputStream(
                                getCacheFile(context, message.mId)));
                // Cancellation is checked before the parse, so an aborted run never reaches the
                // success report.
                checkIfThreadCancelled(callback);
                resultMessage = new MimeMessage(resultInputSteam);
                onVerifiedSuccess(message, callback, result);
            } else {
                onVerifiedFailed(message, callback);
            }
        } finally {
            IOUtils.closeQuietly(resultInputSteam);
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
        return resultMessage;
    }

    /**
     * Reads the decrypted bytes back from wherever decryption wrote them, parses them into a
     * MimeMessage and only then reports success, so a parse exception leaves failure reporting to
     * decryptMessage.
     */
    private MimeMessage getDecryptedMessage(Context context, final EmailContent.Message message,
                                            final OutputStream outputStream,
                                            final SmimeCallback callback)
            throws IOException, MessagingException, InterruptedException {
        MimeMessage decryptedPart = null;
        InputStream inputStream = null;
        try {
            if (outputStream instanceof ByteArrayOutputStream) {
                inputStream = new ByteArrayInputStream(((ByteArrayOutputStream) outputStream)
                        .toByteArray());
            } else {
                try {
                    inputStream = new BufferedInputStream(
                            new FileInputStream(getCacheFile(context, message.mId)));
                } catch (OutOfMemoryError e) {
                    /* On an out of memory error, fall back to an unbuffered stream of the cache file. */
                    LogUtils.error(TAG, "file is too large, memory error");
                    inputStream = new FileInputStream(getCacheFile(context, message.mId));
                }
            }
            checkIfThreadCancelled(callback);
            decryptedPart = new MimeMessage(inputStream);
            onDecryptedSuccess(message, callback);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return decryptedPart;
    }

    private void handleVerifiedResult(
            final EmailContent.Message emailMessage,
            final SmimeCallback callback, final int result) {
        // Any positive result counts as success; zero or a negative value counts as failure.
        if (result > 0) {
            onVerifiedSuccess(emailMessage, callback, result);
        } else {
            onVerifiedFailed(emailMessage, callback);
        }
    }

    /**
     * Fires the start event and immediately polls for cancellation, so a cancel requested at the
     * start stops work before the blocking verification.
     */
    private void onVerifiedStart(final SmimeCallback callback)
            throws InterruptedException {
        if (callback != null) {
            callback.onVerifyStart();
            callback.checkIfThreadCancelled();
        }
    }

    /**
     * The message flag is set even without a callback; the callback then tells trusted from
     * untrusted by the value-2 bit, e.g. result 1 gives onVerifyOkButNotTrust and result 3 gives
     * onVerifyOk.
     */
    private void onVerifiedSuccess(
            final EmailContent.Message message, final SmimeCallback callback, final int result) {
        message.setSignatureVerifySuccess();
        if (callback != null) {
            // Bit 2 of the verify result marks a trusted signer
            if ((result & 2) == 0) {
                callback.onVerifyOkButNotTrust();
            } else {
                callback.onVerifyOk();
            }
        }
    }

    /**
     * Failure is recorded on the message even without a callback, so message flags stay correct
     * when progress reporting is off.
     */
    private void onVerifiedFailed(final EmailContent.Message message,
                                  final SmimeCallback callback) {
        message.setSignatureVerifyFailure();
        if (callback != null) {
            callback.onVerifyError();
        }
    }

    /**
     * As with verification, the decrypt-failure flag is set whether or not a callback is present.
     */
    private void onDecryptedFailed(final EmailContent.Message message,
                                   final SmimeCallback callback) {
        message.setDecryptedFailure();
        if (callback != null) {
            callback.onDecryptFailed();
        }
    }

    /**
     * Called only after the decrypted content has been parsed, so the success flag never marks an
     * unparsable result.
     */
    private void onDecryptedSuccess(final EmailContent.Message message,
                                    final SmimeCallback callback) {
        message.setDecryptedSuccess();
        if (callback != null) {
            callback.onDecryptOk();
        }
    }

    /**
     * Check if thread is cancelled, and if it is, throw an exception.
     * @param callback The callback to which we will report success or failure of message parsing
     *                   If you don't want to have progress reports, use null.
     * @throws InterruptedException
     */
    private void checkIfThreadCancelled(final SmimeCallback callback) throws InterruptedException {
        // A null callback means no cancellation support, and the check does nothing.
        if (callback != null) {
            callback.checkIfThreadCancelled();
        }
    }

    /**
     * Removes the shared per-message cache file if present; a failed delete is only logged, and a
     * later run for the same id truncates the file when it reopens it through FileOutputStream.
     */
    private void deleteCacheFile(final Context context, final long messageId) {
        final File file = getCacheFile(context, messageId);
        if (file.exists()) {
            if (!file.delete()) {
                LogUtils.error(TAG, "delete cached file failed!");
            }
        }
    }

    /**
     * The alias comes from the account that owns the message; with no such account no key can be
     * chosen, so a MessagingException is thrown and decryptMessage reports failure.
     */
    private String getAlias(final Context context, final long messageId) throws MessagingException {
        String result;
        Account account = Account.getAccountForMessageId(context, messageId);
        if (account == null) {
            LogUtils.error(TAG, "No account for messageId %d", messageId);
            throw new MessagingException("No account for messageId ");
        }
        result = account.getPrivateKeyAlias();
        return result;

    }

    /**
     * Both checks throw MessagingException, so callers get a message-level error for a missing
     * part or a body not backed by a temp file instead of a cast failure.
     */
    private BinaryTempFileBody getBinaryTempFileBody(final Part part) throws MessagingException {
        if (part == null) {
            LogUtils.error(TAG, "signaturePart is empty");
            throw new MessagingException("signaturePart is empty");
        }
        final Body body = part.getBody();
        if (!(body instanceof BinaryTempFileBody)) {
            LogUtils.error(TAG, "Body is not BinaryTempFileBody");
            throw new MessagingException("Body is not BinaryTempFileBody");
        }
        return (BinaryTempFileBody)body;
    }

    /**
     * The memory path copies the whole body into a byte array and wraps it in a base64 decoder; a
     * null array arises only from a null body. The other path returns the body's raw stream
     * unchanged.
     */
    private InputStream getInputStream(
            final BinaryTempFileBody body, final boolean useMemory)
                    throws MessagingException, IOException {
        if (useMemory) {
            byte[] data = getByteDataFromBody(body);
            if (data == null) {
                LogUtils.error(TAG, "Could not get data from body");
                throw new MessagingException("Could not get data from body");
            }
            return new Base64InputStream(new ByteArrayInputStream(data), Base64.DEFAULT);
        } else {
            return body.getRawInputStream();
        }
    }

    /**
     * If the mimeMessageDataIsSmall is true (size < 5M), return ByteArrayOutputStream,
     * otherwise return FileOutputStream which caches the output data in a file.
     * @param mimeMessageDataIsSmall true if the size < 5M
     * @param context
     * @param messageId
     * @return the output data will be saved in this OutputStream
     * @throws FileNotFoundException
     */
    private OutputStream getOutputStream(
            final boolean mimeMessageDataIsSmall, final Context context, final long messageId)
                    throws FileNotFoundException {
        // 1024 is only the initial capacity; the array grows as output arrives. Large output goes
        // to the cache file, truncating any leftover file for this message id.
        if (mimeMessageDataIsSmall) {
            return new ByteArrayOutputStream(1024);
        }
        final File file = getCacheFile(context, messageId);
        return new FileOutputStream(file);
    }

    /**
     * The name depends only on the message id, so both stages of one message use the same file;
     * decodeMessage runs them one after the other, and decryptMessage deletes the file before
     * verification recreates it.
     */
    private File getCacheFile(final Context context, final long messageId) {
        final File dataStore = context.getCacheDir();
        return new File(dataStore, messageId + DECRYPTED_FILENAME_SUFFIX);
    }

    /**
     * Builds the encryption recipient list: slot 0 is the sender's own entry, keyed by the
     * account's encrypt key alias and marked as the account address, followed by one entry per
     * recipient, so 2 recipients give 3 contacts. Recipients other than the account holder are
     * keyed by their email address.
     */
    private Contact[] createContact(final Context context,
                                    Address[] recipients, Account account) {
        final SmimeContact[] contacts = new SmimeContact[recipients.length + 1];

        contacts[0] = new SmimeContact();
        contacts[0].setEmail(account.getEncryptKeyAlias());
        contacts[0].setAccountAddress(true);

        for (int i = 0; i < recipients.length; i++) {
            contacts[i + 1] = new SmimeContact();
            final String address = recipients[i].getAddress();

            /**
             * A recipient that is the account holder without a stored certificate
             * is encrypted for with the account's private key alias and is marked
             * as the account address.
             */
            if (account.getEmailAddress().equalsIgnoreCase(address)
                    && !checkIfHasCertificates(context, address, account.getId())) {
                contacts[i + 1].setEmail(account.getPrivateKeyAlias());
                contacts[i + 1].setAccountAddress(true);
            } else {
                contacts[i + 1].setEmail(address);
            }
        }
        return contacts;
    }

    /**
     * Returns null for a null body, which getInputStream turns into a MessagingException;
     * otherwise it serialises only the body into memory, with an IOException becoming code 1.
     */
    private byte[] getByteDataFromBody(final Body body) throws MessagingException {

        if (body == null) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream  = null;
        try {
            byteArrayOutputStream  = new ByteArrayOutputStream();
            body.writeTo(byteArrayOutputStream);
            byteArrayOutputStream.flush();;
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            LogUtils.error(TAG, "failed to get byte from body with IOException");
            throw new MessagingException(1);
        } finally {
            IOUtils.closeQuietly(byteArrayOutputStream);
        }
    }

    /**
     * Scans the parts in order and returns the first whose isClearTextSigned result equals
     * partIsClearText, or null when none matches; further matching parts are ignored.
     */
    private Part getPartFromMultipart(
            final Multipart multipart, boolean partIsClearText)
            throws MessagingException {
        final int partCount = multipart.getCount();
        BodyPart part;
        for (int i = 0; i < partCount; i++) {
            part = multipart.getBodyPart(i);
            if (SmimeUtilities.isClearTextSigned(part) == partIsClearText) {
                return part;
            }
        }
        return null;
    }

    /**
     * Get the fromAddress from message.from, if the length is bigger than 0.
     * Otherwise return an empty string
     * @param message the MimeMessage object
     * @return from Address
     * @throws MessagingException
     */
    private String getFromAddressFromMimeMessage(final MimeMessage message)
            throws MessagingException {
        // Only the first From address is used; an absent or empty header yields an empty string so
        // decodeMessage can fall back to the stored sender.
        String senderAddress = "";
        Address[] from = message.getFrom();
        if (from != null && from.length > 0) {
            senderAddress = from[0].getAddress();
        }
        return senderAddress;
    }

    /**
     * Signs the input with the account's private key alias and resolved signature algorithm,
     * buffers the signed output in memory, then writes it as a String to writer. Every handled
     * failure becomes a MessagingException: code 1 for I/O, code 22 for the algorithm, task,
     * interrupt and argument cases.
     */
    public void signMessage(final Context context,
                            final InputStream inputStreamToSign,
                            final Account account, final Writer writer) throws MessagingException {
        org.apache.commons.io.output.ByteArrayOutputStream signedByteArrayOutputStream = null;
        try {
            signedByteArrayOutputStream = new org.apache.commons.io.output.ByteArrayOutputStream();
            final SettableFuture<Boolean> future = SettableFuture.create();
            mSignature.toSign(inputStreamToSign,
                    getSignatureAlgorithm(context, account),
                    account.getPrivateKeyAlias(), false, signedByteArrayOutputStream,
                    new SmimeTaskOutput() {
                        @Override
                        public void onSigTaskCompleted(OutputStream out, TaskError err) {
                            if (err != null) {
                                // A SettableFuture completes only once, so after setException the
                                // following set(true) has no effect and future.get throws
                                // ExecutionException, which becomes a MessagingException.
                                future.setException(
                                        new Exception("Unable to sign message: " + err.getDescription()));
                            }
                            future.set(true);
                        }
                    }, context);
            future.get();
            // toString on the commons-io buffer decodes the bytes with the platform default
            // charset.
            writer.write(signedByteArrayOutputStream.toString());
        } catch (InvalidAlgorithmParameterException e) {
            LogUtils.error(TAG, "signMessage: algorithm is invalid");
            throw new MessagingException(22, e.getMessage(), e);
        } catch (IOException e) {
            LogUtils.error(TAG, "signMessage: io error");
            throw new MessagingException(1);
        } catch (ExecutionException e) {
            LogUtils.error(TAG, "signMessage: could not get future");
            throw new MessagingException(22, e.getMessage(), e);
        } catch (InterruptedException e) {
            LogUtils.error(TAG, "signMessage: thread is interrupted");
            throw new MessagingException(22, e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            LogUtils.error(TAG, "signMessage: illegal argument");
            throw new MessagingException(22, e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(signedByteArrayOutputStream);
        }
    }

    /**
     * Encrypts for the sender and every recipient, base64-encoding the ciphertext straight into
     * outputStream. The caller's outputStream is closed by this method on every path. Failures
     * become a MessagingException, code 1 for I/O and code 21 otherwise.
     */
    public void encryptMessage(final Context context,
                               final InputStream inputStreamToEncrypt,
                               final Account account, final Address[] recipients,
                               final OutputStream outputStream)
            throws MessagingException {
        Base64OutputStream base64OutputStream = null;
        try {
            final SettableFuture<Boolean> future = SettableFuture.create();
            final Contact[] contacts = createContact(context, recipients, account);
            // NO_CLOSE keeps outputStream open when the base64 wrapper is closed; the finally
            // closes it separately.
            base64OutputStream = new Base64OutputStream(outputStream, Base64.NO_CLOSE);
            mCrypto.encrypt(inputStreamToEncrypt,
                    getCryptoAlgorithm(context, account),
                    contacts, base64OutputStream, new SmimeTaskOutput() {
                        @Override
                        public void onEncTaskCompleted(OutputStream out, TaskError err) {
                            if (err != null) {
                                // Same single-completion rule as signMessage: the error is kept
                                // and the later set(true) is ignored.
                                future.setException(new Exception(err.getDescription()));
                            }
                            future.set(true);
                        }
                    }, context, account.getId());

            // Block on future until encryption has finished
            future.get();
            // Closing the wrapper writes out any buffered base64 tail; it runs only after the task
            // has completed and before the finally closes the underlying stream.
            base64OutputStream.close();
        } catch (NoSuchAlgorithmException e) {
            LogUtils.error(TAG, "encryptMessage: the algorithm is not exist");
            throw new MessagingException(21, e.getMessage(), e);
        } catch (SecurityException e) {
            LogUtils.error(TAG, "encryptMessage: permission denied");
            throw new MessagingException(21, e.getMessage(), e);
        } catch (IOException e) {
            LogUtils.error(TAG, "encryptMessage: io error");
            throw new MessagingException(1);
        } catch (ExecutionException e) {
            LogUtils.error(TAG, "encryptMessage: could not get future");
            throw new MessagingException(21, e.getMessage(), e);
        } catch (InterruptedException e) {
            LogUtils.error(TAG, "encryptMessage: thread is interrupted");
            throw new MessagingException(21, e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            LogUtils.error(TAG, "encryptMessage: illegal argument");
            throw new MessagingException(21, e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(base64OutputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Delegates to the signature service, which owns certificate storage keyed by email and
     * message id.
     */
    public void saveCertificateChain(X509Certificate[] chain,
                                     String email, Context context, long messageId)
            throws CertificateException {
        mSignature.saveCertificateChain(chain, email, context, messageId);
    }

    public void removeCertificateChain(String email, Context context, long messageId)
            throws CertificateException {
        mSignature.removeCertificateChain(email, context, messageId);
    }

    /**
     * Delegates lookup by alias to the signature service; a CertificateException propagates
     * unchanged.
     */
    public X509Certificate[] getCertificateChain(String alias, Context context, long messageId)
            throws CertificateException {
        return mSignature.getCertificateChain(alias, context, messageId);
    }

    /**
     * A null context or negative account id is logged and ignored; a missing file or a failed
     * delete is silent.
     */
    public static void deleteKeystoreFile(Context context, long accountId) {

        if (context == null || accountId < 0) {
            LogUtils.warn(TAG, "context is null or account id is %d", accountId);
            return;
        }
        File file = SmimeKeyStore.getKeyStoreFile(context, accountId);
        if (file != null && file.exists()) {
            if (file.delete()) {
                LogUtils.warn(TAG, "File delete success");
            }
        }
    }

    /**
     * Reads an X.509 certificate from the per-message certificate file; a missing file, an
     * unparsable certificate or a non-X.509 result yields null.
     */
    public static X509Certificate getCertByMessageId(Context context, long certMessageId, long accountId) {
        X509Certificate cert = null;
        FileInputStream is = null;

        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            File file = SmimeSignature.getCertFileName(context, certMessageId, accountId);
            is = new FileInputStream(file);
            Certificate certificate = certFactory.generateCertificate(is);
            if (certificate instanceof X509Certificate) {
                cert = (X509Certificate) certificate;
            }
        } catch (FileNotFoundException e) {
            LogUtils.error(TAG, "could not find the file");
        } catch (CertificateException e) {
            LogUtils.error(TAG, "CertificateException: certificate error");
        } finally {
            IOUtils.closeQuietly(is);
        }
        return cert;
    }
}
