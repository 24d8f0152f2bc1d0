/*
 * Classifies MIME parts as S/MIME signed or enveloped, and maps S/MIME messages to provider URIs
 * and per-account files. The classifiers check the part's MIME type and, for the pkcs7-mime types,
 * the smime-type parameter of Content-Type. Each returns false on a null part or on
 * MessagingException. writeSmimeMessage streams a message's encoded form from the provider. The
 * file helpers place each message in a directory derived from the account's database path.
 */
package com.android.emailcommon.security;

import android.content.Context;
import android.net.Uri;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.huawei.emailcommon.utility.HwUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class SmimeUtilities {
    public static final Uri CONTENT_URI = Uri.parse("content://com.android.email.smimeprovider");

    private SmimeUtilities() {
        throw new UnsupportedOperationException();
    }

    public static boolean isSmimeEnabled() {
        return HwUtility.isEnableSmime();
    }

    /**
     * True only for application/pkcs7-mime or application/x-pkcs7-mime with
     * smime-type=enveloped-data. The same types carrying signed-data return false here and are
     * matched by isOpaqueSigned instead.
     */
    public static boolean isEnvelopedData(Part part) {
        if (part == null) {
            LogUtils.warn("SmimeUtilities", "isEnvelopedData->part is null and return");
            return false;
        }
        try {
            if ((part.isMimeType("application/pkcs7-mime")
                    || part.isMimeType("application/x-pkcs7-mime"))
                    && "enveloped-data".equals(
                            MimeUtility.getHeaderParameter(part.getContentType(), "smime-type"))) {
                return true;
            }
        } catch (MessagingException e) {
            return false;
        }
        return false;
    }

    /**
     * True for multipart/signed or either pkcs7-signature type on its own; the smime-type
     * parameter is not consulted.
     */
    public static boolean isClearTextSigned(Part part) {
        if (part == null) {
            LogUtils.warn("SmimeUtilities", "isClearTextSigned->part is null and return");
            return false;
        }
        try {
            if (!part.isMimeType("multipart/signed")
                    && !part.isMimeType("application/pkcs7-signature")) {
                if (!part.isMimeType("application/x-pkcs7-signature")) {
                    return false;
                }
            }
            return true;
        } catch (MessagingException e) {
            return false;
        }
    }

    /**
     * Shares the type test with isEnvelopedData, so only the smime-type value (signed-data) tells
     * the two apart.
     */
    public static boolean isOpaqueSigned(Part part) {
        if (part == null) {
            LogUtils.warn("SmimeUtilities", "isOpaqueSigned->part is null and return");
            return false;
        }
        try {
            if (part.isMimeType("application/pkcs7-mime")
                    || part.isMimeType("application/x-pkcs7-mime")) {
                if ("signed-data".equals(MimeUtility.getHeaderParameter(
                        part.getContentType(), "smime-type"))) {
                    return true;
                }
            }
            return false;
        } catch (MessagingException e) {
            return false;
        }
    }

    public static boolean isSmime(Part part) {
        return isSigned(part) || isEnvelopedData(part);
    }

    public static boolean isSigned(Part part) {
        return isClearTextSigned(part) || isOpaqueSigned(part);
    }

    /**
     * Copies the encoded message from getEncodedSmimeUri through 1024-byte buffers. A null context
     * or output returns silently. An IOException becomes MessagingException with code 21. Only the
     * input is closed; the caller keeps ownership of out.
     */
    public static void writeSmimeMessage(Context context, long messageId, OutputStream out)
            throws MessagingException {
        if (context == null || out == null) {
            LogUtils.warn("SmimeUtilities", "writeSmimeMessage->part is null and return");
            return;
        }
        BufferedInputStream in = null;
        out = new BufferedOutputStream(out, 1024);
        try {
            in = new BufferedInputStream(context.getContentResolver().openInputStream(
                    getEncodedSmimeUri(messageId)), 1024);
            IOUtils.copy(in, out);
            // The buffered wrapper is never closed, so without this flush up to 1024 trailing
            // bytes would stay in its buffer.
            out.flush();
        } catch (IOException e) {
            LogUtils.error("SmimeUtilities", "Failed to write SMIME message", e);
            throw new MessagingException(21, e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Deletes each entry directly inside the account directory, then the directory itself, logging
     * each failure. getSmimeDirectory creates the directory if it is absent, so an account with no
     * S/MIME data gets it created and then removed. listFiles returns null when the path is not a
     * readable directory.
     */
    public static void deleteAllMessages(Context context, long accountId) {
        File smimeDirectory = getSmimeDirectory(context, accountId);
        File[] files = smimeDirectory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.delete()) {
                LogUtils.error("SmimeUtilities", "Failed to delete S/MIME file " + file.getName());
            }
        }
        if (!smimeDirectory.delete()) {
            LogUtils.error(
                    "SmimeUtilities", "Failed to delete S/MIME directory " + smimeDirectory.getName());
        }
    }

    /**
     * A missing file is a no-op; a failed delete is only logged.
     */
    public static void deleteMessage(Context context, long accountId, long messageId) {
        File attachmentFile = getSmimeFilename(context, accountId, messageId);
        if (attachmentFile.exists() && !attachmentFile.delete()) {
            LogUtils.warn("HwEmailTag", "Failed to delete attachmentFile");
        }
    }

    /**
     * For accountId 3, this resolves to 3.db_smime beside the app's databases. mkdir creates only
     * the last level. The File is returned even when creation fails, with only a log entry.
     */
    public static File getSmimeDirectory(Context context, long accountId) {
        File smimeDirectory = context.getDatabasePath(accountId + ".db_smime");
        if (!smimeDirectory.exists() && !smimeDirectory.mkdir()) {
            LogUtils.error("SmimeUtilities", "Failed to create smime dir");
        }
        return smimeDirectory;
    }

    /**
     * The file name is the decimal message id, for example 42 inside 3.db_smime.
     */
    public static File getSmimeFilename(Context context, long accountId, long messageId) {
        return new File(getSmimeDirectory(context, accountId), Long.toString(messageId));
    }

    public static Uri getEncodedSmimeUri(long messageId) {
        return CONTENT_URI.buildUpon()
                .appendPath(Long.toString(messageId)).appendPath("ENCODE").build();
    }

    /**
     * Without the ENCODE segment; SmimeCacheTools opens this URI for writing.
     */
    public static Uri getWriteSmimeUri(long messageId) {
        return CONTENT_URI.buildUpon().appendPath(Long.toString(messageId)).build();
    }
}
