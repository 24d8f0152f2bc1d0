/*
 * Loader for an aggregation group's conversations. It makes the conversation cursor an
 * AggregationGroupCursor and gives it the subject, aggregation id and account id read from the
 * extras bundle.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.os.Bundle;

import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;
import com.android.mail.ui.ConversationCursorLoader;

/**
 * Aggregation group item loader.
 */
public class AggregationGroupCursorLoader extends ConversationCursorLoader {
    public AggregationGroupCursorLoader(final Context context, final Account account,
                                        final Folder folder, Bundle extras) {
        super(context, account, folder.conversationListUri, folder.name);
        // extras must be non-null; a missing key yields null, and a null subject stops the member
        // query in AggregationGroupCursor.
        String aggregationSubject = extras.getString("aggregationSubject");
        String accountId = extras.getString("account_id");
        String aggregationId = extras.getString("aggregationId");

        // Params are only passed when the created cursor really is an AggregationGroupCursor.
        if (mConversationCursor instanceof AggregationGroupCursor) {
            ((AggregationGroupCursor) mConversationCursor).setAggregationParams(aggregationSubject,
                    aggregationId, accountId);
        }
    }

    @Override
    protected void createConversationCursor(Context context, String folderListUri) {
        mConversationCursor = (new AggregationGroupCursor(context, mUri, mInitialConversationLimit, folderListUri));
    }
}
