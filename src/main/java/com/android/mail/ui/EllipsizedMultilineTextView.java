package com.android.mail.ui;

import android.widget.TextView;

public class EllipsizedMultilineTextView extends TextView {

    private int mMaxLines;

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        // Kept in step with the limit passed to the superclass.
        mMaxLines = maxlines;
    }

    protected EllipsizedMultilineTextView() {
        super(null);
    }
}
