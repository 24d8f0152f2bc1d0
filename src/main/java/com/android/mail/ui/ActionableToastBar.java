package com.android.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A bar at the bottom of the screen with a message and one action button. */
public class ActionableToastBar extends LinearLayout {
    public ActionableToastBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Told when the bar's action is clicked. */
    public interface ActionClickedListener {
        void onActionClicked(Context context);
    }
}
