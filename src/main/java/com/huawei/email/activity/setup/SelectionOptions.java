/*
 * Holds parallel arrays of option values and the string resources naming them, plus the index of
 * the current choice, and carries all three across a Parcel. The index is looked up from a value
 * once, in the constructor. After that, setSelected moves it by position and the getters read both
 * arrays at that index, so entries must be at least as long as values.
 */
package com.huawei.email.activity.setup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A list of choices for an options dialog: each value with the string resource that names it,
 * and which one is selected.
 */
public class SelectionOptions implements OptionsOperation<Integer, Integer> {
    public static final Creator<SelectionOptions> CREATOR = new Creator<SelectionOptions>() {
        @Override
        public SelectionOptions createFromParcel(Parcel in) {
            return new SelectionOptions(in);
        }

        @Override
        public SelectionOptions[] newArray(int size) {
            return new SelectionOptions[size];
        }
    };

    private final Integer[] mValues;
    private final Integer[] mEntries;
    private int mSelectedIndex;

    /**
     * @param values the values chosen from
     * @param entries the string resource naming each value
     * @param selectedValue the value selected at first; the first one if absent
     */
    public SelectionOptions(Integer[] values, Integer[] entries, int selectedValue) {
        mValues = values;
        mEntries = entries;
        // The first matching value wins; when none matches, mSelectedIndex keeps its default 0.
        // Example: values {10, 20, 30} with selectedValue 20 selects index 1.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == selectedValue) {
                mSelectedIndex = i;
                break;
            }
        }
    }

    protected SelectionOptions(Parcel in) {
        // Read in the same order that writeToParcel writes: values, entries, then the index.
        mValues = toIntegers(in.createIntArray());
        mEntries = toIntegers(in.createIntArray());
        mSelectedIndex = in.readInt();
    }

    private static Integer[] toIntegers(int[] array) {
        Integer[] result = new Integer[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }
        return result;
    }

    private static int[] toInts(Integer[] array) {
        int[] result = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            // Unboxing throws a NullPointerException if any element is null.
            result[i] = array[i];
        }
        return result;
    }

    @Override
    public Integer[] getAllEntries() {
        return mEntries;
    }

    @Override
    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public void setSelected(int index) {
        // An out-of-range index, negative included, is ignored and the previous choice stays.
        if (index >= 0 && index < mValues.length) {
            mSelectedIndex = index;
        }
    }

    public Integer getSelectedEntry() {
        return mEntries[mSelectedIndex];
    }

    public int getSelectedValue() {
        return mValues[mSelectedIndex];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(toInts(mValues));
        dest.writeIntArray(toInts(mEntries));
        dest.writeInt(mSelectedIndex);
    }
}
