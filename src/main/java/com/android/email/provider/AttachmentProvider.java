/*
 * Maps the path's account and attachment ids to the stored file. It opens either that file or, for
 * a thumbnail request, a scaled PNG copy written to the cache directory, and both are opened read
 * only whatever mode is asked. getType and query answer from the Attachment row, except for the
 * thumbnail type.
 */
package com.android.email.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.AttachmentUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Serves downloaded attachments at content://com.android.email.attachmentprovider/ACCOUNT/ID/RAW
 * (the stored file) and .../ACCOUNT/ID/THUMBNAIL/WIDTH/HEIGHT (a PNG of the picture scaled to fit);
 * segments after these (a file name) are ignored. Read only.
 */
public class AttachmentProvider extends ContentProvider {
    private static final String THUMBNAIL = "THUMBNAIL";

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Segment 0 is the account id and segment 1 the attachment id; text that is not a number
     * throws NumberFormatException, and a missing file throws FileNotFoundException.
     */
    private File storedFile(List<String> segments) throws FileNotFoundException {
        File file = AttachmentUtilities.getAttachmentFilename(getContext(),
                Long.parseLong(segments.get(0)), Long.parseLong(segments.get(1)));
        if (!file.exists()) {
            throw new FileNotFoundException("no attachment " + segments.get(1));
        }
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        File file = storedFile(segments);
        // The path needs a third segment here. Only THUMBNAIL switches to the scaled copy, with
        // segments 3 and 4 as width and height; any other value serves the stored file.
        if (THUMBNAIL.equals(segments.get(2))) {
            file = thumbnail(file, segments.get(1), Integer.parseInt(segments.get(3)),
                    Integer.parseInt(segments.get(4)));
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private File thumbnail(File file, String id, int width, int height) throws FileNotFoundException {
        Bitmap picture = BitmapFactory.decodeFile(file.getPath());
        if (picture == null) {
            throw new FileNotFoundException("attachment " + id + " is no picture");
        }
        // One factor for both sides keeps the aspect ratio inside the box: a 400x200 picture asked
        // at 100x100 gets min(0.25, 0.5) = 0.25 and becomes 100x50.
        float scale = Math.min((float) width / picture.getWidth(), (float) height / picture.getHeight());
        // The same attachment and size reuse one cache name, so a later request overwrites the
        // earlier file.
        File thumb = new File(getContext().getCacheDir(), "thumbnail_" + id + "_" + width + "x" + height);
        try (OutputStream out = new FileOutputStream(thumb)) {
            // Each side is at least one pixel: 1000x2 into 100x100 scales by 0.1, and the height's
            // 0.2 rounds to 0, so it becomes 1.
            Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale)),
                    Math.max(1, Math.round(picture.getHeight() * scale)), true)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // Wrapped because openFile can declare only FileNotFoundException.
            throw new FileNotFoundException("thumbnail of " + id + ": " + e.getMessage());
        }
        return thumb;
    }

    @Override
    public String getType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 2 && THUMBNAIL.equals(segments.get(2))) {
            return "image/png";
        }
        // Fewer than two segments, or no such row, gives a null type.
        EmailContent.Attachment att = segments.size() < 2 ? null
                : EmailContent.Attachment.restoreAttachmentWithId(getContext(), Long.parseLong(segments.get(1)));
        return att == null ? null : AttachmentUtilities.inferMimeType(att.mFileName, att.mMimeType);
    }

    /** The name and size of the attachment, as apps it is handed to ask (OpenableColumns). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> segments = uri.getPathSegments();
        EmailContent.Attachment att = segments.size() < 2 ? null
                : EmailContent.Attachment.restoreAttachmentWithId(getContext(), Long.parseLong(segments.get(1)));
        String[] columns = projection != null ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        if (att != null) {
            // Columns other than the name and size stay null; an unknown attachment gives an empty
            // cursor that still has the columns.
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                    row[i] = att.mFileName;
                } else if (OpenableColumns.SIZE.equals(columns[i])) {
                    row[i] = att.mSize;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Each change to the rows throws, so callers can only read.
        throw new UnsupportedOperationException("attachments are read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("attachments are read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("attachments are read only");
    }
}
