package com.android.mail.ui;

/** An operation the toast bar offers: what it acts on and whether it can be undone. */
public class ToastBarOperation {
    /** Type 2: an information with no undo, such as "back to top". */
    private final int mCount;
    private final int mType;

    public ToastBarOperation(int count, int action, int type, boolean batch, Object folder) {
        mCount = count;
        mType = type;
    }
}
