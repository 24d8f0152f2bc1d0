package com.huawei.exchange.utility;

import android.content.ContentValues;
import android.content.CursorEntityIterator;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.database.DatabaseUtils;

/**
 * Reads the rows of a notes cursor as entities: each note's columns are the entity values, and
 * a note has no sub-values.
 */
public final class NotesEntity {
    private NotesEntity() {
    }

    public static EntityIterator newEntityIterator(Cursor cursor) {
        return new RowEntityIterator(cursor);
    }

    /** One entity per cursor row, with the row's non-NULL columns as its values. */
    static final class RowEntityIterator extends CursorEntityIterator {
        RowEntityIterator(Cursor cursor) {
            super(cursor);
        }

        @Override
        public Entity getEntityAndIncrementCursor(Cursor cursor) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            for (String column : cursor.getColumnNames()) {
                if (values.get(column) == null) {
                    values.remove(column); // a NULL column is absent
                }
            }
            cursor.moveToNext();
            return new Entity(values);
        }
    }
}
