package com.huawei.emailcommon;

import android.content.Context;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent.Message;
import com.huawei.emailcommon.utility.AggregationHelper;
import com.huawei.emailcommon.utility.ChatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Assigns each message a thread key (mAggregationId). Lookups are tried in order: references in
 * the database, references among cached messages, subject in the database, subject among cached
 * messages, then the message's own id. The first non-empty result wins.
 */
public class AggregationStrategy {
    private static final String TAG = "AggregationStrategy";
    /**
     * Cache for aggregationId
     */
    private static Map<String, String> sAggregationIdCache = new HashMap<String, String>();

    /**
     * clear aggregationId in cache.
     */
    public static void clearAggregationIdCache() {
        // Once cleared, the next message carrying a given subject becomes the holder of that
        // subject's id in getAggregationIdByCacheMap.
        if (sAggregationIdCache != null && sAggregationIdCache.size() > 0) {
            sAggregationIdCache.clear();
        }
    }

    /**
     * Get aggregationId by message subject
     *
     * @param context context
     * @param subject message subject
     * @param accountId accountId
     * @return aggregationId
     */
    private static String getAggregationIdBySubject(Context context, String subject,
            String accountId) {
        String aggregationSubject = AggregationHelper.getAggregationSubject(subject);
        if (TextUtils.isEmpty(aggregationSubject) || TextUtils.isEmpty(accountId)) {
            LogUtils.warn(TAG, "getAggregationIdBySubject->subject or accountKey is empty");
            return null;
        }
        String aggregationId = null;
        String[] params = new String[] { aggregationSubject };
        String selection = "accountKey = " + accountId + " AND subtitleSubject =?";
        aggregationId = Message.queryAggregationId(context, selection, params);
        return aggregationId;
    }

    /**
     * Get aggregationId by messageId
     *
     * @param context context
     * @param references message references
     * @param messageId messageId
     * @param accountKey account key
     * @return aggregationId
     */
    private static String getAggregationIdByMsgId(Context context, String references,
            String messageId, String accountKey) {
        if (TextUtils.isEmpty(accountKey)) {
            LogUtils.error(TAG, "getAggregationIdByMsgId->accountKey is null");
            return null;
        }

        String root = null;
        if (TextUtils.isEmpty(references)) {
            if (!TextUtils.isEmpty(messageId)) {
                root = messageId;
            }
        } else {
            // When references are present, the root comes only from them and messageId is not
            // used.
            root = AggregationHelper.getRootFromReferences(references);
        }
        if (TextUtils.isEmpty(root)) {
            LogUtils.warn(TAG, "getAggregationIdByMsgId->root is null");
            return null;
        }
        // Match the root message itself or any message whose references start with the root
        String selection = "accountKey=? AND (messageId = ? OR referencesIds LIKE ?)";
        // The trailing "%" makes this a prefix match. For example, root "<a@x>" matches
        // referencesIds "<a@x> <b@x>" as well as a message whose own messageId is "<a@x>".
        return Message.queryAggregationId(context, selection,
                new String[] { accountKey, root, root + "%" });
    }

    /**
     * Update the aggregationId for the messages which need aggregate
     *
     * @param context context
     * @param cachedMsgs cache messages
     * @param size sync state passed on for chat id generation
     */
    public static void updateAggregationId(Context context, ArrayList<Message> cachedMsgs,
            int size) {
        if (context == null || cachedMsgs == null || cachedMsgs.size() == 0) {
            LogUtils.warn(TAG, "updateAggregationId->context or cachedMsgs or cache size is empty");
            return;
        }
        int cacheSize = cachedMsgs.size();
        // Each message's id is set before the next one is processed. Later messages in the batch
        // can therefore match earlier ones, because the cache lookups skip entries whose id is
        // still empty.
        for (int idx = 0; idx < cacheSize; idx++) {
            Message msg = cachedMsgs.get(idx);
            updateAggregationId(context, msg, cachedMsgs, msg.mAccountKey);
            // Runs after the aggregationId is set, and receives the caller's size unchanged.
            ChatUtils.generateChatId(context, size, msg, cachedMsgs);
        }
    }

    /**
     * Update aggregationId for one message.
     *
     * @param context context
     * @param msg the message to be update
     * @param cachedMsgs cache messages
     * @param accountId account key
     */
    private static void updateAggregationId(Context context, Message msg,
            ArrayList<Message> cachedMsgs, long accountId) {
        if (msg == null) {
            LogUtils.warn(TAG, "updateAggregationId->msg is null");
            return;
        }

        // Without a Message-ID nothing can reference this message, so it gets a fresh random id
        // and forms its own thread.
        if (TextUtils.isEmpty(msg.mMessageId)) {
            LogUtils.warn(TAG, "getAggregationId->msg.mMessageId is null "
                    + "and generate random AggregationId");
            msg.mAggregationId = generateAggregationIdRandomly();
            return;
        }

        // get from references
        String aggregationId = getAggregationIdFromReferences(context, msg.mReferences,
                msg.mMessageId, accountId);
        if (!TextUtils.isEmpty(aggregationId)) {
            LogUtils.debug(TAG, "updateAggregationId->from reference");
            msg.mAggregationId = aggregationId;
            return;
        }

        // Get aggregationId from cache messages
        getAggregationIdFromcacheMessagesByReference(msg, cachedMsgs);
        if (!TextUtils.isEmpty(msg.mAggregationId)) {
            LogUtils.debug(TAG, "updateAggregationId->from cacheMessages Reference");
            return;
        }

        String subject = AggregationHelper.getAggregationSubject(msg.mSubject);
        // An empty normalized subject would match nothing in either subject lookup, so the own id
        // is used at once.
        if (TextUtils.isEmpty(subject)) {
            LogUtils.warn(TAG, "updateAggregationId->aggregation subject is empty");
            msg.mAggregationId = msg.mMessageId;
            return;
        }

        // get from subject
        String aggregationIdbySubject = getAggregationIdBySubject(context, subject,
                Long.toString(accountId));
        if (!TextUtils.isEmpty(aggregationIdbySubject)) {
            LogUtils.debug(TAG, "updateAggregationId->from subject");
            msg.mAggregationId = aggregationIdbySubject;
            return;
        }

        // Get aggregationId from cache messages
        getAggregationIdFromcacheMessagesBySubject(msg, cachedMsgs);
        if (!TextUtils.isEmpty(msg.mAggregationId)) {
            LogUtils.debug(TAG, "updateAggregationId->from cacheMessages subject");
            return;
        }
        // Falls back to the own id, so a later reply whose references root is this id joins the
        // thread.
        msg.mAggregationId = msg.mMessageId;
        LogUtils.debug(TAG, "updateAggregationId->use own message id:");
    }

    /**
     * Get aggregationId.
     *
     * @param context context
     * @param mimeMessage mime message info
     * @return aggregationId
     */
    public static String getAggregationId(Context context, MimeMessage mimeMessage, long accountId,
            boolean bNeedCache) throws MessagingException {
        // Unlike the Message overload, this skips the cached-message lookups. When bNeedCache is
        // set, messages sharing a subject share the first id seen. For example, ids <1> and <2>
        // with subject "Hi" both get <1> until clearAggregationIdCache runs.
        if (context == null || mimeMessage == null) {
            LogUtils.warn(TAG, "getAggregationId->context or mimeMessage is null");
            return null;
        }
        if (TextUtils.isEmpty(mimeMessage.getMessageId())) {
            LogUtils.warn(TAG, "getAggregationId->mimeMessage.messageId is null "
                    + "and generate random aggregationId");
            return generateAggregationIdRandomly();
        }

        // get aggregationId from references
        String aggregationId = getAggregationIdFromReferences(context, mimeMessage.getReferences(),
                mimeMessage.getMessageId(), accountId);
        if (!TextUtils.isEmpty(aggregationId)) {
            LogUtils.debug(TAG, "getAggregationId->from reference");
            return aggregationId;
        }

        // Get subject from mimeMessage
        String subject = AggregationHelper.getAggregationSubject(mimeMessage.getSubject());
        // get aggregationId from subject
        String subjectIdTmp = getAggregationIdBySubject(context, subject, Long.toString(accountId));
        if (!TextUtils.isEmpty(subjectIdTmp)) {
            LogUtils.debug(TAG, "getAggregationId->from Subject");
            return subjectIdTmp;
        }
        if (bNeedCache && !TextUtils.isEmpty(subject)) {
            aggregationId = getAggregationIdByCacheMap(subject, mimeMessage);
        } else {
            aggregationId = mimeMessage.getMessageId();
        }
        return aggregationId;
    }

    /**
     * get aggregation from cache map
     *
     * @param subject message subject
     * @param mimeMessage MimeMessage
     * @return aggregationId
     */
    private static String getAggregationIdByCacheMap(String subject, MimeMessage mimeMessage)
            throws MessagingException {
        // The first writer wins for each subject. Later messages with the same subject reuse that
        // id rather than their own.
        if (!sAggregationIdCache.containsKey(subject)) {
            sAggregationIdCache.put(subject, mimeMessage.getMessageId());
        }
        return sAggregationIdCache.get(subject);
    }

    /**
     * Get fromReference aggregation id
     *
     * @param context context
     * @param references references
     * @param messageId messageId
     * @param accountId accountId
     * @return aggregation id
     */
    private static String getAggregationIdFromReferences(Context context, String references,
            String messageId, long accountId) {
        if (context == null) {
            LogUtils.error(TAG, "getAggregationIdFromReferences->context is null");
            return null;
        }
        String aggrIdTmp = getAggregationIdByMsgId(context, references, messageId,
                Long.toString(accountId));
        // Empty results are turned into null.
        if (!TextUtils.isEmpty(aggrIdTmp)) {
            return aggrIdTmp;
        }
        return null;
    }

    /**
     * get references from message
     *
     * @param msg message
     */
    public static String generateReferencesFromMsg(Message msg) {
        // Builds a reply's references from the original message: its references, then its own id,
        // separated by a space. For example, "<a>" and id "<b>" give "<a> <b>". With no
        // references, the result is the id alone.
        if (msg == null) {
            return null;
        }

        if (!TextUtils.isEmpty(msg.mReferences)) {
            return msg.mReferences + " " + msg.mMessageId;
        } else {
            return msg.mMessageId;
        }
    }

    /**
     * If message id is empty, generate aggregationId randomly
     */
    public static String generateAggregationIdRandomly() {
        return MimeMessage.generateMessageId();
    }

    /**
     * set references and aggregation info
     *
     * @param msg now post message
     * @param oriMsg original message
     */
    public static void setAggregationInfo(Context context, Message msg, Message oriMsg) {
        // References must be set before updateAggregationId so the lookup follows the original's
        // chain. Passing null for cachedMsgs makes both cache lookups return without doing
        // anything.
        String references = generateReferencesFromMsg(oriMsg);
        if (msg != null && !TextUtils.isEmpty(references)) {
            msg.mReferences = references;
        }

        if (msg != null) {
            updateAggregationId(context, msg, null, msg.mAccountKey);
            ChatUtils.generateChatId(context, 3, msg, null);
        }
    }

    /**
     * Get aggregationId from cache messages according to reference
     */
    private static void getAggregationIdFromcacheMessagesByReference(Message msg,
            ArrayList<Message> cachedMsgs) {
        // With no cache there is nothing to match, and the field is left as it was.
        if (cachedMsgs == null || cachedMsgs.size() == 0) {
            return;
        }

        // already have aggregationId
        if (!TextUtils.isEmpty(msg.mAggregationId)) {
            return;
        }

        String root = AggregationHelper.getRootFromReferences(msg.mReferences);
        if (TextUtils.isEmpty(root)) {
            return;
        }

        int cacheSize = cachedMsgs.size();
        for (int idx = 0; idx < cacheSize; idx++) {
            Message msgTmp = cachedMsgs.get(idx);
            // Entries without an id are skipped, since copying an empty id would not end the
            // search.
            if (TextUtils.isEmpty(msgTmp.mAggregationId)) {
                continue;
            }

            // Exclude the current message
            if (TextUtils.equals(msg.mMessageId, msgTmp.mMessageId)) {
                continue;
            }

            // A cached message with no references counts as the thread root if its id equals root.
            // One with references belongs to the thread if they start with root, the same prefix
            // rule as the database query.
            if (TextUtils.isEmpty(msgTmp.mReferences) && TextUtils.equals(msgTmp.mMessageId, root)) {
                msg.mAggregationId = msgTmp.mAggregationId;
                return;
            }

            if (!TextUtils.isEmpty(msgTmp.mReferences) && msgTmp.mReferences.startsWith(root)) {
                msg.mAggregationId = msgTmp.mAggregationId;
                return;
            }
        }
    }

    /**
     * Get aggregationId from cache messages by subject.
     */
    private static void getAggregationIdFromcacheMessagesBySubject(Message msg,
            ArrayList<Message> cachedMsgs) {
        if (msg == null || cachedMsgs == null) {
            return;
        }

        // Get subject for aggregation
        String subject = AggregationHelper.getAggregationSubject(msg.mSubject);
        if (TextUtils.isEmpty(subject)) {
            return;
        }

        // already have aggregationId
        if (!TextUtils.isEmpty(msg.mAggregationId)) {
            return;
        }

        int cacheSize = cachedMsgs.size();
        for (int idx = 0; idx < cacheSize; idx++) {
            Message msgTmp = cachedMsgs.get(idx);
            if (TextUtils.isEmpty(msgTmp.mAggregationId)) {
                continue;
            }

            // Exclude the current message
            if (TextUtils.equals(msg.mMessageId, msgTmp.mMessageId)) {
                continue;
            }

            // Both subjects go through the same normalization, so the comparison is made on
            // normalized forms.
            String tmpSubject = AggregationHelper.getAggregationSubject(msgTmp.mSubject);
            if (TextUtils.equals(subject, tmpSubject)) {
                msg.mAggregationId = msgTmp.mAggregationId;
                return;
            }
        }
    }
}
