/*
 * A scroll view that will not intercept a primary-button mouse press, so the press reaches the
 * child under the pointer; all other interception follows the superclass.
 */
package com.android.mail.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;

import huawei.android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    public CustomScrollView(Context context) {
        this(context, null);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The superclass still processes every event first, even when its result is overridden
        // below.
        boolean handled = super.onInterceptTouchEvent(event);
        int buttons = MotionEvent.BUTTON_PRIMARY;
        // Only a mouse ACTION_DOWN with the primary button held is let through; touch input, other
        // buttons and later move events keep the superclass result.
        if (event.isFromSource(InputDevice.SOURCE_MOUSE)  && event.getAction() == MotionEvent.ACTION_DOWN
                    && event.isButtonPressed(buttons)) {
            handled = false;
        }
        return handled;
    }
}
