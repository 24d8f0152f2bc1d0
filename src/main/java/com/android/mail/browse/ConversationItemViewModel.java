package com.android.mail.browse;

/** Display state of conversation list items. */
public class ConversationItemViewModel {
}
