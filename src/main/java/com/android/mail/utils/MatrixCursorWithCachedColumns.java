package com.android.mail.utils;

import android.database.MatrixCursor;

/** MatrixCursor that looks column indexes up in a map. */
public class MatrixCursorWithCachedColumns extends MatrixCursor {
}
