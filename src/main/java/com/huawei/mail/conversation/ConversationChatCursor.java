/*
 * Cursor that lists the members of one chat aggregation instead of a folder's conversation list.
 * Its loader stores the aggregation parameters with setAggregationParams. Each query the base
 * cursor runs then goes through doQuery, which defers to the base query for aggregation group
 * search URIs and otherwise asks ChatUtils for the chat members.
 */
package com.huawei.mail.conversation;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.mail.browse.ConversationCursor;
import com.huawei.emailcommon.utility.ChatUtils;
import com.huawei.mail.utils.SearchHelper;

/**
 * @ModuleName ConversationChatCursor.
 *
 */
public class ConversationChatCursor extends ConversationCursor {
    /**
     * Null until setAggregationParams is called; while it is null, doQuery wraps a null cursor for
     * any non-search URI.
     */
    private ChatAggregationParams mChatAggregationParams;

    public ConversationChatCursor(Context context, Uri uri, boolean useNotify,
            String name) {
        super(context, uri, useNotify, name);
    }

    @Override
    protected UnderlyingCursorWrapper doQuery(boolean local) {
        LogUtils.info("ConversationChatCursor", "doQuery->onchange");
        if (SearchHelper.isAggregationGroupSearchUri(qUri)) {
            LogUtils.info("ConversationChatCursor", "doQuery->search in aggregation group list, invoke super do query");
            return super.doQuery(local);
        }
        Cursor result = null;
        if (mChatAggregationParams != null && !TextUtils.isEmpty(mCurrentFolderIdStr)) {
            // Arguments go in the order aggregation id, then account id, and queryChatListMember
            // receives them with the inherited projection and current folder id.
            String[] args = { mChatAggregationParams.getAggregationId(),
                    mChatAggregationParams.getAccountId() };
            result = ChatUtils.queryChatListMember(mResolver, qProjection, mCurrentFolderIdStr,
                    args);
        }
        if (result == null) {
            LogUtils.warn("ConversationChatCursor", "doQuery returning null cursor");
        }
        return new UnderlyingCursorWrapper(result);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    public void setAggregationParams(ChatAggregationParams chatAggregationParams) {
        mChatAggregationParams = chatAggregationParams;
    }

}
