package com.android.mail.browse;

import android.database.Cursor;

import com.android.mail.content.ObjectCursor;
import com.android.mail.providers.Conversation;

/** The messages of a conversation, each read as a ConversationMessage. */
public class MessageCursor extends ObjectCursor<ConversationMessage> {
    private final Conversation mConversation;

    public MessageCursor(Cursor cursor) {
        this(cursor, null);
    }

    public MessageCursor(Cursor cursor, Conversation conversation) {
        super(cursor, ConversationMessage.FACTORY);
        mConversation = conversation;
    }

    public ConversationMessage getMessage() {
        ConversationMessage message = getModel();
        if (message != null && mConversation != null) {
            message.setConversation(mConversation);
        }
        return message;
    }

    /** Whether the provider's rows are here (not a cursor that failed to load). */
    public boolean isLoaded() {
        return getWrappedCursor() != null && !isClosed();
    }
}
