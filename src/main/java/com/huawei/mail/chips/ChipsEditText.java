package com.huawei.mail.chips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/** The recipients field. */
public class ChipsEditText extends MultiAutoCompleteTextView {
    public ChipsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface Callback {
    }
}
