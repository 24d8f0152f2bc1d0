package com.huawei.email.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;
import com.huawei.android.provider.DownloadsEx;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.File;
import java.util.regex.PatternSyntaxException;

public class DocumentsUIUtil {

    private DocumentsUIUtil() {
    }

    /**
     * Null input returns the given Uri, possibly null, rather than throwing.
     */
    public static Uri convertUri(Context context, Uri fileUri){
        if (fileUri == null || context == null) {
            LogUtils.warn("HwDrm", "convertUri-> uri or context is null, return directly.");
            return fileUri;
        }

        // DocumentsContract dates from KitKat, so the version check must come first to keep older
        // platforms from reaching it.
        if (Utils.isRunningKitkatOrLater() && DocumentsContract.isDocumentUri(context, fileUri)) {
            return convertDocumentsUri(context, fileUri);
        }

        return fileUri;
    }

    /**
     * Any failure, such as a document id without a colon that makes split[1] go out of bounds, is
     * logged and yields the original Uri.
     */
    private static Uri convertDocumentsUri(Context context, Uri fileUri) {
        try {
            return convertDocumentsUriInternal(context, fileUri);
        } catch (PatternSyntaxException exception) {
            LogUtils.error("HwDrm", "convertDocumentsUri->ex:" + exception.getMessage());
        } catch (Exception ex) {
            LogUtils.error("HwDrm", "convertDocumentsUri->ex:", ex);
        }

        return fileUri;
    }

    private static Uri convertDocumentsUriInternal(Context context, Uri fileUri) {
        LogUtils.debug("HwDrm", "convertDocumentsUri->uri:" + fileUri);
        String path = "";

        // Example: id "primary:DCIM/a.jpg" gives the external storage directory plus
        // "/DCIM/a.jpg"; other volumes or a sandboxed storage leave path empty.
        if (isExternalStorageDocument(fileUri)) {
            String docId = DocumentsContract.getDocumentId(fileUri);
            String[] split = docId.split(":");
            String type = split[0];

            if ("primary".equalsIgnoreCase(type) && !HwUtils.isExternalStorageSandboxed()) {
                path = Environment.getExternalStorageDirectory() + "/" + split[1];
            } else {
                LogUtils.warn("HwDrm", "type is not primary or isExternalStorageSandboxed " + HwUtils.isExternalStorageSandboxed());
            }
        } else if (isDownloadsDocument(fileUri)) {
            // The downloads document id must be numeric; otherwise the NumberFormatException is
            // logged and path stays empty, which returns the original Uri.
            String id = DocumentsContract.getDocumentId(fileUri);

            try {
                Uri contentUri = ContentUris.withAppendedId(DownloadsEx.Impl.getPubliclyAccessibleDownloadsUri(), Long.parseLong(id));
                path = getDataColumn(context, contentUri, null, null);
            } catch (NumberFormatException e) {
                LogUtils.warn("HwDrm", "convertDocumentsUriInternal->e:" + e.getMessage());
            }
        } else if (isMediaDocument(fileUri)) {
            path = getMediaDocumentPath(context, fileUri, path);
        } else {
            LogUtils.debug("HwDrm", "convertDocumentsUri-> do nothing");
        }

        // Covers both empty and null, since getDataColumn returns null when the query finds no
        // row.
        if (TextUtils.isEmpty(path)) {
            LogUtils.warn("HwDrm", "convertDocumentsUri->path is empty, return orgin uri");
            return fileUri;
        }

        // Only the path string is turned into a file Uri; whether the file exists is not checked
        // here.
        Uri resultUri = Uri.fromFile(new File(path));
        LogUtils.debug("HwDrm", "convertDocumentsUri->resultUri:" + resultUri);
        return resultUri;
    }

	/**
	 * Maps the type prefix of an id such as "image:42" to the matching MediaStore table and looks
	 * up row 42; an unknown type returns the passed-in path unchanged.
	 */
	private static String getMediaDocumentPath(Context context,Uri fileUri,String path){
        String docId = DocumentsContract.getDocumentId(fileUri);
        String[] split = docId.split(":");
        String type = split[0];
        Uri contentUri = null;

        if ("image".equals(type)) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if ("video".equals(type)) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if ("audio".equals(type)) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        // The row id is bound as a selection argument rather than joined into the selection text.
        final String selection = "_id=?";
        final String[] selectionArgs = new String[] {
                split[1]
        };
		if (null != contentUri) {
            path = getDataColumn(context, contentUri, selection, selectionArgs);
		}
		return path;
	}
	
    /**
     * Returns the `_data` value of the first matching row, or null when the cursor is null, empty
     * or the query raises SQLiteException.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // getColumnIndexOrThrow can throw if the provider lacks `_data`; that is not caught
            // here but by the convertDocumentsUri wrapper.
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (SQLiteException sqlException) {
            LogUtils.error("HwDrm", "cannot query media provider: " + sqlException.getMessage());
        } finally {
			// The finally block closes the cursor on every path, including the early return inside
			// the try.
			if (null != cursor) {
            	cursor.close();
			}
        }

        return null;
    }

    /**
     * These three authority checks decide which branch of the internal conversion applies; a Uri
     * matching none keeps path empty and is returned as given.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
