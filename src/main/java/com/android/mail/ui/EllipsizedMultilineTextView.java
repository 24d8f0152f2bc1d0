/*
 * A TextView subclass that keeps its own copy of the last value passed to setMaxLines and still
 * hands that value to the base view.
 */
package com.android.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EllipsizedMultilineTextView extends TextView {

    /**
     * Holds the value from the most recent setMaxLines call on this view.
     */
    private int mMaxLines;

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        mMaxLines = maxlines;
    }

    protected EllipsizedMultilineTextView() {
        super(null);
    }

    public EllipsizedMultilineTextView(Context context) {
        super(context);
    }

    public EllipsizedMultilineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
