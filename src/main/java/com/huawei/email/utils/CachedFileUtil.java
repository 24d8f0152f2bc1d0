/*
 * Deletes a message's cached attachment files from the external cache directory together with
 * their parent folders, then clears the message's resized and rotated image copies through
 * ImageUtil. Each relative name is joined to the canonical cache path and deleted. Its containing
 * directory is deleted next, which only succeeds once that directory is empty.
 */
package com.huawei.email.utils;

import android.content.Context;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CachedFileUtil {

    private static final String LOG_TAG = "CachedFileUtil";

    private CachedFileUtil() {
    }

    public static void deleteAttachmentOfMessage(final Context context, final long messageId,
            final List<String> attachmentFileNameList) {
        // A null list skips everything, including the resized and rotated image cleanup below.
        if (attachmentFileNameList == null) {
            return;
        }
        final File externalCacheDir = HwUtils.getExternalCacheDir();
        try {
            final String externalCacheDirPath = externalCacheDir.getCanonicalPath();
            for (final String insertImageRelativePath : attachmentFileNameList) {
                // Plain concatenation with no separator, so each entry must begin with "/"; for
                // cache "/x/cache" and entry "/42/a.jpg" the target is "/x/cache/42/a.jpg".
                final String absoluteRelativePath = externalCacheDirPath + insertImageRelativePath;
                CachedFileUtil.deleteFileAndDir(absoluteRelativePath);
            }
            ImageUtil.deleteResizedImageOfMessage(context, messageId);
            ImageUtil.deleteRotatedImageOfMessage(context, messageId);
        } catch (final IOException e) {
            LogUtils.error(LOG_TAG, "deleteAttachmentOfMessage IOException:" + e.toString());
        }
    }

    private static void deleteFileAndDir(final String absoluteRelativePath) {
        if (absoluteRelativePath == null) {
            LogUtils.warn(LOG_TAG, "failed to delete file with null path");
            return;
        }
        deleteFile(absoluteRelativePath);
        final int index = absoluteRelativePath.lastIndexOf("/");
        // The bounds skip the parent when the only slash is the first character or when the path
        // ends in a slash; for "/x/cache/42/a.jpg" the parent "/x/cache/42" is tried.
        if (index > 0 && index < absoluteRelativePath.length() - 1) {
            final String parentPath = absoluteRelativePath.substring(0, index);
            deleteFile(parentPath);
        }
    }

    private static void deleteFile(final String absolutePath) {
        final File file = new File(absolutePath);
        if (file.exists()) {
            final boolean result = file.delete();
            if (!result) {
                LogUtils.warn(LOG_TAG, "failed to delete file " + HwUtils
                        .convertAddress(file.getName()));
            }
        } else {
            LogUtils.debug(LOG_TAG, "file not exist in path");
        }
    }
}
