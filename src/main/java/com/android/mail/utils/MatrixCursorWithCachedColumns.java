package com.android.mail.utils;

import android.database.MatrixCursor;

import java.util.HashMap;
import java.util.Map;

/** MatrixCursor that looks column indexes up in a map instead of a scan. */
public class MatrixCursorWithCachedColumns extends MatrixCursor {
    private final Map<String, Integer> mColumns = new HashMap<>();

    public MatrixCursorWithCachedColumns(String[] columnNames) {
        super(columnNames);
        for (int i = 0; i < columnNames.length; i++) {
            mColumns.put(columnNames[i], i);
        }
    }

    @Override
    public int getColumnIndex(String columnName) {
        Integer index = mColumns.get(columnName);
        return index == null ? -1 : index;
    }
}
