package com.android.mail.ui;

/** What the conversation view controller asks its fragment for. */
public interface SecureConversationViewControllerCallbacks {
}
