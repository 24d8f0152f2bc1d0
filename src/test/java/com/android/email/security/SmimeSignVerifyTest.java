/*
 * Exercises S/MIME signing, verifying, encrypting and decrypting through SmimeController, with a
 * Robolectric shadow of KeyChain that serves one generated RSA key and its self-signed certificate
 * under ALIAS. Messages are either written straight to the file the controller decodes, sent
 * through SmtpSender to a GreenMail SMTP server, or synced from a GreenMail IMAP server. Results
 * are checked through the controller's callbacks, or independently by parsing the CMS structures
 * with Bouncy Castle. Calls that report back on the main thread run on worker threads while the
 * test idles the main looper until they end. makeKey must run first, because the shadow's static
 * fields are what every key lookup returns.
 */
package com.android.email.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.security.KeyChain;

import android.content.ComponentName;
import android.content.SyncResult;
import android.os.Bundle;

import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.mail.GreenMailTestRunner;
import com.android.email.service.ImapService;
import com.android.email.service.PopImapSyncAdapterService;
import com.android.emailcommon.provider.Mailbox;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.android.email.mail.transport.SmtpSender;
import com.android.emailcommon.provider.HostAuth;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import com.android.emailcommon.TempDirectory;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.security.SmimeUtilities;
import com.android.smime.Signature;
import com.huawei.pluginresources.LanguageMgr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * S/MIME signing with the account's key (SmimeController.signMessage) and verifying the signed
 * message as the conversation view reads it (SmimeController.getDecodedMimeMessage).
 */
@RunWith(GreenMailTestRunner.class)
@Config(shadows = SmimeSignVerifyTest.ShadowTestKeyChain.class)
public class SmimeSignVerifyTest {
    /**
     * The only alias the shadow key chain answers. account() sets it as the private key alias, and
     * the send and sync accounts also set it as the encryption key alias.
     */
    public static final String ALIAS = "me-signing-key";
    /**
     * A complete MIME body part with CRLF line ends. signedMime places exactly these bytes between
     * the boundaries, so the signature that sign computes covers them byte for byte.
     */
    private static final String DATA = "Content-Type: text/plain; charset=utf-8\r\n"
            + "Content-Transfer-Encoding: 7bit\r\n\r\nSee you at ten.";

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** The device's key chain, holding the one key and self-signed certificate of the test. */
    @Implements(KeyChain.class)
    public static class ShadowTestKeyChain {
        /**
         * Static because the shadow's methods are static; makeKey sets both fields again before
         * each test.
         */
        public static PrivateKey sKey;
        public static X509Certificate sCert;

        @Implementation
        protected static PrivateKey getPrivateKey(Context context, String alias) {
            // Any other alias gets null, which is how accountWithoutKeyCannotSign ends up with no
            // key.
            return ALIAS.equals(alias) ? sKey : null;
        }

        @Implementation
        protected static X509Certificate[] getCertificateChain(Context context, String alias) {
            // The chain holds only the self-signed certificate, with no CA above it, which is why
            // verifying a good signature reports okNotTrusted rather than ok.
            return ALIAS.equals(alias) ? new X509Certificate[] {sCert} : null;
        }
    }

    @Before
    public void makeKey() throws Exception {
        // The main screen (EmailModule) sets the parser's temp directory before any mail is read.
        TempDirectory.setTempDirectory(mContext);
        // A fresh key pair for each test, so no test depends on the key another test used.
        KeyPair pair = newKeyPair();
        ShadowTestKeyChain.sKey = pair.getPrivate();
        ShadowTestKeyChain.sCert = certificate("CN=Me, E=me@example.com", pair);
    }

    public static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A self-signed certificate of the key pair. */
    public static X509Certificate certificate(String subject, KeyPair pair) throws Exception {
        // The subject is used as the issuer too, which makes the certificate self-signed. Its
        // serial number is 1.
        X500Name name = new X500Name(subject);
        Date now = new Date();
        // Valid from 60,000 ms (one minute) before now until 86,400,000 ms (one day) after, so a
        // certificate made this instant is already valid when it is checked.
        return new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                        new Date(now.getTime() - 60_000L), new Date(now.getTime() + 86_400_000L),
                        name, pair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    }

    @After
    public void forgetApplication() {
        // Clears LanguageMgr's static instance, so the next test's application does not reuse an
        // instance created for this one.
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    private static Account account() {
        // Not saved. Only the address, the key alias and the signing algorithm are set, which is
        // enough for signMessage.
        Account account = new Account();
        account.mEmailAddress = "me@example.com";
        account.setPrivateKeyAlias(ALIAS);
        // The algorithm is stored by enum name. RSA_SHA256 matches the micalg=sha-256 that
        // signedMime declares.
        account.setSigningAlgorithm(Signature.SignatureAlgorithm.RSA_SHA256.name());
        return account;
    }

    /** The base64 CMS signature of the data, as signMessage writes it. */
    private String sign(String data) throws MessagingException {
        // signMessage writes the base64 text of the CMS signature into this writer.
        StringWriter signature = new StringWriter();
        SmimeControllerFactory.getInstance().signMessage(mContext,
                new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), account(), signature);
        return signature.toString();
    }

    /** A multipart/signed message of the data and its signature. */
    private static String signedMime(String data, String signature) {
        // The first part is the signed data itself; the second is the base64 signature named
        // smime.p7s. Both are separated by boundary b1.
        return "From: me@example.com\r\nTo: you@example.com\r\nSubject: Signed\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: multipart/signed;"
                + " protocol=\"application/pkcs7-signature\"; micalg=sha-256; boundary=\"b1\"\r\n\r\n"
                + "--b1\r\n" + data
                + "\r\n--b1\r\nContent-Type: application/pkcs7-signature; name=smime.p7s\r\n"
                + "Content-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment; filename=smime.p7s\r\n\r\n"
                + signature + "\r\n--b1--\r\n";
    }

    /** Stores a multipart/signed message as the secured message's file and reads it back. */
    private List<String> readSigned(String data, String signature) throws Exception {
        // Never saved: account key 1 and id 7 only name the file that getSmimeFilename returns,
        // and decode reads that file back.
        EmailContent.Message message = new EmailContent.Message();
        message.mAccountKey = 1;
        message.mId = 7;
        message.mFrom = "me@example.com";
        try (OutputStream out = new FileOutputStream(
                SmimeUtilities.getSmimeFilename(mContext, message.mAccountKey, message.mId))) {
            out.write(signedMime(data, signature).getBytes(StandardCharsets.UTF_8));
        }
        return decode(message);
    }

    /** What the conversation view hears when it decodes the secured message's file. */
    private List<String> decode(EmailContent.Message message) throws Exception {
        // Callback outcomes, recorded in order. The two start callbacks record nothing, so the
        // list names only results, such as ["okNotTrusted"].
        final List<String> events = new ArrayList<>();
        SmimeController.SmimeCallback callback = new SmimeController.SmimeCallback() {
            @Override public void onVerifyOk() { events.add("ok"); }
            @Override public void onVerifyOkButNotTrust() { events.add("okNotTrusted"); }
            @Override public void onVerifyStart() { }
            @Override public void onVerifyError() { events.add("error"); }
            @Override public void onDecryptOk() { events.add("decrypted"); }
            @Override public void onDecryptFailed() { events.add("decryptFailed"); }
            @Override public void onDecryptStart() { }
            // Does nothing, so decoding is never cut short.
            @Override public void checkIfThreadCancelled() { }
        };
        // The conversation view decodes off the main thread; decryption reports back to it.
        Object[] decoded = new Object[1];
        // decoded[0] ends up holding either the decoded message or the exception, so the assertion
        // below can show which one it was.
        Thread decode = new Thread(() -> {
            try {
                decoded[0] = SmimeControllerFactory.getInstance()
                        .getDecodedMimeMessage(mContext, message, callback);
            } catch (Exception e) {
                decoded[0] = e;
            }
        });
        decode.start();
        // Joining without idling could wait forever on work the controller has posted to the main
        // thread. Each round runs the pending main-looper tasks, then waits up to 20 ms for the
        // worker.
        while (decode.isAlive()) {
            ShadowLooper.idleMainLooper();
            decode.join(20);
        }
        // The message shows the decoded value, so an exception appears in the failure text.
        assertTrue(String.valueOf(decoded[0]),
                decoded[0] instanceof com.android.emailcommon.internet.MimeMessage);
        return events;
    }

    @Test
    public void signedMessageVerifiesAndTamperedOneFails() throws Exception {
        String signature = sign(DATA);
        // Self-signed: the signature holds, the signer is not a trusted CA's.
        assertEquals(List.of("okNotTrusted"), readSigned(DATA, signature));
        // Replacing "ten" with "two" changes the signed bytes but keeps the old signature, so
        // verification now reports error.
        assertEquals(List.of("error"), readSigned(DATA.replace("ten", "two"), signature));
    }

    /**
     * Sends a message of the given security from the outbox of an account with the test's key,
     * over SMTP to GreenMail, as the send service does (on a thread of its own); returns what the
     * recipient received.
     */
    private MimeMessage sendSecured(boolean signed, boolean encrypted, X509Certificate youCert)
            throws Exception {
        // A dynamic port, so the test does not depend on a fixed free port.
        GreenMail server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        server.start();
        try {
            Account account = account();
            // The account gets an encryption key alias as well, so the same setup serves both
            // signed and encrypted sending.
            account.setEncryptKeyAlias(ALIAS);
            account.mDisplayName = "me@example.com";
            account.getOrCreateHostAuthRecv(mContext).setConnection("imap", "localhost", 1,
                    HostAuth.FLAG_NONE);
            account.getOrCreateHostAuthSend(mContext).setConnection("smtp", "localhost",
                    server.getSmtp().getPort(), HostAuth.FLAG_NONE);
            // Saving assigns account.mId, which the recipient certificate and the outgoing message
            // below refer to.
            account.save(mContext);
            // The recipient's certificate is stored under the account's id so that encryption can
            // find it; it is null when the test only signs.
            if (youCert != null) {
                SmimeControllerFactory.getInstance().saveCertificateChain(
                        new X509Certificate[] {youCert}, "you@example.com", mContext, account.mId);
            }
            EmailContent.Message message = new EmailContent.Message();
            message.mAccountKey = account.mId;
            message.mFrom = "me@example.com";
            message.mTo = "you@example.com";
            message.mSubject = "Secured";
            message.mText = "See you at ten.";
            message.mTimeStamp = 1700000000000L;
            if (signed) {
                message.setSecuritySigned();
            }
            if (encrypted) {
                message.setSecurityEncrypted();
            }
            // Saving assigns message.mId, which sendMessage loads the message by.
            message.save(mContext);
            Throwable[] failure = new Throwable[1];
            // Any Throwable on the sending thread is kept and rethrown on the test thread as an
            // AssertionError, since a failure on the worker would not fail the test by itself.
            Thread send = new Thread(() -> {
                try {
                    new SmtpSender(mContext, account).sendMessage(message.mId, null);
                } catch (Throwable t) {
                    failure[0] = t;
                }
            });
            send.start();
            while (send.isAlive()) {
                ShadowLooper.idleMainLooper();
                send.join(20);
            }
            if (failure[0] != null) {
                throw new AssertionError(failure[0]);
            }
            // Waits up to 5000 ms for one message to arrive.
            assertTrue(server.waitForIncomingEmail(5000, 1));
            return server.getReceivedMessages()[0];
        } finally {
            // The server stops even when sending or waiting fails, which frees its port.
            server.stop();
        }
    }

    @Test
    public void signedMailOnTheWireVerifiesWithTheSendersCertificate() throws Exception {
        MimeMessage received = sendSecured(true, false, null);

        assertTrue(received.getContentType(), received.isMimeType("multipart/signed"));
        MimeMultipart parts = (MimeMultipart) received.getContent();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // writeTo writes the first part with its headers, which are the bytes a multipart/signed
        // signature covers. That output is the content handed to CMSSignedData.
        parts.getBodyPart(0).writeTo(content);
        assertEquals("See you at ten.", parts.getBodyPart(0).getContent());
        CMSSignedData signature = new CMSSignedData(
                new CMSProcessableByteArray(content.toByteArray()),
                parts.getBodyPart(1).getInputStream());
        // The first signer is checked directly against the shadow's certificate, without using the
        // app's verifying code.
        SignerInformation signer = signature.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
                .build(ShadowTestKeyChain.sCert)));
    }

    @Test
    public void encryptedMailOnTheWireOpensWithTheRecipientsKey() throws Exception {
        KeyPair you = newKeyPair();
        X509Certificate youCert = certificate("CN=You, E=you@example.com", you);
        MimeMessage received = sendSecured(false, true, youCert);

        // An encrypted-only message is a single application/pkcs7-mime body, with no multipart
        // around it.
        assertTrue(received.getContentType(), received.isMimeType("application/pkcs7-mime"));
        CMSEnvelopedData enveloped = new CMSEnvelopedData(received.getInputStream());
        // Finds the recipient entry addressed to youCert, by its issuer and serial number.
        RecipientInformation forYou = enveloped.getRecipientInfos()
                .get(new JceKeyTransRecipientId(youCert));
        // The decrypted content is itself a MIME message, whose text is the original body.
        MimeMessage opened = new MimeMessage(null, new ByteArrayInputStream(
                forYou.getContent(new JceKeyTransEnvelopedRecipient(you.getPrivate()))));
        assertEquals("See you at ten.", opened.getContent());
    }

    @Test
    public void encryptedForTheRecipientWhenTheAccountHasNoEncryptionKey() throws Exception {
        KeyPair you = newKeyPair();
        X509Certificate youCert = certificate("CN=You, E=you@example.com", you);
        // The account gets a signing key alias but no encryption key alias; encryption still has
        // to reach the recipient through the stored certificate.
        Account account = account(); // a signing key, no encryption key
        account.save(mContext);
        SmimeControllerFactory.getInstance().saveCertificateChain(
                new X509Certificate[] {youCert}, "you@example.com", mContext, account.mId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // encryptMessage waits for its task, which reports back on the main thread.
        Thread encrypt = new Thread(() -> {
            try {
                SmimeControllerFactory.getInstance().encryptMessage(mContext,
                        new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)), account,
                        new com.android.emailcommon.mail.Address[] {
                                new com.android.emailcommon.mail.Address("you@example.com")}, out);
            } catch (MessagingException e) {
                throw new AssertionError(e);
            }
        });
        encrypt.start();
        while (encrypt.isAlive()) {
            ShadowLooper.idleMainLooper();
            encrypt.join(20);
        }
        // out holds base64 text with line breaks; the MIME decoder accepts them.
        CMSEnvelopedData enveloped = new CMSEnvelopedData(
                java.util.Base64.getMimeDecoder().decode(out.toByteArray()));
        // The envelope holds an entry for the recipient's certificate, so the recipient's key can
        // open it.
        assertTrue(enveloped.getRecipientInfos().get(new JceKeyTransRecipientId(youCert)) != null);
    }

    /** Runs a requested sync as the sync framework does: on a thread of its own. */
    private void runSync(android.accounts.Account system, Bundle extras) throws Exception {
        // performSync runs on a worker thread while the main looper is idled, since sync work may
        // post back to the main thread.
        Thread sync = new Thread(() -> PopImapSyncAdapterService.performSync(mContext, system,
                extras, new SyncResult()));
        sync.start();
        while (sync.isAlive()) {
            ShadowLooper.idleMainLooper();
            sync.join(20);
        }
    }

    /** An IMAP account with the test's key, set up as set-up does, its inbox synced; its mail. */
    private EmailContent.Message syncOverImap(String mime) throws Exception {
        GreenMail server = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        server.start();
        try {
            // The user is me with password right, and the mail is in the inbox before the account
            // exists, so the first inbox sync finds it.
            server.setUser("me@example.com", "me", "right").deliver(
                    GreenMailUtil.newMimeMessage(mime));
            Account account = account();
            account.setEncryptKeyAlias(ALIAS);
            account.mDisplayName = "me@example.com";
            account.getOrCreateHostAuthRecv(mContext).setConnection("imap", "localhost",
                    server.getImap().getPort(), HostAuth.FLAG_NONE);
            account.getOrCreateHostAuthRecv(mContext).setLogin("me", "right");
            account.getOrCreateHostAuthSend(mContext).setConnection("smtp", "localhost", 1,
                    HostAuth.FLAG_NONE);
            // Creates the account as set-up does; its pending sync request supplies the extras
            // that the first runSync uses.
            assertTrue(AccountSettingsUtils.createAccount(mContext, account));
            // Binding to ImapService during the sync reaches a service created here.
            Shadows.shadowOf(RuntimeEnvironment.getApplication())
                    .setComponentNameAndServiceForBindService(
                            new ComponentName(mContext, ImapService.class),
                            Robolectric.setupService(ImapService.class).onBind(null));
            // The sync that set-up asks for lists the folders and asks for the inbox's.
            android.accounts.Account system = new android.accounts.Account("me@example.com",
                    "com.android.email");
            Bundle folders = ShadowContentResolver.getStatus(system, EmailContent.AUTHORITY)
                    .syncExtras;
            runSync(system, folders);
            // The extras are read again after the first sync, since that sync replaced the pending
            // request with the request for the inbox.
            runSync(system, ShadowContentResolver.getStatus(system, EmailContent.AUTHORITY)
                    .syncExtras);
            // Returns the first message found in the account's inbox mailbox.
            return EmailContent.Message.restoreMessageWithId(mContext,
                    com.android.emailcommon.utility.Utility.getFirstRowLong(mContext,
                            EmailContent.Message.MESSAGE_CONTENT_URI, new String[] {"_id"},
                            "mailboxKey=?", new String[] {Long.toString(Mailbox.findMailboxOfType(
                                    mContext, account.mId, Mailbox.TYPE_INBOX))}, null, 0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void signedMailSyncedOverImapIsKeptSecuredAndVerifies() throws Exception {
        // A signed message with a real signature of DATA, delivered over IMAP instead of being
        // written to the file directly.
        EmailContent.Message stored = syncOverImap(signedMime(DATA, sign(DATA)));

        // The sync marks the message as signed.
        assertTrue(stored.isSigned());
        assertFalse(stored.mFlagAttachment); // its smime.p7s is no attachment
        assertEquals(List.of("okNotTrusted"), decode(stored));
        // The signer's certificate, as the certificate screen shows it.
        assertEquals(ShadowTestKeyChain.sCert,
                SmimeController.getCertByMessageId(mContext, stored.mAccountKey, stored.mId));
    }

    @Test
    public void encryptedMailSyncedOverImapIsKeptSecuredAndDecrypts() throws Exception {
        // Bouncy Castle builds an AES-128-CBC envelope addressed to the shadow's certificate, so
        // the app can open it only through the key chain's key.
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(
                new JceKeyTransRecipientInfoGenerator(ShadowTestKeyChain.sCert));
        byte[] enveloped = generator.generate(
                new CMSProcessableByteArray(DATA.getBytes(StandardCharsets.UTF_8)),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
        // The envelope goes out as the whole base64 body of an application/pkcs7-mime message
        // named smime.p7m.
        EmailContent.Message stored = syncOverImap("From: you@example.com\r\n"
                + "To: me@example.com\r\nSubject: Encrypted\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m\r\n"
                + "Content-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment; filename=smime.p7m\r\n\r\n"
                + java.util.Base64.getMimeEncoder().encodeToString(enveloped) + "\r\n");

        // The sync marks the message as encrypted.
        assertTrue(stored.isEncrypted());
        assertFalse(stored.mFlagAttachment); // its smime.p7m is no attachment
        // Decoding reports only decrypted, with no verification callbacks.
        assertEquals(List.of("decrypted"), decode(stored));
    }

    @Test
    public void accountWithoutKeyCannotSign() {
        Account account = account();
        // The shadow key chain returns null for this alias.
        account.setPrivateKeyAlias("no-such-key");
        try {
            SmimeControllerFactory.getInstance().signMessage(mContext,
                    new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)), account,
                    new StringWriter());
            // Thrown only if signMessage returns normally. An AssertionError is not a
            // MessagingException, so the catch below does not swallow it.
            throw new AssertionError("signed without a key");
        } catch (MessagingException e) {
            // The test expects exception type 22 from the controller when the alias has no key.
            assertEquals(22, e.getExceptionType());
        }
    }
}
