/*
 * Makes a ConversationCursor whose operations on aggregation groups and chat-mode conversations
 * act on the member rows instead of the single conversation. Each operation first builds its
 * normal ContentProviderOperation through the superclass. For those conversations it then replaces
 * that result with an update or delete aimed at an aggregation or chat operation URI built from
 * the cursor's sequence, passing the member list as the selection argument. A
 * delete-from-conversation flag kept on the cursor suppresses the rewrite for one execute call and
 * is cleared there.
 */
package com.huawei.mail.ui;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.android.baseutils.LogUtils;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.Conversation;
import com.huawei.emailcommon.utility.AggregationHelper;
import com.huawei.emailcommon.utility.ChatUtils;

/**
 * Conversation cursor whose operations on aggregated or chat conversations are applied to their members
 */
public class CompositeConversationCursor extends ConversationCursor {
    public CompositeConversationCursor(Context context, Uri uri, boolean allowProviderSync,
            String label) {
        super(context, uri, allowProviderSync, label);
    }

    /**
     * Every operation created through this hook is composite, whatever the conversation; the
     * rewrite inside execute still only happens for aggregation groups and chat mode.
     */
    @Override
    protected ConversationOperation createConversationOperation(int type, Conversation c) {
        return new CompositeConversationOperation(type, c);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    /**
     * Aggregation groups and chat-mode conversations get a composite operation here. Any other
     * conversation gets the plain operation.
     */
    @Override
    public ConversationOperation getOperationForConversation(Conversation c, int type, ContentValues values) {
        if (c.isAggregationGroup() || c.isConversationListInChatMode()) {
            return new CompositeConversationOperation(type, c, values);
        } else {
            return new ConversationOperation(type, c, values);
        }
    }

    /**
     * Inner class so it can read and clear the enclosing cursor's delete flag and use the cursor's
     * sequence when building the URI.
     */
    public class CompositeConversationOperation extends ConversationOperation {
        /**
         * Cleared by setNotApplyToAggregationMembers. It only matters for aggregation groups,
         * because chat-mode conversations are rewritten whatever its value.
         */
        private boolean mIsApplyAggregationMembers = true;

        public CompositeConversationOperation(int type, Conversation c) {
            super(type, c);
        }

        public CompositeConversationOperation(int type, Conversation c, ContentValues values) {
            super(type, c, values);
        }

        @Override
        protected ContentProviderOperation execute(Uri uri) {
            // The superclass result is built first and is returned whenever no replacement below
            // applies, for example for type 8 or for a mostly dead operation of type 2 or 0.
            ContentProviderOperation cpo = super.execute(uri);
            // The flag is reset before returning, so the next operation on this cursor is
            // rewritten again.
            if (CompositeConversationCursor.this.isDeleteFromConversation()) {
                CompositeConversationCursor.this.setDeleteFromConversation(false);
                LogUtils.debug("CompositeConversationCursor",
                        "execute DeleteFromConversation");
                return cpo;
            }

            // need apply operation to aggregated members.
            if ((mConversation.isConversationListInChatMode() || (mConversation.isAggregationGroup()
                    && mIsApplyAggregationMembers))) {
                LogUtils.debug("CompositeConversationCursor",
                        "execute->UpdateaggregationMembers:" + mConversation.aggregationMembers);
                // Types 2 and 0 keep the superclass result when the operation is mostly dead. Type
                // 128 becomes a delete of the members regardless. Type 8 is only logged.
                switch (mType) {
                    case 2:
                        if (!mMostlyDead) {
                            cpo = getUpdateOperation(mConversation, mValues);
                        }
                        break;
                    case 0:
                        if (!mMostlyDead) {
                            cpo = getDeleteOperation(mConversation);
                        }
                        break;
                    case 128:
                        cpo = getDeleteOperation(mConversation);
                        break;
                    case 8:
                        LogUtils.error("CompositeConversationCursor",
                                "execute->aggregate conversation should not be draft type!");
                        break;
                    default:
                        break;
                }
                LogUtils.debug("CompositeConversationCursor",
                        "execute->op:" + cpo + ",mType:" + mType);
            }
            return cpo;
        }

        public void setNotApplyToAggregationMembers() {
            this.mIsApplyAggregationMembers = false;
        }

        private ContentProviderOperation getDeleteOperation(Conversation conversation) {
            // The member string is the only selection argument and the selection itself is null,
            // so matching is left to whatever handles the operation URI.
            String[] whereClause = { conversation.aggregationMembers };
            return getDeleteOperation(getUri(conversation), null, whereClause);
        }

        private ContentProviderOperation getDeleteOperation(Uri u, String where,
                String[] selectionArgs) {
            return ContentProviderOperation.newDelete(u).withSelection(where, selectionArgs)
                    .build();
        }

        private ContentProviderOperation getUpdateOperation(Conversation conversation,
                ContentValues values) {
            String[] whereClause = { conversation.aggregationMembers };
            // In chat mode, an update that carries folders_updated selects by
            // mAggregationMembersOwnBox instead of aggregationMembers.
            if (values.containsKey("folders_updated")
                    && mConversation.isConversationListInChatMode()) {
                String[] tempWhereClause = { conversation.mAggregationMembersOwnBox };
                whereClause = tempWhereClause;
            }
            return getUpdateOperation(getUri(conversation), null, whereClause, values);
        }

        private ContentProviderOperation getUpdateOperation(Uri u, String where,
                String[] selectionArgs, ContentValues values) {
            return ContentProviderOperation.newUpdate(u).withSelection(where, selectionArgs)
                    .withValues(values).build();
        }

        private Uri getUri(Conversation conversation) {
            // Chat mode takes precedence when a conversation is both chat-mode and an aggregation
            // group; either URI carries the cursor's current sequence.
            if (conversation.isConversationListInChatMode()) {
                return ChatUtils.constructChatOpUri(CompositeConversationCursor.this.getSequence());
            }
            return AggregationHelper.constructAggregationOpUri(CompositeConversationCursor.this.getSequence());
        }
    }
}
