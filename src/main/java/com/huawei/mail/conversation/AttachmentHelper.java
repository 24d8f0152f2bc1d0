/*
 * Turns a user-picked content URI into an Attachment record and builds the intents used to pick
 * such URIs. loadAttachmentInfo resolves the file name, size and MIME type, takes a persistable
 * read grant for document URIs, then lets updateVcardAttachment adjust contact vCards. Size lookup
 * branches on the URI: the "mms" authority counts bytes by reading the stream, and other URIs
 * query the provider's size column, with a DATA-path fallback for the "media" authority. A size
 * that is still unknown falls back to the file length for file URIs, or else to one past the
 * caller's limit.
 */
package com.huawei.mail.conversation;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.emailcommon.utility.Utility;
import com.android.mail.utils.AttachmentUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.utils.ComposeUtil;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AttachmentHelper {
    private static final String TAG = "AttachmentHelper";

    /**
     * Read from column 0 as a file path, for both mms and media URIs.
     */
    private static final String[] ATTACHMENT_DATA_PROJECTION = new String[]{
            MediaStore.MediaColumns.DATA
    };

    private static final String[] ATTACHMENT_META_SIZE_PROJECTION = new String[]{
            OpenableColumns.SIZE,
    };

    private AttachmentHelper() {
    }

    /**
     * Returns null for null inputs or when the name lookup reports the permission-failure marker.
     * Otherwise it returns an attachment, even when no MIME type could be inferred.
     */
    public static Attachment loadAttachmentInfo(Context context, Uri uri, String mimeType, int attachmentSizeLimit) {
        if (context == null || uri == null) {
            LogUtils.warn(TAG, "loadAttachmentInfo-->direct return (content or uri == null)");
            return null;
        }
        String attachmentName;
        if ("mms".equals(uri.getAuthority())) {
            attachmentName = getMmsAttachmentName(context, uri);
        } else {
            attachmentName = Utility.getContentFileName(context, uri);

            if ("invalid_path_lack_of_permission".equals(attachmentName)) {
                LogUtils.warn(TAG, " loadAttachmentInfo no permission error,return");
                return null;
            }
        }

        // The size is measured before the grant below is taken, so it depends on the access the
        // caller already holds.
        long attachmentSize = getFileSizeFromUri(context, uri, attachmentSizeLimit);
        takePersistableUriPermission(context, uri);
        Attachment attachment = new Attachment();
        attachment.mFileName = processSpecialSymbol(attachmentName);
        attachment.mContentUri = uri.toString();
        attachment.mSize = attachmentSize;
        attachment.mMimeType = getContentType(context, uri, attachmentName);
        attachment.mUiState = 3;
        attachment.mUiDownloadedSize = (int) attachmentSize;
        attachment.mUiDestination = 1;
        // Runs last because it may overwrite mSize and mContentUri set above.
        updateVcardAttachment(context, attachment, uri, mimeType);
        return attachment;
    }

    private static String processSpecialSymbol(String attachmentName) {
        if (attachmentName != null && attachmentName.contains("\uff1a") && attachmentName.endsWith("amr")) {
            return "Recording_" + attachmentName.replace("\uff1a", "");
        }
        return attachmentName;
    }

    private static String getContentType(Context context, Uri uri, String attachmentName) {
        String contentType = null;
        try {
            // If the provider rejects the URI, IllegalArgumentException is logged and the
            // name-based guess is tried.
            contentType = AttachmentUtilities.inferMimeTypeForUri(context, uri);
        } catch (IllegalArgumentException ex) {
            LogUtils.warn(TAG, "loadAttachmentInfo-> ", ex);
        }
        if (TextUtils.isEmpty(contentType) && !TextUtils.isEmpty(attachmentName)) {
            contentType = AttachmentUtilities.inferMimeType(attachmentName, "");
        }
        // May still be null or empty when both the URI lookup and the name are empty.
        return contentType;
    }

    private static void takePersistableUriPermission(Context context, Uri uri) {
        // Only document URIs on KitKat or later get a grant. A refused grant is logged and the
        // attachment is still built.
        if (Utils.isRunningKitkatOrLater() && DocumentsContract.isDocumentUri(context, uri)) {
            try {
                ContentResolver resolver = context.getContentResolver();
                resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                LogUtils.error(TAG, "Failed to take permission, for URI:" + uri.toString() + " info:" + e.getMessage());
            }
        }

    }

    private static String getMmsAttachmentName(Context context, Uri mmsAttachmentUri) {
        String mmsAttachmentFilePath = getMmsAttachmentFilePath(context, mmsAttachmentUri);
        return ComposeUtil.getFileName(mmsAttachmentFilePath);
    }

    /**
     * Returns null when no row matches or the query fails. Every exception is caught, so callers
     * only ever see null.
     */
    private static String getMmsAttachmentFilePath(Context context, Uri mmsAttachmentUri) {
        String path = null;
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;
        try {
            cursor = resolver.query(mmsAttachmentUri, ATTACHMENT_DATA_PROJECTION, null, null, null);
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }

        } catch (SQLException | IllegalArgumentException e) {
            LogUtils.warn(TAG, "getMmsAttachmentFilePath->Exception e:" + e.getMessage(), e);
        } catch (Exception e) {
            LogUtils.error(TAG, "getMmsAttachmentFilePath-> other Exception");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    public static long getFileSizeFromUri(Context context, Uri uri, int attachmentSizeLimit) {
        if (uri == null) {
            LogUtils.warn(TAG, "getFileSizeFromUri, uri is null!");
            return 0L;
        }
        long attachmentSize;
        if ("mms".equals(uri.getAuthority())) {
            attachmentSize = getMmsAttachmentSize(context, uri);
        } else {
            attachmentSize = getAttachmentSizeWithoutMms(context, uri);
        }

        // Negative means unknown. For a file URI the file length is used, which is 0 rather than
        // negative when the file is missing. Any other size that is still negative becomes limit +
        // 1, so limit 100 gives 101, above the limit.
        if (attachmentSize < 0L) {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                String uripath = uri.getPath();
                if (uripath != null) {
                    attachmentSize = new File(uripath).length();
                }
            }

            if (attachmentSize < 0L) {
                attachmentSize = attachmentSizeLimit + 1;
            }
        }

        return attachmentSize;
    }

    private static long getMmsAttachmentSize(Context context, Uri uri) {
        int size = getAttachmentSize(context, uri);
        // An empty or unreadable stream counts 0 bytes and maps to -1, which getFileSizeFromUri
        // then replaces with limit + 1.
        return size > 0 ? size : -1L;
    }

    /**
     * Counts bytes by reading the whole stream one byte at a time. On failure it returns the count
     * reached so far, and it returns 0 for a null URI.
     */
    private static int getAttachmentSize(Context context, Uri uri) {
        int size = 0;
        ContentResolver resolver = context.getContentResolver();
        if (uri == null) {
            return size;
        }
        InputStream stream = null;
        try {
            stream = resolver.openInputStream(uri);
            while (stream.read() != -1) {
                size = size + 1;
            }
        } catch (IOException e) {
            LogUtils.error(TAG, "IOException: read file failed.");
        } catch (Exception me) {
            LogUtils.error(TAG, "getAttachmentSize other Exception");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    LogUtils.error(TAG, "getAttachmentSize->IOException caught while closing stream");
                }
            }
        }
        return size;
    }

    private static long getAttachmentSizeWithoutMms(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        long size = -1L;

        try {
            cursor = resolver.query(uri,ATTACHMENT_META_SIZE_PROJECTION, null, null, null);
            // A null cursor or an empty result leaves -1. For the "media" authority, a reported
            // size of zero or less is replaced by the length of the file at the DATA path, when
            // that file exists.
            if (cursor != null && cursor.moveToFirst()) {
                size = cursor.getLong(0);
                if (size <= 0L) {
                    if ("media".equals(uri.getAuthority())) {
                        String path = getMmsAttachmentFilePath(context, uri);
                        if (!TextUtils.isEmpty(path)) {
                            File file = new File(path);
                            if (file.exists()) {
                                size = file.length();
                            } else {
                                LogUtils.info(TAG, "getAttachmentSizeWithoutMms file is null");
                            }
                        }
                    }
                }
                // Returning from inside try still runs finally, so the cursor is closed.
                return size;
            }
        } catch (SQLException | IllegalArgumentException | SecurityException ex) {
            LogUtils.warn(TAG, "getAttachmentSizeWithoutMms->Exception ex:");
        }  catch (Exception e) {
            LogUtils.error(TAG, "getAttachmentSizeWithoutMms->other exception");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return size;
    }
    /**
     * Only contact vCards are changed. Ordinary ones get a byte count only when no positive size
     * is known. Large multi-vCard URIs are expected to yield two strings, a size and a cached file
     * name, and the content URI is repointed at that cached file.
     */
    private static void updateVcardAttachment(Context context, Attachment attachment, Uri uri, String mimeType) {
        ContentResolver resolver = context.getContentResolver();
        if (!AttachmentUtils.isVcardAttUriFromContact(resolver, uri, mimeType)) {
            return;
        }
        String uriStr = uri.toString();
        String uriStrPart = "content://com.android.contacts/contacts/as_multi_vcard_large";
        if (!uriStr.startsWith(uriStrPart)) {
            if (attachment.mSize <= 0L) {
                attachment.mSize = getAttachmentSize(context, uri);
            }

            return;
        }
        String[] names = AttachmentUtils.getLargeVcardInfo(context, uri);
        // Any other array length leaves the attachment unchanged.
        if (names.length == 2) {
            if (attachment.mSize < 0L) {
                attachment.mSize = HwUtils.parseLong(names[0], attachment.mSize);
            }

            attachment.mContentUri = AttachmentUtilities.buildCachedFileUri(names[1]);
        }

    }

    /**
     * Targets one package and allows multi-select of up to 20 items, returned as URIs.
     * CATEGORY_OPENABLE limits results to content that can be opened as a stream.
     */
    public static Intent createAttachmentPickIntent(String pkgName, String acceptableAttachmentTypes) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setPackage(pkgName);
        intent.putExtra("support-multipick-items", true);
        intent.putExtra("max-select-count", 20);
        intent.putExtra("return-uris-for-multipick", true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(acceptableAttachmentTypes);
        return intent;
    }

    /**
     * Leaves the target package open and requests a persistable URI grant through an extra.
     */
    public static Intent createDocumentsUIIntent(String acceptableAttachmentTypes) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.putExtra("android.intent.extra.EXTRA_IS_GRANT_PERSISTABLE_URI_PERMISSION", true);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(acceptableAttachmentTypes);
        return i;
    }
}
