package com.android.mail.browse;

import com.android.mail.providers.Account;

/** Gives a conversation view its account. */
public interface ConversationAccountController {
    Account getAccount();
}
