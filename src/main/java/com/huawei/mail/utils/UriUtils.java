/*
 * Copies the bytes behind a content URI into a local file and returns a FileProvider content URI
 * for that file, or an empty Optional when anything fails. The single static method opens a
 * read-only descriptor through the ContentResolver and streams it into the file in fixed-size
 * chunks. It closes every handle in a finally block and only then builds the result URI. Because
 * the method is static synchronized, copies through this class run one at a time.
 */
package com.huawei.mail.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.android.baseutils.LogUtils;
import com.huawei.hms.framework.common.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;

public class UriUtils {
    private static final String TAG = "UriUtils";

    private UriUtils() {
    }

    public static synchronized Optional<Uri> writeFileByUri(Uri sourceUri, File outFile, Context context) {
        if (sourceUri == null || context == null || outFile == null) {
            return Optional.empty();
        }

        ParcelFileDescriptor pfd = null;
        InputStream inputStream = null;
        OutputStream fos = null;
        try {
            ContentResolver cr = context.getContentResolver();
            if (cr == null) {
                Log.w(TAG, "writeImageByUri contentResolver is null.");
                return Optional.empty();
            }

            try {
                // Read-only mode; a provider that refuses access throws SecurityException, which
                // becomes an empty result here before any stream exists.
                pfd = cr.openFileDescriptor(sourceUri, "r");
                if (pfd == null) {
                    LogUtils.error(TAG, "writeFileByUri pfd is null ");
                    return Optional.empty();
                }
            } catch (SecurityException se) {
                LogUtils.warn(TAG, "writeFileByUri->does not have permission SecurityException");
                return Optional.empty();
            }
            inputStream = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
            fos = new FileOutputStream(outFile);

            // 16 KiB chunks; writing only len bytes keeps a short last read from copying stale
            // buffer contents.
            byte[] buffer = new byte[16384];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            LogUtils.warn(TAG, "writeFileByUri->read end");
            fos.flush();
        } catch (SecurityException se) {
            LogUtils.warn(TAG, "writeFileByUri->does not have permission SecurityException");
            return Optional.empty();
        } catch (OutOfMemoryError e) {
            LogUtils.warn(TAG, "writeFileByUri->OutOfMemoryError");
            return Optional.empty();
        } catch (FileNotFoundException e) {
            LogUtils.warn(TAG, "writeFileByUri->FileNotFoundException");
            return Optional.empty();
        } catch (IOException e) {
            LogUtils.warn(TAG, "writeFileByUri->IOException");
            return Optional.empty();
        } finally {
            // Runs on every exit, including the early returns, so any handle opened before a
            // failure is closed; handles never opened are still null.
            IoUtils.closeSecure(pfd);
            IoUtils.closeSecure(inputStream);
            IoUtils.closeSecure(fos);
        }
        // Reached only after a full copy. getUriForFile is outside the try, so an
        // IllegalArgumentException it throws for a file outside the provider's configured paths
        // reaches the caller.
        return Optional.of(FileProvider.getUriForFile(context, "com.android.email.fileprovider", outFile));
    }
}
