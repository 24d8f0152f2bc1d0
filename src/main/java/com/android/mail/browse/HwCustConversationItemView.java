/*
 * Default customization hooks for the conversation item view: the list display type is reported as
 * disabled, and the subject and sender hooks leave their views unchanged.
 */
package com.android.mail.browse;

import android.content.Context;
import android.text.Spannable;
import android.widget.TextView;

public class HwCustConversationItemView {
    public HwCustConversationItemView(Context context) {
    }

    public boolean isListDisplayTypeEnabled() {
        return false;
    }

    public void customizeSubjectDisplay(TextView verticalSubjectTextView, TextView date,
        Spannable subject) {
    }

    public void customizeSenderDisplay(TextView verticalSenderTextView, TextView date,
        Spannable senders) {
    }
}
