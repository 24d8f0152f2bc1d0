package com.android.mail.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** Accept / tentative / decline buttons of a meeting invitation. */
public class MessageInviteView extends LinearLayout {
    public MessageInviteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
