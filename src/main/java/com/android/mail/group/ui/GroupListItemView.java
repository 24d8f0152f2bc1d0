package com.android.mail.group.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** One row of the group list. */
public class GroupListItemView extends LinearLayout {
    public GroupListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
