package com.huawei.exchange.utility;

import android.content.EntityIterator;
import android.database.Cursor;

/**
 * Reads the rows of a tasks cursor as entities: each task's columns are the entity values.
 */
public final class TasksEntity {
    private TasksEntity() {
    }

    public static EntityIterator newEntityIterator(Cursor cursor) {
        return new NotesEntity.RowEntityIterator(cursor);
    }
}
