package com.android.mail.ui;

/** What the conversation list asks its controller for. */
public interface ConversationListCallbacks {
}
