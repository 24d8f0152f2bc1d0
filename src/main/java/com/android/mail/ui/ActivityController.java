package com.android.mail.ui;

import android.database.DataSetObserver;
import android.view.MenuItem;

import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.Conversation;
import com.huawei.mail.ui.ToTopOperations;

/** The controller of the main activity, as the views and fragments of the mail UI see it. */
public interface ActivityController extends FolderController, ToTopOperations.ToTopListener {
    ConversationSelectionSet getSelectedSet();

    ConversationCursor getConversationCursor(Conversation conversation);

    Conversation getCurrentConversation();

    void setCurrentConversation(Conversation conversation);

    void setCurrentConversationToLocatePosition(Conversation conversation);

    /** The pager no longer follows the list cursor: the shown conversation left the list. */
    void setDetachedMode();

    void executeSearch(String query, int searchType);

    boolean onMenuItemActionCollapse(MenuItem item);

    void registerConversationListObserver(DataSetObserver observer);

    void unregisterConversationListObserver(DataSetObserver observer);

    void registerChatListObserver(DataSetObserver observer);

    void unregisterChatListObserver(DataSetObserver observer);
}
