package com.android.mail;

/** What a conversation list shows: account, folder and search query. */
public class ConversationListContext {
}
