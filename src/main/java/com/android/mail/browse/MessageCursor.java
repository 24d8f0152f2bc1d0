package com.android.mail.browse;

import android.database.Cursor;

import com.android.mail.content.ObjectCursor;

/** The messages of a conversation, each read as a ConversationMessage. */
public class MessageCursor extends ObjectCursor<ConversationMessage> {
}
