/*
 * Queries the given uri for the id, name, size, modification date and MIME type of non-empty files
 * whose type is text, PDF or a vendor application type, sorted newest first.
 */
package com.huawei.mail.ui.document;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

/**
 * Loads the documents on the device's storage (text, PDF, office files), newest first, to pick
 * as attachments.
 */
public class DocumentLoader extends CursorLoader {
    private static final String[] PROJECTION = {
        BaseColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.DATE_MODIFIED,
        MediaStore.MediaColumns.MIME_TYPE
    };
    private static final String SELECTION = MediaStore.MediaColumns.SIZE + ">0 AND ("
            + MediaStore.MediaColumns.MIME_TYPE + " LIKE ? OR "
            + MediaStore.MediaColumns.MIME_TYPE + " LIKE ? OR "
            + MediaStore.MediaColumns.MIME_TYPE + " LIKE ?)";
    /**
     * These are bound in order to the three ? placeholders, and % matches any suffix. So
     * "application/vnd.%" covers, for example, application/vnd.ms-excel.
     */
    private static final String[] SELECTION_ARGS = {"text/%", "application/pdf", "application/vnd.%"};

    public DocumentLoader(Context context, Uri baseUri) {
        super(context, baseUri, PROJECTION, SELECTION, SELECTION_ARGS,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
    }
}
