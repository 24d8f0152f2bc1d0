/*
 * Default hooks for the message header. Every method is empty and the constructor ignores its
 * context, so without an override the group buttons, invite display and subject text are left as
 * they are.
 */
package com.android.mail.browse;

import android.content.Context;
import android.widget.TextView;

import com.android.mail.providers.Message;

public class HwCustMessageHeaderView {
    public HwCustMessageHeaderView(Context context) {
    }

    public void setGroupButtonVisibility(boolean visibility) {
    }

    public void setAddressForEmailGroup(Message message) {
    }

    public void setMessageDetailsExtend(Message mMessage, MessageHeaderView headerView) {
    }

    public void addCreateEmailGroupView(MessageHeaderView view) {
    }

    public void linkifySubject(TextView subject) {
    }
}
