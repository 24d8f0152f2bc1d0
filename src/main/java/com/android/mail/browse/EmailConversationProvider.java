/*
 * Binds the shared conversation provider to the fixed authority string under which it is reached.
 */
package com.android.mail.browse;

/**
 * Email's implementation of {@link ConversationCursor.ConversationProvider}.
 */
public class EmailConversationProvider extends ConversationCursor.ConversationProvider {

    @Override
    protected String getAuthority() {
        return "com.android.email2.conversation.provider";
    }
}
