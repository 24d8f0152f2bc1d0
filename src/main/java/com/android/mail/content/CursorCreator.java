package com.android.mail.content;

import android.database.Cursor;

/** Makes an object of T from the current row of a cursor. */
public interface CursorCreator<T> {
    T createFromCursor(Cursor c);
}
