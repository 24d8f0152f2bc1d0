/*
 * Reads one column by name and turns a missing column into null, 0 or false, so the row classes
 * can read any projection.
 */
package com.android.mail.providers;

import android.database.Cursor;
import android.net.Uri;

/** Reads a UI row by column name; a column the cursor lacks reads as empty. */
final class CursorValues {
    private CursorValues() {
    }

    static String getString(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? null : c.getString(i);
    }

    static long getLong(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        // A missing column and a SQL NULL both give 0, so getInt and getBoolean return 0 and false
        // for them.
        return (i < 0 || c.isNull(i)) ? 0 : c.getLong(i);
    }

    static int getInt(Cursor c, String column) {
        return (int) getLong(c, column);
    }

    static boolean getBoolean(Cursor c, String column) {
        return getLong(c, column) != 0;
    }

    static Uri getUri(Cursor c, String column) {
        String s = getString(c, column);
        return s == null ? null : Uri.parse(s);
    }
}
