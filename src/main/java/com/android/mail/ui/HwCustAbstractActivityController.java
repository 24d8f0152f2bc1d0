/*
 * Base hook for customized menu handling; here handleCustomizedMenuItems does nothing, so any
 * behavior must come from an overriding subclass.
 */
package com.android.mail.ui;

import android.content.Context;

import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;

public class HwCustAbstractActivityController {
    public void handleCustomizedMenuItems(Context context, Conversation currentConversation, Account account, int id) {
    }
}
