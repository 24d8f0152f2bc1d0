package com.android.mail.browse;

/** Gives a conversation view its account. */
public interface ConversationAccountController {
}
