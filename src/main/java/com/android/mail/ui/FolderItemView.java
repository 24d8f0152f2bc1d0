package com.android.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** One folder row of the folder list. */
public class FolderItemView extends RelativeLayout {
    public FolderItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
