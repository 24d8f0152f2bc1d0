/*
 * Content provider that exposes S/MIME message files by message id. query looks up the message
 * through the email content resolver and returns one row with its id, a write URI, account and
 * security level. openFile and delete then call query on the same URI to learn the account id.
 * openFile chooses between writing a new file, reading the encoded file, or reading a file under
 * the account's database-path directory. Every entry point clears the Binder calling identity and
 * restores it in finally. File names are resolved so they stay inside their directory.
 */
package com.android.email.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.security.SmimeUtilities;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class SmimeProvider extends ContentProvider {
    /**
     * Column order matters: query reads index 0 as the id, 1 as the account key and 2 as the
     * security value.
     */
    private static final String[] PROJECTION_QUERY = new String[]{"_id", "accountKey", "security"};

    public static class Columns {
    }

    /**
     * Deletes leftover cache files ending in ".tmp" or starting with "smime_". It returns false if
     * the context, cache directory or listing is unavailable, and true even when a delete fails.
     */
    public boolean onCreate() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return false;
        }
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return false;
        }
        for (File f : files) {
            String name = f.getName();
            if ((name.endsWith(".tmp") || name.startsWith("smime_")) && f.delete()) {
                LogUtils.warn("SmimeProvider", "Delete file success");
            }
        }
        return true;
    }

    public void shutdown() {
    }

    /**
     * The first path segment is the message id; a non-numeric value becomes -1. The "security>0"
     * filter means only secured messages produce a row, otherwise null is returned.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Clearing the identity makes the nested resolver query run as this process rather than as
        // the caller; finally restores it.
        long callingId = Binder.clearCallingIdentity();
        try {
            List<String> pathSegments = uri.getPathSegments();
            String messageId = pathSegments.get(0);
            long lMessageId = HwUtils.parseLong(messageId, -1);
            Cursor cursor = getContext().getContentResolver().query(ContentUris.withAppendedId(EmailContent.Message.MESSAGE_CONTENT_URI, lMessageId), PROJECTION_QUERY, "security>0", null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    long lId = cursor.getLong(0);
                    long astype = cursor.getLong(1);
                    int iSecurity = cursor.getInt(2);
                    // The column list is fixed, so _account_id sits at index 2, which getAccountId
                    // reads.
                    String[] strArray = new String[]{"_id", "_data", "_account_id", "_security"};
                    MatrixCursor matrixCursor = new MatrixCursor(strArray);
                    Object[] row = new Object[strArray.length];
                    int length = strArray.length;
                    for (int i = 0; i < length; i++) {
                        String str = strArray[i];
                        if ("_id".equals(str)) {
                            row[i] = Long.valueOf(lId);
                        } else if ("_data".equals(str)) {
                            row[i] = SmimeUtilities.getWriteSmimeUri(lId);
                        } else if ("_account_id".equals(str)) {
                            row[i] = Long.valueOf(astype);
                        } else if ("_security".equals(str)) {
                            row[i] = Integer.valueOf(iSecurity);
                        }
                    }
                    // The MatrixCursor holds copied values, so closing the source cursor in
                    // finally does not affect it.
                    matrixCursor.addRow(row);
                    return matrixCursor;
                }
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            Binder.restoreCallingIdentity(callingId);
        }
    }

    /**
     * Calls query on the same URI through the resolver, which returns to this provider. It reads
     * _account_id from column 2 and returns 0 when there is no cursor or no row.
     */
    private long getAccountId(Uri uri) {
        Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            if (cursor.moveToFirst()) {
                long accountId = cursor.getLong(2);
                return accountId;
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns 0 when no secured message resolves to an account or the id is not numeric. Otherwise
     * it returns 1 after asking SmimeUtilities to delete the file.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long callingId = Binder.clearCallingIdentity();
        try {
            String messageId = uri.getPathSegments().get(0);
            long accountId = getAccountId(uri);
            if (accountId == 0) {
                return 0;
            }
            try {
                SmimeUtilities.deleteMessage(getContext(), accountId, Long.parseLong(messageId));
                return 1;
            } catch (NumberFormatException e) {
                LogUtils.warn("SmimeProvider", "delete->NumberFormatException " + e.getMessage());
                return 0;
            }
        } finally {
            Binder.restoreCallingIdentity(callingId);
        }
    }

    /**
     * Mode "w" opens a file for writing under the account's S/MIME directory. A second path
     * segment "ENCODE" opens the stored encoded file for reading. Any other request reads from the
     * "<accountId>.db_smime" directory under the database path.
     */
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long callingId = Binder.clearCallingIdentity();
        try {
            List<String> list = uri.getPathSegments();
            long id = 0;
            String messageId = list.get(0);
            boolean isWritting = "w".equals(mode);
            if (isWritting) {
                id = getAccountId(uri);
                ParcelFileDescriptor openFileForWriting = openFileForWriting(id, messageId);
                return openFileForWriting;
            } else if (list.size() > 1 && "ENCODE".equals(list.get(1))) {
                ParcelFileDescriptor openEncodedFile = openEncodedFile(messageId);
                return openEncodedFile;
            } else {
                id = getAccountId(uri);
                File file = resolveInDirectory(getContext().getDatabasePath(id + ".db_smime"), messageId);
                ParcelFileDescriptor open = ParcelFileDescriptor.open(file, 268435456);
                return open;
            }
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            Binder.restoreCallingIdentity(callingId);
        }
    }

    /**
     * Looks the message up directly, without the security filter used by query. Any exception from
     * building the file name is converted to FileNotFoundException.
     */
    private ParcelFileDescriptor openEncodedFile(String messageId) throws FileNotFoundException {
        Context context = getContext();
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(context, HwUtils.parseLong(messageId, -1));
        if (message == null) {
            throw new FileNotFoundException("No message with id " + messageId);
        }
        File file;
        try {
            file = SmimeUtilities.getSmimeFilename(context, message.mAccountKey, message.mId);
        } catch (SecurityException e1) {
            LogUtils.error("SmimeProvider", "Failed to write SmimeWriter" + e1);
            throw new FileNotFoundException();
        } catch (Exception e2) {
            LogUtils.error("SmimeProvider", "Failed to write SmimeWriter, Unknown exception");
            throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(file, 268435456);
    }

    /**
     * Account id 0 means getAccountId found no secured message, so writing is refused. An existing
     * file is deleted first so the new one starts empty.
     */
    private ParcelFileDescriptor openFileForWriting(long accountId, String name) throws FileNotFoundException {
        if (accountId == 0) {
            throw new FileNotFoundException();
        }
        File saveDir = SmimeUtilities.getSmimeDirectory(getContext(), accountId);
        if (!saveDir.exists() && !saveDir.mkdirs()) {
            LogUtils.warn("SmimeProvider", "Not able to create directory for " + saveDir.getName());
        }
        File newFile = resolveInDirectory(saveDir, name);
        if (newFile.exists() && newFile.delete()) {
            LogUtils.warn("SmimeProvider", "delete newfile success ");
        }
        return ParcelFileDescriptor.open(newFile, 1006632960);
    }

    /**
     * Both paths are canonicalized and the result must lie strictly below the directory. For
     * example, dir "/d/smime" with name "../other" resolves to "/d/other", which fails the prefix
     * check and throws.
     */
    private static File resolveInDirectory(File dir, String name) throws FileNotFoundException {
        try {
            String basePath = dir.getCanonicalPath();
            File file = new File(basePath, name).getCanonicalFile();
            if (!file.getPath().startsWith(basePath + File.separator)) {
                throw new FileNotFoundException();
            }
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException();
        }
    }
}
