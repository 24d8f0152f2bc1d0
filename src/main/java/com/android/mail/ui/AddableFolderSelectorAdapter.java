/*
 * Builds a new in-memory cursor that keeps only some rows of a folder cursor, and declares a
 * selector adapter whose constructor passes its arguments straight to FolderSelectorAdapter. For
 * each source row, the capability value in column 15 is tested first against the caller's excluded
 * types and then against three fixed type values. A row is copied only if it matches none of the
 * excluded types and at least one of the fixed ones. The result uses
 * UIProvider.FOLDERS_PROJECTION, and rows are copied from columns 0 to 26 by index, so the source
 * cursor must have that same column order.
 */
package com.android.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.MatrixCursorWithCachedColumns;

import java.util.Set;

public class AddableFolderSelectorAdapter extends FolderSelectorAdapter {

    public AddableFolderSelectorAdapter(final Context context, final Cursor folders,
            final Set<String> previousFolderUris, final int folderDisplayType, final String parentUri) {
        super(context, folders, previousFolderUris, folderDisplayType, parentUri);
    }

    /**
     * Returns a MatrixCursor with the folders of the original cursor that can be added,
     * leaving out the folders of the given types.
     */
    public static Cursor filterFolders(final Cursor allFolders, final Set<Integer> types) {
        final int w = UIProvider.FOLDERS_PROJECTION.length;
        // Create a matrix cursor for holding the contents.
        final MatrixCursor newFolders = new MatrixCursorWithCachedColumns(UIProvider.FOLDERS_PROJECTION);

        // One row buffer is refilled for every kept folder, and slots 0 to 26 are overwritten each
        // time, so no value from an earlier row stays in those slots.
        final Object data[] = new Object[w];
        // If the source cursor has no rows, moveToFirst returns false and an empty cursor with the
        // full projection is returned.
        if (allFolders.moveToFirst()) {
            do {
                // Apply filtering on folders.
                final int folderCapabilities = allFolders.getInt(15);
                boolean contained = false;
                // A null type set turns off exclusion, so only the fixed-type test below applies.
                if (types != null) {
                    for (final int type : types) {
                        if (Folder.isType(folderCapabilities, type)) {
                            contained = true;
                            break;
                        }
                    }
                    if (contained) {
                        // In a do-while loop, continue jumps to the moveToNext condition, so an
                        // excluded folder is skipped without ending the scan.
                        continue;
                    }
                }
                if (Folder.isType(folderCapabilities, 2)
                        || Folder.isType(folderCapabilities, 65536)
                        || Folder.isType(folderCapabilities, 1)) {
                    // Process the data for the specific column based on the type of the column.
                    // Populate the Matrix Cursor with the new values.
                    data[0] = allFolders.getLong(0);
                    // Each column is read with the getter for its stored type; column 15 reuses
                    // the capability value already read above.
                    data[1] = allFolders.getString(1);
                    data[2] = allFolders.getString(2);
                    data[3] = allFolders.getString(3);
                    data[4] = allFolders.getInt(4);
                    data[5] = allFolders.getInt(5);
                    data[6] = allFolders.getInt(6);
                    data[7] = allFolders.getString(7);
                    data[8] = allFolders.getString(8);
                    data[9] = allFolders.getInt(9);
                    data[10] = allFolders.getInt(10);
                    data[11] = allFolders.getInt(11);
                    data[12] = allFolders.getString(12);
                    data[13] = allFolders.getInt(13);
                    data[14] = allFolders.getInt(14);
                    data[15] = folderCapabilities;
                    data[16] = allFolders.getInt(16);
                    data[17] = allFolders.getInt(17);
                    data[18] = allFolders.getString(18);
                    data[19] = allFolders.getString(19);
                    data[20] = allFolders.getString(20);
                    data[21] = allFolders.getString(21);
                    data[22] = allFolders.getLong(22);
                    data[23] = allFolders.getString(23);
                    data[24] = allFolders.getInt(24);
                    data[25] = allFolders.getInt(25);
                    data[26] = allFolders.getInt(26);
                    newFolders.addRow(data);
                }
            } while (allFolders.moveToNext());
        }
        return newFolders;
    }

}
