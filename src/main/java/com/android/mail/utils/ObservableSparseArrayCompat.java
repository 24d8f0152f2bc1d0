/*
 * Extends SparseArrayCompat so that each overridden mutation (append, put, delete, remove, clear)
 * first changes the array and then signals a change through a private DataSetObservable.
 */
package com.android.mail.utils;

import android.database.DataSetObservable;

import androidx.collection.SparseArrayCompat;

public class ObservableSparseArrayCompat<E> extends SparseArrayCompat<E> {

    /**
     * Only notifyChanged uses it. A signal is sent after every overridden call, even when a key
     * was absent.
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    private void notifyChanged() {
        mDataSetObservable.notifyChanged();
    }

    @Override
    public void append(int key, E value) {
        super.append(key, value);
        notifyChanged();
    }

    @Override
    public void clear() {
        super.clear();
        notifyChanged();
    }

    @Override
    public void delete(int key) {
        super.delete(key);
        notifyChanged();
    }

    @Override
    public void put(int key, E value) {
        super.put(key, value);
        notifyChanged();
    }

    @Override
    public void remove(int key) {
        super.remove(key);
        notifyChanged();
    }

}
