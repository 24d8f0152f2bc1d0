/*
 * A ListView subclass that adds no behavior; its protected no-argument constructor passes a null
 * context to ListView.
 */
package com.android.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AnimatedListView extends ListView {
    protected AnimatedListView() {
        super(null);
    }

    public AnimatedListView(Context context) {
        super(context);
    }

    public AnimatedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
