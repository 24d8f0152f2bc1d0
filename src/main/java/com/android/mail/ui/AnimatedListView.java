package com.android.mail.ui;

import android.widget.ListView;

/**
 * Constructor is protected and passes a null context to ListView.
 */
public class AnimatedListView extends ListView {
    protected AnimatedListView() {
        super(null);
    }
}
