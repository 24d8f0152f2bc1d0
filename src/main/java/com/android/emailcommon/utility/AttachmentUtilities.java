package com.android.emailcommon.utility;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Policy;
import com.huawei.mail.utils.AttachmentHelper;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/** Where downloaded attachments are kept, and what their types are. */
public class AttachmentUtilities {
    private static final String TAG = "AttachmentUtilities";
    /** The largest attachment a message may carry when no policy says otherwise. */
    public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 50 * 1024 * 1024;
    private static final String GENERIC_TYPE = "application/octet-stream";
    private static final int UI_STATE_NOT_SAVED = 0;
    private static final int UI_STATE_SAVED = 3;

    /** The directory of an account's downloaded attachments. */
    public static File getAttachmentDirectory(Context context, long accountId) {
        return context.getDatabasePath(accountId + ".db_att");
    }

    public static File getAttachmentFilename(Context context, long accountId, long attachmentId) {
        return new File(getAttachmentDirectory(context, accountId), Long.toString(attachmentId));
    }

    /**
     * Stores downloaded data as the attachment's file and marks the row saved, with its size and
     * content uri.
     */
    public static void saveAttachment(Context context, InputStream in,
            EmailContent.Attachment attachment) throws MessagingException {
        File dir = getAttachmentDirectory(context, attachment.mAccountKey);
        if (!dir.exists() && !dir.mkdirs()) {
            LogUtils.warn(TAG, "could not create " + dir);
        }
        File file = getAttachmentFilename(context, attachment.mAccountKey, attachment.mId);
        ContentValues cv = new ContentValues();
        IOException failure = null;
        try (OutputStream out = new FileOutputStream(file)) {
            long size = IOUtils.copyLarge(in, out);
            String contentUri = AttachmentHelper.CONTENT_URI.buildUpon().appendPath(Long.toString(attachment.mAccountKey))
                    .appendPath(Long.toString(attachment.mId)).appendPath("RAW").build().toString();
            attachment.mContentUri = contentUri;
            attachment.mSize = size;
            attachment.mUiState = UI_STATE_SAVED;
            cv.put("size", size);
            cv.put("contentUri", contentUri);
            cv.put("uiState", UI_STATE_SAVED);
            cv.put("uiDownloadedSize", size);
        } catch (IOException e) {
            LogUtils.error(TAG, "saveAttachment failed: " + e.getMessage());
            cv.put("uiState", UI_STATE_NOT_SAVED);
            failure = e;
        } finally {
            IOUtils.closeQuietly(in);
        }
        context.getContentResolver().update(ContentUris.withAppendedId(
                EmailContent.Attachment.ATT_CONTENT_URI, attachment.mId), cv, null, null);
        if (failure != null) {
            // The caller reports the download as failed, so the row does not end up saved.
            throw new MessagingException("Attachment not saved", failure);
        }
    }

    private static long[] attachmentIds(Context context, String selection, String[] args) {
        try (Cursor c = context.getContentResolver().query(EmailContent.Attachment.ATT_CONTENT_URI,
                new String[] {"_id"}, selection, args, null)) {
            if (c == null) {
                return new long[0];
            }
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getLong(0);
            }
            return ids;
        }
    }

    /** Deletes the downloaded files of a message's attachments. */
    public static void deleteAllAttachmentFiles(Context context, long accountId, long messageId) {
        for (long id : attachmentIds(context, "messageKey=?", new String[] {Long.toString(messageId)})) {
            File file = getAttachmentFilename(context, accountId, id);
            if (file.exists() && !file.delete()) {
                LogUtils.warn(TAG, "could not delete attachment " + id);
            }
        }
    }

    /** Deletes the cached copies (cachedFile) of a message's attachments. */
    public static void deleteAllCachedAttachmentFiles(Context context, long accountId, long messageId) {
        EmailContent.Attachment[] atts =
                EmailContent.Attachment.restoreAttachmentsWithMessageId(context, messageId);
        if (atts == null) {
            return;
        }
        for (EmailContent.Attachment att : atts) {
            String cached = att.getCachedFileUri();
            if (!TextUtils.isEmpty(cached)) {
                String path = Uri.parse(cached).getPath();
                if (path != null && new File(path).exists() && !new File(path).delete()) {
                    LogUtils.warn(TAG, "could not delete cached attachment " + att.mId);
                }
            }
        }
    }

    /** Deletes the attachment files of every message in a mailbox. */
    public static void deleteAllMailboxAttachmentFiles(Context context, long accountId, long mailboxId) {
        try (Cursor c = context.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                new String[] {"_id"}, "mailboxKey=?", new String[] {Long.toString(mailboxId)}, null)) {
            while (c != null && c.moveToNext()) {
                deleteAllAttachmentFiles(context, accountId, c.getLong(0));
            }
        }
    }

    /** After the files are gone, marks the message's attachments as not downloaded. */
    public static void resetAttStatusAfterDeleteIfNeeded(Context context, long accountId, long messageId) {
        ContentValues cv = new ContentValues();
        cv.put("uiState", UI_STATE_NOT_SAVED);
        cv.putNull("contentUri");
        cv.put("uiDownloadedSize", 0);
        context.getContentResolver().update(EmailContent.Attachment.ATT_CONTENT_URI, cv,
                "messageKey=? AND accountKey=?",
                new String[] {Long.toString(messageId), Long.toString(accountId)});
    }

    /** The file uri of a cached file given by its path. */
    public static String buildCachedFileUri(String path) {
        return TextUtils.isEmpty(path) ? null : Uri.fromFile(new File(path)).toString();
    }

    /** The extension of a file name, lower-cased, or null when it has none. */
    public static String getFilenameExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        return dot < 0 || dot == fileName.length() - 1 ? null
                : fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * The type of an attachment: the given one unless it is missing or generic, else the one of
     * the file's extension, else application/octet-stream.
     */
    public static String inferMimeType(String fileName, String mimeType) {
        if (!TextUtils.isEmpty(mimeType) && !GENERIC_TYPE.equalsIgnoreCase(mimeType)) {
            return mimeType.toLowerCase(Locale.US);
        }
        String extension = getFilenameExtension(fileName);
        String type = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (TextUtils.isEmpty(type) && "eml".equals(extension)) {
            type = "message/rfc822";
        }
        return TextUtils.isEmpty(type) ? GENERIC_TYPE : type;
    }

    public static String inferMimeTypeForUri(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        String type = null;
        try {
            type = resolver.getType(uri);
        } catch (RuntimeException e) {
            LogUtils.warn(TAG, "inferMimeTypeForUri: " + e.getMessage());
        }
        return inferMimeType(uri.getLastPathSegment(), type);
    }

    /** A name for an attachment that has none: "attachment" with its type's extension. */
    public static String getDefaultAttName(String mimeType) {
        String extension = mimeType == null ? null
                : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.toLowerCase(Locale.US));
        return TextUtils.isEmpty(extension) ? "attachment" : "attachment." + extension;
    }

    /** An image referenced from the body by its Content-ID. */
    public static boolean isInlineImage(String contentId, String mimeType) {
        return !TextUtils.isEmpty(contentId) && isPics(mimeType);
    }

    public static boolean isPics(String mimeType) {
        return MimeUtility.isImage(mimeType);
    }

    /** The largest attachment size for the account: its policy's limit, if any. */
    public static int getMaxSize(Account account, Context context) {
        if (account != null && context != null) {
            Policy policy = account.getAccountPolicy(context);
            if (policy != null && policy.mMaxAttachmentSize > 0) {
                return Math.min(policy.mMaxAttachmentSize, MAX_ATTACHMENT_UPLOAD_SIZE);
            }
        }
        return MAX_ATTACHMENT_UPLOAD_SIZE;
    }

    public static int getSizeInMb(int sizeInBytes) {
        return sizeInBytes / (1024 * 1024);
    }
}
