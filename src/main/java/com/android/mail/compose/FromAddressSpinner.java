package com.android.mail.compose;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/** Lets the user pick the sending account. */
public class FromAddressSpinner extends Spinner {
    public FromAddressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
