package com.android.mail.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** One conversation row of the list: senders, subject, snippet, date and flags. */
public class ConversationItemView extends View {
    public ConversationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
