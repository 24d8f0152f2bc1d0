/*
 * Cursor that lists the members of one aggregation group. setAggregationParams must be called
 * before a query runs; the loader does this right after it builds the cursor. doQuery has three
 * cases. If the query URI is an aggregation-group search, it uses the normal conversation query.
 * If a subject is set and the current folder id is non-empty, it queries the group's members by
 * aggregation id and account id. Otherwise it wraps a null cursor. getAggregationSubject reads the
 * subject from the first row without moving the caller's position.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.Conversation;
import com.huawei.emailcommon.utility.AggregationHelper;
import com.huawei.mail.utils.SearchHelper;

/**
 * Aggregation group item cursor.
 */
public class AggregationGroupCursor extends ConversationCursor {
    private static final String TAG = "AggregationGroupCursor";
    /**
     * Only checked for null to allow the member query; the query itself uses mAggregationId and
     * mAccountId.
     */
    private String mAggregationSubject;
    private String mAggregationId;
    private String mAccountId;

    public AggregationGroupCursor(final Context context, final Uri defaultUri,
                                  final boolean isInitialConversationLimit, final String folderLists) {
        super(context, defaultUri, isInitialConversationLimit, folderLists);
    }

    /**
     * Queries the members of the aggregation group, or delegates to the super query
     * when searching inside the aggregation group list.
     *
     * @param changeInfo ChangeInfo
     * @return a wrapper around the newly-fetched cursor
     */
    @Override
    protected UnderlyingCursorWrapper doQuery(boolean changeInfo) {
        LogUtils.debug(TAG, "doQuery->onchange");
        Cursor newCursor = null;
        if (SearchHelper.isAggregationGroupSearchUri(qUri)) {
            LogUtils.debug(TAG, "doQuery->search in aggregation group list, invoke super do query");
            return super.doQuery(changeInfo);
        } else if (mAggregationSubject != null && !TextUtils.isEmpty(mCurrentFolderIdStr)) {
            newCursor = AggregationHelper.queryAggregationMember(mResolver, qProjection,
                    mCurrentFolderIdStr, new String[] {mAggregationId, mAccountId});
        }
        if (newCursor == null) {
            LogUtils.warn(TAG, "doQuery returning null cursor");
        }
        // A null result is still wrapped rather than returned as null, so callers always get a
        // wrapper.
        return new UnderlyingCursorWrapper(newCursor);
    }

    public void setAggregationParams(String aggregationSubject, String aggregationId, String accountId) {
        mAggregationSubject = aggregationSubject;
        mAggregationId = aggregationId;
        mAccountId = accountId;
    }

    public String getAggregationSubject() {
        // Empty cursor: returns "" instead of reading a row.
        if (getCount() == 0) {
            LogUtils.warn(TAG, "getAggregationSubject->empty cursor");
            return "";
        }
        // The position is saved and restored after reading the first row. For example, a caller at
        // row 4 is left at row 4.
        int oldPosition = getPosition();
        if (!moveToFirst()) {
            return "";
        }
        Conversation conversation = getConversation();
        moveToPosition(oldPosition);
        return conversation.subject;
    }

    @Override
    public boolean equals(final Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
