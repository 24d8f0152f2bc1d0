package com.huawei.email.activity.setup;

import android.os.Parcelable;

/**
 * get all entries(values) and selected index(value)
 *
 * @param <T> T type
 * @param <U> entry type
 */
public interface OptionsOperation<T, U> extends Parcelable {
    /**
     * get all values.
     * @return Returns all values.
     */
    U[] getAllEntries();

    /**
     * get the selected index.
     * @return Returns the selected index.
     */
    int getSelectedIndex();
}
