/*
 * Loader that makes a ConversationChatCursor and gives it the chat aggregation parameters, so its
 * queries on the folder's conversation list URI return one aggregation's members.
 */
package com.huawei.mail.conversation;

import android.content.Context;

import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;
import com.android.mail.ui.ConversationCursorLoader;

/**
 * @ModuleName ConversationChatCursorLoader.
 *
 */
public class ConversationChatCursorLoader extends ConversationCursorLoader {
    public ConversationChatCursorLoader(Context context, Account account, Folder folder,
            ChatAggregationParams aggregationParams) {
        super(context, account, folder.conversationListUri, folder.name);
        // The parameters reach the cursor only when the cursor held after the base constructor is
        // a chat cursor; the instanceof check is also false for null.
        if (mConversationCursor instanceof ConversationChatCursor) {
            ((ConversationChatCursor) mConversationCursor).setAggregationParams(aggregationParams);
        }
    }

    @Override
    protected void createConversationCursor(Context context, String type) {
        mConversationCursor = new ConversationChatCursor(context, mUri, mInitialConversationLimit,
                type);
    }
}
