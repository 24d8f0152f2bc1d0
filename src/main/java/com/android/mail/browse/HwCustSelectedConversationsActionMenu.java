/*
 * Default confirmation hooks for the selected-conversations menu: no custom dialog is requested,
 * and the caller's message is returned unchanged.
 */
package com.android.mail.browse;

import android.content.Context;

public class HwCustSelectedConversationsActionMenu {
    public boolean isCustShowDialog(int id, boolean confirmation) {
        return false;
    }

    public CharSequence getConfirmationMessage(CharSequence message, Context context, int id, int conversationCount) {
        return message;
    }
}
