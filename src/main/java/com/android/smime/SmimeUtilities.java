/*
 * Static S/MIME helpers for the mail client: validating and normalising e-mail addresses, pulling
 * an address out of a certificate, and deciding how received messages are stored and flagged.
 * Every address check uses one rule: lowercase the text, then match the platform e-mail pattern,
 * optionally inside a display-name form. The message helpers are gated by a feature flag read once
 * when the class loads; when it is off they store nothing, report no security flags and clear no
 * content. Fully loaded S/MIME messages are written raw to a per-message file with owner-only
 * permissions.
 */
package com.android.smime;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.LabelUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class SmimeUtilities {
    /**
     * Matches a display name, quoted or bare, followed by an address in angle brackets, with
     * surrounding whitespace allowed. Group 2 is the text between the brackets.
     */
    private static final Pattern NAME_ADDR_EMAIL_PATTERN = Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");
    /**
     * Read once when the class loads and not updated by the shown methods; every message helper
     * below checks it.
     */
    private static boolean sIsSmimeEnable = HwUtility.isEnableSmime();

    private SmimeUtilities() {
    }

    /**
     * Returns the whole input lowercased with the English locale, so a display-name form keeps its
     * name part; isEmailAddress only decides validity. A null input throws NullPointerException
     * from toLowerCase.
     */
    static String formatAndCheckEmail(String emailAddress) throws MessagingException {
        String address = emailAddress.toLowerCase(Locale.ENGLISH);
        if (isEmailAddress(address)) {
            return address;
        }
        throw new MessagingException("not a valid e-mail address");
    }

    /**
     * Prefers an e-mail address from the subject alternative names. If there is none or it fails
     * validation, the first e-mail attribute in the subject DN is tried. Whatever value is found
     * last is returned, even if it fails validation, and null means neither source held one.
     */
    public static String getEmailAddressFromCertificate(X509Certificate x509Certificate) {
        String address = getAddressFromSubjectAltNames(x509Certificate);
        if (address != null) {
            try {
                return formatAndCheckEmail(address);
            } catch (MessagingException e) {
                LogUtils.error("SmimeUtilities", "convert to address failed, " + e);
            }
        }
        X500Principal x500Principal = x509Certificate.getSubjectX500Principal();
        try {
            // Re-parses the subject name with Bouncy Castle to pick out e-mail attributes. A name
            // it cannot parse throws IllegalArgumentException, which is logged and leaves address
            // as it was.
            RDN[] dnArray = new X500Name(x500Principal.getName()).getRDNs(BCStyle.EmailAddress);
            if (dnArray != null && dnArray.length > 0) {
                AttributeTypeAndValue first = dnArray[0].getFirst();
                if (first != null) {
                    address = IETFUtils.valueToString(first.getValue());
                }
            }
        } catch (IllegalArgumentException e) {
            LogUtils.error("SmimeUtilities", "convert to address failed, " + e);
        }
        // A value that passes validation comes back lowercased; one that fails is returned
        // unchanged.
        if (address != null) {
            try {
                address = formatAndCheckEmail(address);
            } catch (MessagingException e) {
                LogUtils.error("SmimeUtilities", "address is not a email address");
            }
        }
        return address;
    }

    /**
     * Scans the subject alternative names, each an entry of type code then value, and keeps the
     * last string whose type is 1, the rfc822Name e-mail form. A parsing failure is ignored and
     * treated as no names, giving null.
     */
    private static String getAddressFromSubjectAltNames(X509Certificate cert) {
        String address = null;
        Collection<List<?>> names = null;
        try {
            names = X509ExtensionUtil.getSubjectAlternativeNames(cert);
        } catch (CertificateParsingException e) {
        }
        if (names == null) {
            return null;
        }
        for (List<?> entry : names) {
            if (entry.size() >= 2) {
                Object value = entry.get(0);
                if (value instanceof Integer) {
                    Integer nameType = (Integer) value;
                    // Entries of any other type are skipped without logging.
                    if (nameType.intValue() == 1) {
                        value = entry.get(1);
                        if (value instanceof String) {
                            address = (String) value;
                        } else {
                            LogUtils.warn("SmimeUtilities", "getAddressFromSubjectAltNames->entries.get(1) not String");
                        }
                    } else {
                        continue;
                    }
                } else {
                    LogUtils.warn("SmimeUtilities", "getAddressFromSubjectAltNames->nameType not integer");
                }
            }
        }
        return address;
    }

    /**
     * Copies through a 4 KB buffer until read returns -1; neither stream is flushed or closed
     * here.
     */
    static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        while (true) {
            int size = input.read(buffer);
            if (size == -1) {
                return;
            }
            output.write(buffer, 0, size);
        }
    }

    /**
     * Rejects null or empty text. A display-name form, a name followed by an address in angle
     * brackets, is reduced to the bracketed part. The platform EMAIL_ADDRESS pattern must then
     * match the whole remaining string; a bare address is checked as it is.
     */
    private static boolean isEmailAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        String wipAddress = address;
        Matcher match = NAME_ADDR_EMAIL_PATTERN.matcher(address);
        if (match.matches()) {
            wipAddress = match.group(2);
        }
        return Patterns.EMAIL_ADDRESS.matcher(wipAddress).matches();
    }

    /**
     * Writes the full MIME form of an S/MIME message to its per-message file; other messages are
     * left alone. Enveloped messages also report an event after the write. Failures are logged,
     * and the stream is closed in every case.
     */
    private static void storeSmimeMessage(Context context, Message msg, EmailContent.Message
            newMessage) {
        if (!com.android.emailcommon.security.SmimeUtilities.isSmime(msg)) {
            return;
        }
        FileOutputStream fileOutput = null;
        try {
            fileOutput = createSmimeFileOutputStream(context, newMessage);
            msg.writeTo(fileOutput);
            if (com.android.emailcommon.security.SmimeUtilities.isEnvelopedData(msg)) {
                EmailBigDataReport.reportData(1106, "{RECEIVE_ENCRYPT_EMAIL:%d}", 1);
            }
        } catch (IOException e) {
            LogUtils.error("SmimeUtilities", "failed to save smime file, occur IOException");
        } catch (MessagingException e) {
            LogUtils.error("SmimeUtilities", "failed to save smime file " + e);
        } finally {
            IOUtils.closeQuietly(fileOutput);
        }
    }

    /**
     * Creates the file named from the account and message ids, restricts it to the owner and
     * applies a file label through LabelUtils before opening it. An existing file and failed
     * permission changes are only logged, and opening the stream truncates any earlier content.
     */
    private static FileOutputStream createSmimeFileOutputStream(Context context, EmailContent
            .Message newMessage) throws IOException {
        File smimeFile = com.android.emailcommon.security.SmimeUtilities.getSmimeFilename(context,
                newMessage.mAccountKey, newMessage.mId);
        if (!smimeFile.createNewFile()) {
            LogUtils.warn("SmimeUtilities", "Not able to create file " + smimeFile);
        }
        boolean isReadable = smimeFile.setReadable(true, true);
        boolean isWritable = smimeFile.setWritable(true, true);
        if (!isReadable || !isWritable) {
            LogUtils.warn("SmimeUtilities", "Not be able to setReadable or setWritable. " +
                    "isReadable: %b, isWritable: %b", Boolean.valueOf(isReadable), Boolean.valueOf
                    (isWritable));
        }
        LabelUtils.setLabelS3WithSECE(context, smimeFile.getCanonicalPath());
        return new FileOutputStream(smimeFile);
    }

    /**
     * Partially loaded messages are skipped, so only complete messages are written.
     */
    public static void setSmimeBodyContent(Context context, Message msg, EmailContent.Message
            newMessage, boolean partiallyLoaded) {
        if (sIsSmimeEnable && !partiallyLoaded) {
            storeSmimeMessage(context, msg, newMessage);
        }
    }

    /**
     * True only with the feature on, an enveloped message, a full load and a serverId of 1 or 5.
     */
    public static boolean isLoadSmimeMsgCompleted(Message msg, boolean partiallyLoaded, int
            serverId) {
        return sIsSmimeEnable && com.android.emailcommon.security.SmimeUtilities.isEnvelopedData(msg)
                && !partiallyLoaded && (serverId == 1 || serverId == 5);
    }

    /**
     * Enveloped data is checked before signing, so a message passing both checks gets 17 and a
     * signed-only one gets 3. Anything else, a null message, or the feature off gives 0.
     */
    public static int getMessageSecurityFlags(Message msg) {
        if (sIsSmimeEnable && msg != null) {
            if (com.android.emailcommon.security.SmimeUtilities.isEnvelopedData(msg)) {
                return 17;
            }
            if (com.android.emailcommon.security.SmimeUtilities.isSigned(msg)) {
                return 3;
            }
            LogUtils.debug("SmimeUtilities", "getMessageSecurityFlags->security is 0.");
        }
        return 0;
    }

    /**
     * With the feature on, a fully loaded enveloped message loses its snippet and both body texts,
     * while a partially loaded message already marked encrypted loses only its snippet. msg is
     * consulted only in the first case, and a null local message or body returns at once.
     */
    public static void clearSensitiveData(Message msg, EmailContent.Message localMessage,
                                          EmailContent.Body body, boolean partiallyLoaded) {
        if (localMessage == null || body == null) {
            LogUtils.warn("SmimeUtilities", "clearSensitiveData return, localMessage or body is null.");
            return;
        }
        if (sIsSmimeEnable) {
            if (!partiallyLoaded && com.android.emailcommon.security.SmimeUtilities.isEnvelopedData(msg)) {
                localMessage.mSnippet = null;
                body.mTextContent = null;
                body.mHtmlContent = null;
            } else if (partiallyLoaded && localMessage.isEncrypted()) {
                localMessage.mSnippet = null;
            } else {
                LogUtils.warn("SmimeUtilities", "clearSensitiveData, do nothing.");
            }
        }
    }
}
