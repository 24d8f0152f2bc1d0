package com.android.mail.content;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.SparseArray;

/** A cursor that also gives each row as an object, made once per row by its CursorCreator. */
public class ObjectCursor<T> extends CursorWrapper {
    private final SparseArray<T> mCache;
    private final CursorCreator<T> mFactory;

    public ObjectCursor(Cursor cursor, CursorCreator<T> factory) {
        super(cursor);
        mCache = new SparseArray<>(cursor == null ? 0 : cursor.getCount());
        mFactory = factory;
    }

    /** The object of the current row, or null when the cursor is not on a row. */
    public final T getModel() {
        int pos = getPosition();
        if (pos < 0 || pos >= getCount()) {
            return null;
        }
        T model = mCache.get(pos);
        if (model == null) {
            model = mFactory.createFromCursor(this);
            mCache.put(pos, model);
        }
        return model;
    }

    /** Makes the objects of all rows now, for instance on a loader's background thread. */
    public final void fillCache() {
        if (getWrappedCursor() == null || !moveToFirst()) {
            return;
        }
        do {
            getModel();
        } while (moveToNext());
    }

    @Override
    public void close() {
        super.close();
        mCache.clear();
    }
}
