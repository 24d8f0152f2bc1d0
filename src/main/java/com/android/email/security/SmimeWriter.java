/*
 * Builds the bytes of an outgoing S/MIME message in memory before writing any of them. The content
 * is written once in canonical CRLF form. If the message is signed, that content is wrapped in a
 * multipart/signed entity with a base64 signature part. If it is encrypted, the current entity is
 * then replaced by an application/pkcs7-mime enveloped entity for the To, Cc and Bcc recipients.
 * Only after that are the headers and the finished entity written to the output.
 */
package com.android.email.security;

import android.content.Context;

import com.android.emailcommon.internet.Rfc822Output;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.EOLConvertingOutputStream;
import com.huawei.emailcommon.utility.MessageSendingListenerBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** Writes a secured message, from its fields in memory, as a signed and/or encrypted MIME message. */
public class SmimeWriter {
    /**
     * Looks up the message's own account by its account key and passes no sending listener.
     */
    public static void write(Context context, EmailContent.Message message, OutputStream out)
            throws IOException, MessagingException {
        writeSecured(context, message, Account.restoreAccountWithId(context, message.mAccountKey), out, null);
    }

    /**
     * Writes a message to send whose security asks for it signed (multipart/signed with the
     * account's key) and/or encrypted (application/pkcs7-mime for the recipients and the account).
     */
    public static void writeSecured(Context context, EmailContent.Message message, Account account,
            OutputStream out, MessageSendingListenerBridge listener)
            throws IOException, MessagingException {
        SmimeController controller = SmimeControllerFactory.getInstance();
        // The content is signed and encrypted in its canonical form, with CRLF line ends.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        OutputStream canonical = new EOLConvertingOutputStream(content);
        Rfc822Output.writeContent(context, message, canonical, false, null, listener);
        // Flushing pushes any bytes the converting stream still holds into content before they are
        // read out and signed.
        canonical.flush();
        byte[] entity = content.toByteArray();
        // Signing comes first, so a message that is both signed and encrypted has its whole
        // multipart/signed entity encrypted.
        if (message.isSigned()) {
            StringWriter signature = new StringWriter();
            controller.signMessage(context, new ByteArrayInputStream(entity), account, signature);
            String digest = controller.getMessageDigestAlgorithm(context, account);
            // For example, "SHA256withRSA" gives "SHA256", then "sha256", then "sha-256". A name
            // without "with" is used unchanged.
            String micalg = digest.contains("with")
                    ? digest.substring(0, digest.indexOf("with")).toLowerCase(Locale.US)
                            .replace("sha", "sha-") : digest;
            String boundary = "--_com.android.email_signed_" + System.nanoTime();
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            signed.write(("Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\";"
                    + " micalg=" + micalg + "; boundary=\"" + boundary + "\"\r\n\r\n--" + boundary
                    + "\r\n").getBytes(StandardCharsets.UTF_8));
            // The signed bytes are written unchanged between the delimiters, so the first part is
            // exactly what was signed.
            signed.write(entity);
            signed.write(("\r\n--" + boundary + "\r\n"
                    + "Content-Type: application/pkcs7-signature; name=smime.p7s\r\n"
                    + "Content-Transfer-Encoding: base64\r\n"
                    + "Content-Disposition: attachment; filename=smime.p7s\r\n\r\n"
                    + signature + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            entity = signed.toByteArray();
        }
        if (message.isEncrypted()) {
            ArrayList<Address> recipients = new ArrayList<>();
            // Addresses from all three headers go into one array.
            for (String header : new String[] {message.mTo, message.mCc, message.mBcc}) {
                recipients.addAll(Arrays.asList(Address.fromHeader(header)));
            }
            ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
            controller.encryptMessage(context, new ByteArrayInputStream(entity), account,
                    recipients.toArray(new Address[0]), encrypted);
            ByteArrayOutputStream enveloped = new ByteArrayOutputStream();
            // The controller's output follows these part headers, which declare it base64, and is
            // ended by one CRLF.
            enveloped.write(("Content-Type: application/pkcs7-mime; smime-type=enveloped-data;"
                    + " name=smime.p7m\r\nContent-Transfer-Encoding: base64\r\n"
                    + "Content-Disposition: attachment; filename=smime.p7m\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            enveloped.write(encrypted.toByteArray());
            enveloped.write("\r\n".getBytes(StandardCharsets.UTF_8));
            entity = enveloped.toByteArray();
        }
        // Written only after all signing and encrypting has finished, so an exception from those
        // steps leaves nothing written to out.
        Rfc822Output.writeHeaders(message, out, false);
        out.write(entity);
        out.flush();
    }
}
