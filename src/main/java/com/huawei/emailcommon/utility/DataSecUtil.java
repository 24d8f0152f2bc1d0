package com.huawei.emailcommon.utility;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Attachments under the device's data-security storage (SECE): while that is active, files kept
 * in the app's protected data directory are worked on through copies in the cache directory.
 */
public class DataSecUtil {
    private static final String TAG = "DataSecUtil";

    /** Whether the device's data-security storage is in use. */
    public static boolean isActiving() {
        return HwUtils.isSupportSECEFeature();
    }

    /** Whether the attachment's file lies in the app's protected data directory. */
    public static boolean isFileAtSECEDir(Context context, EmailContent.Attachment attachment) {
        String uri = attachment == null ? null : attachment.getContentUri();
        if (context == null || TextUtils.isEmpty(uri)) {
            return false;
        }
        String path = Uri.parse(uri).getPath();
        return path != null && "file".equals(Uri.parse(uri).getScheme())
                && path.startsWith(context.getDataDir().getAbsolutePath());
    }

    /** Copies the attachment's file to the cache directory; returns the copy's path or null. */
    public static String copyAttachmentFile(Context context, EmailContent.Attachment attachment) {
        if (context == null || attachment == null || TextUtils.isEmpty(attachment.getContentUri())) {
            return null;
        }
        File copy = new File(context.getCacheDir(), "sece_" + System.nanoTime() + "_"
                + (attachment.mFileName == null ? "attachment" : new File(attachment.mFileName).getName()));
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(attachment.getContentUri()));
                OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                deleteCacheFile(copy.getAbsolutePath());
                return null;
            }
            IOUtils.copy(in, out);
        } catch (IOException | SecurityException e) {
            LogUtils.warn(TAG, "copyAttachmentFile failed: " + e.getMessage());
            deleteCacheFile(copy.getAbsolutePath());
            return null;
        }
        attachment.setCachedFileUri(copy.getAbsolutePath());
        return copy.getAbsolutePath();
    }

    public static void deleteCacheFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        String filePath = path.startsWith("file:") ? Uri.parse(path).getPath() : path;
        File file = filePath == null ? null : new File(filePath);
        if (file != null && file.exists() && !file.delete()) {
            LogUtils.warn(TAG, "could not delete cache file");
        }
    }

    /** Removes the cached copies of the attachments. */
    public static void deleteAttachments(List<EmailContent.Attachment> attachments) {
        if (attachments == null) {
            return;
        }
        for (EmailContent.Attachment attachment : attachments) {
            deleteCacheFile(attachment.getCachedFileUri());
        }
    }

    /**
     * The resized copy of an image replaces the original's cached copy: the resized file becomes
     * the cached file of the new attachment of the account, and the old copy is removed.
     */
    public static void updateUri(Context context, EmailContent.Attachment resized,
            EmailContent.Attachment original, long accountId) {
        if (resized == null || original == null) {
            return;
        }
        String uri = resized.getContentUri();
        if (!TextUtils.isEmpty(uri) && "file".equals(Uri.parse(uri).getScheme())) {
            resized.setCachedFileUri(Uri.parse(uri).getPath());
        }
        resized.mAccountKey = accountId;
        if (!TextUtils.equals(original.getCachedFileUri(), resized.getCachedFileUri())) {
            deleteCacheFile(original.getCachedFileUri());
        }
    }
}
