/*
 * Exposes a write-only file endpoint: openFile in mode "w" creates or truncates a file in a "cert"
 * directory under the app's database path. The file is named from the hash of the Uri's first path
 * segment. The other provider operations return fixed values and read or change no data.
 */
package com.android.email.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Provider that lets callers write certificate files into the app's "cert" directory
 * through a content:// Uri.
 */
public class CertificateProvider extends ContentProvider {

    private static final String TAG = "CertificateProvider";
    private static final String CERT_DIR_NAME = "cert";

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        File filesDir = context.getCacheDir();
        return filesDir != null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The caller's binder identity is cleared so the file work runs as this provider, and the
        // finally block restores it even when opening throws.
        final long identity = Binder.clearCallingIdentity();
        try {
            final List<String> path = uri.getPathSegments();
            // A Uri with no path segments makes get(0) throw before the mode is checked.
            final String certName = path.get(0);
            // We are only supporting writing file
            if ("w".equals(mode)) {
                if (certName != null) {
                    // The file name is the decimal hash of the segment; for example "a".hashCode()
                    // is 97, so the file is named "97".
                    return openFileForWriting(String.valueOf(certName.hashCode()));
                }
            }
            return null;
        } catch (FileNotFoundException e) {
            LogUtils.error(TAG, "openFile failed! e:" + e);
            throw e;
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    private ParcelFileDescriptor openFileForWriting(String path) throws FileNotFoundException {
        // The opened file is created if it is missing and truncated if it exists, so any earlier
        // content is discarded.
        File attachmentDirectory = getContext().getDatabasePath(CERT_DIR_NAME);
        if (!attachmentDirectory.exists() && !attachmentDirectory.mkdirs()) {
            // Log if the directory could not be created; opening the file is still attempted.
            LogUtils.warn(TAG, "Not able to create directory for "
                    + HwUtils.convertAddress(attachmentDirectory.getName()));
        }
        return ParcelFileDescriptor.open(new File(attachmentDirectory, path),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports one row as deleted without touching any file.
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public void shutdown() {
        // No actions
    }
}
