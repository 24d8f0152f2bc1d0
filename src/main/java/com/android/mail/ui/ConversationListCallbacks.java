package com.android.mail.ui;

import android.os.Parcelable;

import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.Conversation;

/** What the conversation list asks its controller for. */
public interface ConversationListCallbacks {
    ConversationCursor getConversationListCursor();

    Conversation getCurrentConversation(boolean isClicked);

    void onConversationSelected(Conversation conversation);

    /** The list's saved scroll state for a folder URI and search key, or null. */
    Parcelable getConversationListScrollPosition(String folderUri, String key);

    void setConversationListScrollPosition(String folderUri, Parcelable savedPosition, String key);
}
