package com.android.mail.ui;

/** Changes conversations (read, starred, folders). */
public interface ConversationUpdater {
}
