/*
 * Helpers for email attachments: formatting sizes, copying attachment content into the app cache
 * with free-space checks, checking whether an attachment may be added to a compose list, pulling
 * attachment URIs out of picker intents, reporting added attachment types, and showing size-limit
 * toasts and a download-failure dialog. The copy methods share generateCachefile for temp files
 * and isLowSpace for the free-space rule. They check space both before and after copying, and
 * delete the file when too little is left. The static sLoadingAtts map is the only shared state:
 * it tracks which messages have attachment downloads in flight.
 */
package com.android.mail.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.mail.providers.Attachment;
import com.android.mail.ui.CannotDownloadDialog;
import com.huawei.email.R;
import com.huawei.email.activity.CaptureImage;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.SafeIntent;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class AttachmentUtils {
    /**
     * Maps a message id to the ids of its attachments being downloaded. A key is removed once its
     * set empties, so a present key means at least one download is pending.
     */
    private static Map<Long, HashSet<Long>> sLoadingAtts = new HashMap();

    /**
     * Picks the unit by size: below 1024 gives bytes, below 1048576 gives whole kilobytes by
     * integer division (1536 becomes 1), and anything larger gives megabytes with at most one
     * decimal (1572864 becomes 1.5). A zero size or a null context gives an empty string.
     */
    public static String convertToHumanReadableSize(Context context, long size) {
        if (context == null || size == 0) {
            return "";
        }
        if (size < 1024) {
            return context.getString(R.string.bytes, new Object[]{String.valueOf(size)});
        } else if (size < 1048576) {
            return context.getString(R.string.kilobytes, new Object[]{String.valueOf(size / 1024)});
        } else {
            return context.getString(R.string.megabytes, new Object[]{new DecimalFormat("0.#").format(((float) size) / 1048576.0f)});
        }
    }

    public static boolean isDummyAtt(Attachment attachment) {
        return isDummyAtt(attachment.flags);
    }

    public static boolean isDummyAtt(int flags) {
        // Tests only the 1024 bit of the flags, so other bits set alongside it do not matter.
        return (flags & 1024) != 0;
    }

    // Space is low when it falls below a quarter of the total, capped at 100 MB.
    private static boolean isLowSpace(long totalSpace, long freeSpace) {
        float freeThreshold = 0.25f * ((float) totalSpace);
        // Worked example: a total of 200 MB gives a 50 MB threshold, while 1 GB gives 256 MB,
        // which the cap lowers to about 100 MB.
        return freeSpace < (freeThreshold < 1.0485760E8f ? freeThreshold : 1.0485760E8f);
    }

    public static File generateCachefile(Context mContext) {
        File file = null;
        if (mContext == null) {
            LogUtils.warn("AttachmentUtils", "generateCachefile->context is null.");
            return null;
        }
        try {
            // The name is a timestamp with a 1-24 hour field. createTempFile adds random
            // characters, so two calls in the same second still get distinct files. On IOException
            // the method returns null, and callers must check for that.
            file = File.createTempFile(new SimpleDateFormat("yyyy-MM-dd-kk:mm:ss", Locale.US).format(new Date()), ".attachment", mContext.getCacheDir());
        } catch (IOException e) {
            LogUtils.error("AttachmentUtils", "generateCachefile->Failed to get cache file");
        }
        return file;
    }

    /**
     * Returns either an empty array on any failure, or two strings: a counter value and the
     * canonical path of the cached copy.
     */
    public static String[] getLargeVcardInfo(Context mContext, Uri attUri) {
        if (attUri == null || mContext == null) {
            LogUtils.warn("AttachmentUtils", "getLargeVcardInfo->uri or context is null.");
            return new String[0];
        }
        ContentResolver contentResolver = mContext.getContentResolver();
        File file = generateCachefile(mContext);
        if (file == null) {
            return new String[0];
        }
        FileOutputStream os = null;
        InputStream in = null;
        int contactCount = 0;
        try {
            os = new FileOutputStream(file);
            in = contentResolver.openInputStream(attUri);
            // Copies one byte per read. The counter is bumped before each read, including the
            // final one that returns end of stream, so an N-byte stream yields N+1.
            byte[] bytes = new byte[1];
            while (true) {
                contactCount++;
                if (in.read(bytes) <= 0) {
                    break;
                }
                os.write(bytes, 0, bytes.length);
            }
            os.flush();
            String filePath = file.getCanonicalPath();
            LogUtils.debug("AttachmentUtils", "getLargeVcardInfo->Cached to %s", filePath);
            File dir = mContext.getCacheDir();
            long cacheSpace = dir.getUsableSpace();
            long totalSpace = dir.getTotalSpace();
            // The space check runs after the copy, so the copied file itself counts against free
            // space; on low space the file is deleted and an empty array is returned.
            if (isLowSpace(totalSpace, cacheSpace)) {
                LogUtils.warn("AttachmentUtils", "getLargeVcardInfo->Low memory (%d/%d). Can't cache attachment %s,filedeleted = " + file.delete(), Long.valueOf(cacheSpace), Long.valueOf(totalSpace), attUri);
                return new String[0];
            }
            return new String[]{String.valueOf(contactCount), filePath};
        } catch (Exception e) {
            LogUtils.error("AttachmentUtils", "getLargeVcardInfo Unknown exception");
            return new String[0];
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException ie) {
                LogUtils.warn("AttachmentUtils", ie, "getLargeVcardInfo->Failed to close stream,IOException :" + ie);
            } catch (Exception e) {
                LogUtils.warn("AttachmentUtils", "getLargeVcardInfo Unknown exception");
            }
        }
    }

    /**
     * mContext must be non-null, since it is used before any check. The result is the cached file
     * path, or null when space is low, the source cannot be read, or the copy fails.
     */
    public static String cacheAttachmentUri(Context mContext, Attachment attachment, Bundle preCopiedFiles) {
        FileDescriptor fd;
        File cacheDir = mContext.getCacheDir();
        long cacheSize = cacheDir.getTotalSpace();
        ParcelFileDescriptor fdParcel = null;
        InputStream in = null;
        FileOutputStream os = null;
        // The pre-check subtracts the expected attachment size from usable space. It applies only
        // when the size is known (positive); otherwise only the check after the copy guards space.
        if (attachment.size > 0) {
            long availableSpace = cacheDir.getUsableSpace() - ((long) attachment.size);
            if (isLowSpace(cacheSize, availableSpace)) {
                LogUtils.warn("AttachmentUtils", "cacheAttachmentUri->Low memory (%d/%d). Can't cache attachment", Long.valueOf(availableSpace), Long.valueOf(cacheSize));
                return null;
            }
        }
        File outFile = null;
        try {
            outFile = AttachmentUtils.generateCachefile(mContext);
            if (outFile == null) {
                LogUtils.warn("AttachmentUtils", "cacheAttachmentUri -> file is null");
                IOUtils.closeQuietly((InputStream) null);
                IOUtils.closeQuietly((OutputStream) null);
                return null;
            }
            // preCopiedFiles may hold a ParcelFileDescriptor keyed by the attachment's content URI
            // string. If so, it is read directly instead of opening the URI through the content
            // resolver.
            if (preCopiedFiles != null) {
                Parcelable parcelable;
                if (attachment.contentUri != null) {
                    parcelable = preCopiedFiles.getParcelable(attachment.contentUri.toString());
                } else {
                    parcelable = null;
                }
                fdParcel = (ParcelFileDescriptor) parcelable;
            }
            if (fdParcel != null) {
                fd = fdParcel.getFileDescriptor();
            } else {
                fd = null;
            }
            // Falls back to the content URI when no descriptor was supplied or it is no longer
            // valid. Without a URI, FileNotFoundException takes the IOException path, which
            // deletes the temp file and returns null.
            if (fd == null || !fd.valid()) {
                if (attachment.contentUri == null) {
                    LogUtils.debug("AttachmentUtils", "cacheAttachmentUri->contentUri is null in attachment: %s", attachment);
                    throw new FileNotFoundException("Missing contentUri in attachment");
                }
                in = mContext.getContentResolver().openInputStream(attachment.contentUri);
            } else {
                in = new FileInputStream(fd);
            }
            os = new FileOutputStream(outFile);
            byte[] bytes = new byte[1024];
            long start = SystemClock.elapsedRealtime();
            while (true) {
                int n = in.read(bytes);
                if (n <= 0) {
                    break;
                }
                os.write(bytes, 0, n);
                // The one-hour limit (3600000 ms) is checked only after each chunk is written, so
                // a single blocking read is not interrupted by it.
                if (SystemClock.elapsedRealtime() - start > 3600000) {
                    throw new IOException("Timed out reading attachment data");
                }
            }
            os.flush();
            String filename = outFile.getCanonicalPath();
            LogUtils.debug("AttachmentUtils", "Cached to %s", filename);
            long cacheAvailableSpace = cacheDir.getUsableSpace();
            String cachedPath;
            // Re-checks space with the real post-copy usage and discards the file if the copy
            // pushed the cache below the threshold.
            if (isLowSpace(cacheSize, cacheAvailableSpace)) {
                outFile.delete();
                LogUtils.warn("AttachmentUtils", "Low memory (%d/%d). Can't cache attachment", Long.valueOf(cacheAvailableSpace), Long.valueOf(cacheSize));
                cachedPath = null;
            } else {
                cachedPath = filename;
            }
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(os);
            if (fdParcel != null) {
                try {
                    fdParcel.close();
                } catch (IOException ie) {
                    LogUtils.warn("AttachmentUtils", ie, "cacheAttachmentUri->Failed to close stream");
                }
            }
            return cachedPath;
        } catch (IOException ie) {
            LogUtils.warn("AttachmentUtils", ie, "cacheAttachmentUri->Failed to cache attachment");
            if (outFile != null) {
                outFile.delete();
            }
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(os);
            if (fdParcel != null) {
                try {
                    fdParcel.close();
                } catch (IOException closeException) {
                    LogUtils.warn("AttachmentUtils", closeException, "cacheAttachmentUri->Failed to close stream");
                }
            }
            return null;
        } catch (RuntimeException re) {
            if (outFile != null) {
                outFile.delete();
            }
            LogUtils.warn("AttachmentUtils", "cacheAttachmentUri->RuntimeException", re);
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(os);
            if (fdParcel != null) {
                try {
                    fdParcel.close();
                } catch (IOException closeException) {
                    LogUtils.warn("AttachmentUtils", closeException, "cacheAttachmentUri->Failed to close stream");
                }
            }
            return null;
        } catch (Throwable th) {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(os);
            if (fdParcel != null) {
                try {
                    fdParcel.close();
                } catch (IOException closeException) {
                    LogUtils.warn("AttachmentUtils", closeException, "cacheAttachmentUri->Failed to close stream");
                }
            }
            throw th;
        }
    }

    /**
     * All four conditions must hold: content scheme and the contacts authority (both
     * case-insensitive), a text/x-vcard type from the resolver, and exactly ACTION_SEND.
     */
    public static boolean isVcardAttUriFromContact(ContentResolver resolver, Uri uri, String intentAction) {
        boolean result = false;
        if (resolver == null || uri == null || TextUtils.isEmpty(intentAction)) {
            LogUtils.warn("AttachmentUtils", "some parameters are null");
            return false;
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            if ("com.android.contacts".equalsIgnoreCase(uri.getAuthority())) {
                if ("text/x-vcard".equalsIgnoreCase(resolver.getType(uri))) {
                    if (Intent.ACTION_SEND.equals(intentAction)) {
                        result = true;
                    }
                    return result;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * A null context is treated as needing permission (true), and a null list as not (false). Only
     * attachments with mId of -1 and a content URI are examined.
     */
    public static boolean isNeedPermissionOnlyForSend(Context context, ArrayList<EmailContent.Attachment> attachments) {
        if (context == null) {
            LogUtils.warn("AttachmentUtils", "isNeedPermissionOnlyForSend->context is null, so return true");
            return true;
        } else if (attachments == null) {
            LogUtils.warn("AttachmentUtils", "isNeedPermissionOnlyForSend->attachments is null, so return false");
            return false;
        } else {
            int len = attachments.size();
            for (int i = 0; i < len; i++) {
                EmailContent.Attachment att = attachments.get(i);
                if (att.mId == -1 && att.mContentUri != null) {
                    String uri = Uri.parse(att.mContentUri).toString();
                    String processUri = CaptureImage.getStoragePath(context);
                    // Returns true for the first URI that lies outside the capture storage path,
                    // lacks read access (mode 1 is the read-URI grant flag, and 0 means granted),
                    // and is not an email provider URI.
                    if ((TextUtils.isEmpty(processUri) || !uri.contains(processUri)) && context.checkUriPermission(Uri.parse(att.mContentUri), android.os.Process.myPid(), android.os.Process.myUid(), 1) != 0 && !uri.contains("content://com.android.email")) {
                        LogUtils.warn("AttachmentUtils", "isNeedPermissionOnlyForSend->:true");
                        return true;
                    }
                }
            }
            LogUtils.warn("AttachmentUtils", "isNeedPermissionOnlyForSend->:false");
            return false;
        }
    }

    /**
     * Opens each attachment's URI in turn. FileNotFoundException or SecurityException stops with
     * true. Any other exception stops with false, and if every URI opens, the result is false.
     */
    public static boolean isNeesPermission(Context context, ArrayList<EmailContent.Attachment> attachments) {
        if (context == null || attachments == null) {
            return false;
        }
        int size = attachments.size();
        InputStream in = null;
        for (int i = 0; i < size; i++) {
            try {
                in = context.getContentResolver().openInputStream(Uri.parse(attachments.get(i).mContentUri));
            } catch (FileNotFoundException re) {
                LogUtils.warn("AttachmentUtils", re, " cacheAttachmentUri->Failed to cache attachment");
                return true;
            } catch (SecurityException se) {
                LogUtils.warn("AttachmentUtils", se, " cacheAttachmentUri->Failed to cache attachment");
                return true;
            } catch (Exception e) {
                LogUtils.warn("AttachmentUtils", e, " cacheAttachmentUri->Failed to cache attachment");
                return false;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ie) {
                        LogUtils.warn("AttachmentUtils", ie, "cacheAttachmentUri->Failed to close stream");
                    }
                }
            }
        }
        return false;
    }

    public static boolean isDownloadingAttachents(long messageId) {
        return sLoadingAtts.containsKey(Long.valueOf(messageId));
    }

    /**
     * Lazily creates the set for a message; adding the same attachment id twice has no extra
     * effect.
     */
    public static void addDownloadingAttachent(long messageId, long attachmentId) {
        HashSet<Long> ids = sLoadingAtts.get(Long.valueOf(messageId));
        if (ids == null) {
            ids = new HashSet();
            sLoadingAtts.put(Long.valueOf(messageId), ids);
        }
        ids.add(Long.valueOf(attachmentId));
    }

    /**
     * Unknown message or attachment ids are ignored.
     */
    public static void removeDownloadingAttachent(long messageId, long attachmentId) {
        HashSet<Long> ids = sLoadingAtts.get(Long.valueOf(messageId));
        if (ids != null) {
            ids.remove(Long.valueOf(attachmentId));
            if (ids.size() == 0) {
                sLoadingAtts.remove(Long.valueOf(messageId));
            }
        }
    }

    /**
     * The checks run in order and the first failure shows its toast and returns false. Contact
     * mode skips both size limits but still rejects duplicates and null MIME types.
     */
    public static boolean isAttachmentCanBeAdded(Context context, EmailContent.Attachment attachment, List<EmailContent.Attachment> addedAttachments, boolean contactmode, int maxAttachmentSizeInBytes) {
        if (context == null || attachment == null || addedAttachments == null) {
            LogUtils.warn("AttachmentUtils", "context or attachment is null");
            return false;
        }
        if (isDupAttachment(attachment, addedAttachments)) {
            HwUtils.showToastShort(context, R.string.attachment_already_exists_toast);
            return false;
        }
        // A size of exactly one more than the limit causes the storage read permission to be
        // checked before any other size rule.
        if (attachment.mSize == ((long) (maxAttachmentSizeInBytes + 1))) {
            if (!PermissionUtils.permissionGranted("android.permission.READ_EXTERNAL_STORAGE", context)) {
                HwUtils.showToastLong(context, R.string.attachment_permission_denied);
                return false;
            }
        }
        if (attachment.mMimeType == null) {
            HwUtils.showToastShort(context, R.string.email_compose_attachment_toast_new);
            return false;
        } else if (!contactmode) {
            if (attachment.mSize > ((long) maxAttachmentSizeInBytes)) {
                showSingleAttachmentReachedLimitToast(context, maxAttachmentSizeInBytes);
                return false;
            }
            if (isAttachmentAddedOverSize(context, attachment, addedAttachments, maxAttachmentSizeInBytes)) {
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Compares content URI strings. Pairs where either URI is null are skipped, so an attachment
     * with no URI is never reported as a duplicate.
     */
    private static boolean isDupAttachment(EmailContent.Attachment attachment, List<EmailContent.Attachment> attachments) {
        String newUri = attachment.getContentUri();
        for (EmailContent.Attachment att : attachments) {
            String addedUri = att.getContentUri();
            if (addedUri == null || newUri == null) {
                LogUtils.info("AttachmentUtils", "the attachment contentUri is null or maybe not downloaded from the server");
            } else if (newUri.equals(addedUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The limit is inclusive. With a 10 MB limit and 9 MB already added, a 1 MB attachment totals
     * 10 and passes, while 2 MB totals 11 and triggers the toast.
     */
    public static boolean isAttachmentAddedOverSize(Context context, EmailContent.Attachment attachment, List<EmailContent.Attachment> attachments, int maxSizeInBytes) {
        long totalSize = getTotalAttachmentsSize(attachments);
        if (attachment != null) {
            totalSize += attachment.mSize;
        }
        if (totalSize <= ((long) maxSizeInBytes)) {
            return false;
        }
        showAttachmentsReachedLimitToast(context, maxSizeInBytes);
        return true;
    }

    public static long getTotalAttachmentsSize(List<EmailContent.Attachment> attachments) {
        if (attachments == null) {
            return 0;
        }
        long totalSize = 0;
        for (EmailContent.Attachment attachment : attachments) {
            totalSize += attachment.mSize;
        }
        return totalSize;
    }

    public static void showSingleAttachmentReachedLimitToast(Context context, int maxAttachmentSizeInBytes) {
        showReachedLimitToast(context, maxAttachmentSizeInBytes, R.string.message_compose_attachment_single_size_toast);
    }

    public static void showAttachmentsReachedLimitToast(Context context, int maxAttachmentSizeInBytes) {
        showReachedLimitToast(context, maxAttachmentSizeInBytes, R.string.message_compose_attachments_total_size_toast);
    }

    public static void showForwardAttachmentsReachedLimitToast(Context context, int maxAttachmentSizeInBytes) {
        showReachedLimitToast(context, maxAttachmentSizeInBytes, R.string.message_compose_attachments_limit_size_toast);
    }

    /**
     * The resource string is formatted with the limit converted to megabytes by
     * AttachmentUtilities.getSizeInMb, using the display locale; a null context shows nothing.
     */
    private static void showReachedLimitToast(Context context, int maxAttachmentSizeInBytes, int resourseId) {
        if (context != null) {
            String message = context.getString(resourseId);
            HwUtils.showToast(context, String.format(Locale.getDefault(Locale.Category.DISPLAY), message, new Object[]{Integer.valueOf(AttachmentUtilities.getSizeInMb(maxAttachmentSizeInBytes))}), true);
            return;
        }
    }

    /**
     * Sources are tried in priority order: the "select-item-list" extra if non-empty, then every
     * non-null ClipData item URI, then getData. The result is never null, but it may be empty.
     */
    public static ArrayList<Uri> getAttachmentUriFormIntent(Intent data) {
        ArrayList<Uri> uris = new ArrayList();
        if (data == null) {
            LogUtils.warn("AttachmentUtils", "getAttachmentUriFormIntent-->data == null");
            return uris;
        }
        ArrayList<Uri> selectedUris = SafeIntent.getParcelableArrayListExtra(data, "select-item-list");
        if (selectedUris != null && !selectedUris.isEmpty()) {
            return selectedUris;
        }
        int itemCount;
        int i;
        if (data.getClipData() != null) {
            ClipData clipData = data.getClipData();
            itemCount = clipData.getItemCount();
            for (i = 0; i < itemCount; i++) {
                ClipData.Item item = clipData.getItemAt(i);
                if (!(item == null || item.getUri() == null)) {
                    uris.add(item.getUri());
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        } else {
            LogUtils.debug("AttachmentUtils", "getAttachmentUriFormIntent -> checking progress is ok");
        }
        return uris;
    }

    public static boolean isApkFileUri(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return false;
        }
        // Trims and lowercases the path first, so "/d/App.APK " counts as an APK.
        return uri.getPath().trim().toLowerCase(Locale.ENGLISH).endsWith(".apk");
    }

    public static void reportAddedAttachments(ArrayList<EmailContent.Attachment> list, boolean isSend) {
        if (list == null || list.isEmpty()) {
            LogUtils.warn("AttachmentUtils", "reportAddedAttachments->attachments is null!");
            return;
        }
        // A set keeps each extension once. Files a.jpg, b.jpg and c.pdf give ".jpg" and ".pdf",
        // concatenated in HashSet iteration order, while the reported count is still 3.
        Set<String> stringSet = new HashSet();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            EmailContent.Attachment att = (EmailContent.Attachment) iterator.next();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(".");
            stringBuilder.append(AttachmentUtilities.getFilenameExtension(att.mFileName));
            stringSet.add(stringBuilder.toString());
        }
        StringBuilder typeBuilder = new StringBuilder();
        for (String string : stringSet) {
            typeBuilder.append(string);
        }
        int i;
        // The operation code is 1 for send and 0 otherwise.
        if (isSend) {
            i = 1;
        } else {
            i = 0;
        }
        EmailBigDataReport.reportAttachmentOperate(i, typeBuilder.toString(), list.size());
    }

    public static void showCannotDownloadDialog(Context mContext) {
        if (mContext == null) {
            LogUtils.warn("AttachmentUtils", "showCannotDownloadDialog->context is null.");
            return;
        }
        // Skips showing when the host activity is finishing or destroyed; non-activity contexts go
        // straight on.
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            if (activity.isFinishing() || activity.isDestroyed()) {
                LogUtils.warn("AttachmentUtils", "Activity is finishing || Activity is destroyed, return");
                return;
            }
        }
        int messageId = R.string.load_attachment_failed_dlg_message;
        // The Wi-Fi-only message replaces the default only when both the tablet UI and the
        // Wi-Fi-only check hold.
        if (Utils.useTabletUI(mContext.getResources())) {
            if (Utils.isWifiOnlyVersionForPad(mContext)) {
                messageId = R.string.load_attachment_failed_dlg_message_wifi_only;
            }
        }
        CannotDownloadDialog.generalBuilder(mContext, R.string.load_attachment_failed_dlg_title, messageId).show();
    }
}
