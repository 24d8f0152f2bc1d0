/*
 * Assigns each mail message a conversation ("chat") id and builds the content URIs used to query
 * and observe chat lists. generateChatId tries several sources in order and stops at the first
 * that gives a value: a contact-pair session id for one-to-one mail, a draft's existing id, a chat
 * id reached through Message-ID and References matches in the provider or in a batch cache, a
 * match on the normalized subject, and finally the message's own Message-ID. Contact-pair ids all
 * begin with "SessionId<", and every thread lookup leaves them out. In batch mode, messages with
 * thread-style ids are kept in the static sCacheMessages list so that later messages in the same
 * batch can join them before any row is stored; clearCacheMessages resets that list between
 * batches.
 */
package com.huawei.emailcommon.utility;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class ChatUtils {

    /**
     * Base URI for chat-list rows; queryChatListMember and constructChatOpUri append an id to it,
     * while the notifier variant below is used for change observation.
     */
    private static final Uri CHAT_LIST_URI = Uri.parse(EmailContent.CONTENT_URI + "/uichatlist");

    private static final Uri CHAT_LIST_NOTIFIER_URI = Uri.parse(
            EmailContent.CONTENT_NOTIFIER_URI + "/uichatlist");

    /**
     * Shared static list with no locking, filled only by the batch-mode generateChatId and emptied
     * only by clearCacheMessages.
     */
    private static ArrayList<Message> sCacheMessages = new ArrayList<Message>();

    private ChatUtils() {
    }

    public static Cursor queryChatListMember(ContentResolver resolver, String[] projections,
            String chatId, String[] selectionArgs) {
        // Bad arguments and a failed query both give null, so callers must handle null and close
        // any cursor they get back.
        if (null == resolver || null == projections || TextUtils.isEmpty(chatId)
                || null == selectionArgs) {
            return null;
        }
        // 0 is passed as the fallback id for a chatId that cannot be parsed as a number.
        long chatIdLong = HwUtils.parseLong(chatId, 0);
        Uri uri = ContentUris.withAppendedId(CHAT_LIST_URI, chatIdLong);
        Cursor cursor = null;
        // Query failures are logged by exception class name only and swallowed, so the caller
        // never sees the exception.
        try {
            cursor = resolver.query(uri, projections, null, selectionArgs, null);
        } catch (SecurityException e) {
            LogUtils.error("ChatUtils", "queryChatListMember()-->SecurityException: ",
                    e.getClass().getName());
        } catch (Exception e) {
            LogUtils.error("ChatUtils", "queryChatListMember()-->Exception: ",
                    e.getClass().getName());
        }
        return cursor;
    }

    public static boolean isSingleContactSession(String chatId) {
        // Contact-pair session ids are recognized only by this prefix.
        return !TextUtils.isEmpty(chatId) && chatId.startsWith("SessionId<");
    }

    public static String getAddressByChatId(String chatId) {
        if (!TextUtils.isEmpty(chatId)
                && ChatUtils.isSingleContactSession(chatId)) {
            // Example: "SessionId<111  222  5>" gives fromIndex 10, endIndex drops the trailing
            // '>', and splitting "111  222  5" on two spaces returns "111".
            final int fromIndex = chatId.indexOf("SessionId<")
                    + "SessionId<".length();
            final int endIndex = chatId.length() - 1;
            String[] chatIds = chatId.substring(fromIndex, endIndex)
                    .split("  ");
            return null != chatIds && chatIds.length > 0 ? chatIds[0] : "";
        }
        return "";
    }

    public static void clearCacheMessages() {
        ChatUtils.sCacheMessages.clear();
    }

    /**
     * Generate chat ID for message.
     *
     * @param context Instance of Context.
     * @param mailboxType Type of message box.
     * @param message Instance of Message.
     * @param batchMode Flag of batch mode.
     */
    public static void generateChatId(Context context, int mailboxType, Message message,
            boolean batchMode) {
        if (batchMode) {
            // The lookup runs against the cache before the current message is added, so a message
            // can never match itself.
            generateChatId(context, mailboxType, message, sCacheMessages);
            // Only thread-style ids are cached, because both cache lookups skip contact-pair
            // session ids anyway.
            if (null != message && !TextUtils.isEmpty(message.chatId)
                    && !isSingleContactSession(message.chatId)) {
                sCacheMessages.add(message);
            }
        } else {
            generateChatId(context, mailboxType, message, null);
        }
    }

    /**
     * Unless context or message is null or a draft already carries a thread id, this always leaves
     * a non-empty chatId on the message, because the last step falls back to the Message-ID.
     */
    public static void generateChatId(Context context, int mailboxType, Message message,
            @Nullable ArrayList<Message> cacheMessages) {
        if (null == context || null == message) {
            LogUtils.warn("ChatUtils", "context or message is null");
            return;
        }

        String chatId = getChatIdByMessageContacts(context, mailboxType, message);
        if (!TextUtils.isEmpty(chatId)) {
            LogUtils.info("ChatUtils", "generateChatId->contactId");
            message.chatId = chatId;
            return;
        }

        // A draft keeps an existing thread id, but a draft whose id is a contact-pair session goes
        // on through the later steps.
        if (isDraft(mailboxType) && !TextUtils.isEmpty(message.chatId)
                && !isSingleContactSession(message.chatId)) {
            LogUtils.info("ChatUtils", "generateChatId->draft has chatId");
            return;
        }

        chatId = getChatIdByReferenceId(context, message, cacheMessages);
        // A contact-pair result is rejected here, so only a thread-style id found through
        // references is accepted.
        if (!TextUtils.isEmpty(chatId) && !isSingleContactSession(chatId)) {
            LogUtils.info("ChatUtils", "generateChatId->references");
            message.chatId = chatId;
            return;
        }

        chatId = getChatIdBySubject(context, message, cacheMessages);
        if (!TextUtils.isEmpty(chatId)) {
            LogUtils.info("ChatUtils", "generateChatId->BySubject");
            message.chatId = chatId;
            return;
        }
        LogUtils.info("ChatUtils", "generateChatId->MessageId");
        // A Message-ID is generated when the message has none, so the fallback chatId is never
        // empty.
        if (TextUtils.isEmpty(message.mMessageId)) {
            message.mMessageId = Utility.generateMessageId();
        }
        message.chatId = message.mMessageId;
    }

    /**
     * Returns "" when there is no sender, when addRecipients refuses, or when more than one
     * distinct non-sender recipient remains. Otherwise the id joins the hash codes of the two
     * lower-cased addresses in sorted order with the account key, so mail from A to B and from B
     * to A in the same account gets the same id.
     */
    public static String getChatIdByMessageContacts(Context context, int mailboxType,
            Message message) {
        Address senderAddress = Address.firstAddress(message.mFrom);
        if (senderAddress == null) {
            return "";
        }
        List<Address> recipients = new ArrayList<Address>();
        if (!addRecipients(recipients, mailboxType, message, senderAddress)) {
            return "";
        }
        final int recipientsSize = recipients.size();
        //if two contact in replay all
        if (recipientsSize > 1) {
            return "";
        }

        String lastContactAddress = "";
        if (recipientsSize == 1) {
            lastContactAddress = recipients.get(0).getAddress();
        } else {
            // With no recipients left, a received message with empty To, Cc and Bcc pairs the
            // sender with the account's own address; in any other case, such as every recipient
            // being the sender, the sender is paired with itself.
            if (!isDraft(mailboxType) && TextUtils.isEmpty(message.mTo)
                    && TextUtils.isEmpty(message.mCc) && TextUtils.isEmpty(message.mBcc)) {
                //if it is from myself
                Account account = Account.restoreAccountWithId(context, message.mAccountKey);
                if (account != null) {
                    lastContactAddress = account.getEmailAddress();
                }
            }
            if (TextUtils.isEmpty(lastContactAddress)) {
                lastContactAddress = senderAddress.getAddress();
            }
        }

        // Locale.ENGLISH keeps the lower-casing, and so the hash codes, the same whatever the
        // device locale.
        lastContactAddress = lastContactAddress.toLowerCase(Locale.ENGLISH);
        String senderAddressString = senderAddress.getAddress().toLowerCase(
                Locale.ENGLISH);
        StringBuilder sb = new StringBuilder("SessionId<");
        // Example: sender "b@x" and contact "a@x" compare above zero, so the result is
        // "SessionId<" + hash("a@x") + "  " + hash("b@x") + "  7>" for account 7.
        if (senderAddressString.compareTo(lastContactAddress) > 0) {
            sb.append(lastContactAddress.hashCode()).
            append("  ").
            append(senderAddressString.hashCode());
        } else {
            sb.append(senderAddressString.hashCode()).
            append("  ").
            append(lastContactAddress.hashCode());
        }
        sb.append("  ").
        append(message.mAccountKey).append('>');

        return sb.toString();
    }

    /**
     * make a list of contact
     *
     * @param list List of address.
     * @param mailboxType Type of message box.
     * @param message Instance of message.
     * @param senderAddress Instance of address.
     */
    private static boolean addRecipients(List<Address> list, int mailboxType,
            Message message, Address senderAddress) {
        // Drafts use their parsed address lists, while other messages parse the To, Cc and Bcc
        // header strings; the || stops at the first field that is refused.
        if (isDraft(mailboxType)) {
            if (!addAddressesToList(list, message.mToAddress, senderAddress)
                     || !addAddressesToList(list, message.mCcAddress, senderAddress)
                     || !addAddressesToList(list, message.mBccAddress, senderAddress)) {
                return false;
            }
        } else {
            if (!addAddressesToList(list, Address.fromHeader(message.mTo), senderAddress)
                     || !addAddressesToList(list, Address.fromHeader(message.mCc), senderAddress)
                     || !addAddressesToList(list, Address.fromHeader(message.mBcc), senderAddress)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Add the addresses in inputList which are not in list to list.
     *
     * @param list List of address.
     * @param inputList ArrayList of address.
     * @param senderAddress Instance of address.
     */
    private static boolean addAddressesToList(List<Address> list,
            ArrayList<Address> inputList, Address senderAddress) {
        // A missing field counts as empty and never causes a refusal.
        if (inputList == null) {
            return true;
        }
        Address[] addresses = inputList.toArray(new Address[0]);
        return addAddressesToList(list, addresses, senderAddress);
    }

    /**
     * Add the addresses in array to list if these addresses are not in list already
     * and not the sender address.
     *
     * @param list List of address.
     * @param array Array of address.
     * @param senderAddress Instance of address.
     */
    private static boolean addAddressesToList(List<Address> list, Address[] array,
            Address senderAddress) {
        //if three contact in replay all
        if (list.size() > 1 || array.length > 2) {
            // The size check runs before any addresses are added, so one field can still push the
            // list past one entry; the caller's recipientsSize test then rejects that case.
            return false;
        }
        for (Address address : array) {
            // Duplicates and the sender are skipped through Address.equals, so replying to oneself
            // adds nothing.
            if (!list.contains(address) && !senderAddress.equals(address)) {
                list.add(address);
            }
        }
        return true;
    }

    private static String getChatIdByReferenceId(Context context, Message message,
            @Nullable ArrayList<Message> cacheMessages) {
        // The ids come from mReferences through AggregationHelper; the provider is searched first
        // and the batch cache only when that finds nothing.
        String[] messageIds =
                AggregationHelper.getMembersFromReferences(message.mReferences);

        String chatId = getChatIdByMessageIds(context, message.mMessageId, messageIds,
                message.mAccountKey);
        if (TextUtils.isEmpty(chatId)) {
            chatId = getChatIdByMessageIdsFromCache(message, messageIds, cacheMessages);
        }
        return chatId;
    }

    private static String getChatIdByMessageIdsFromCache(Message message, String[] messageIds,
            ArrayList<Message> cacheMessages) {
        if (null == cacheMessages) {
            return "";
        }
        final int cacheMessagesSize = cacheMessages.size();

        final String references = message.mReferences;
        final String messageId = message.mMessageId;
        String referenceId = "";
        // Only the first extracted id is used as referenceId in the cache comparison below.
        if (null != messageIds && messageIds.length > 0) {
            referenceId = messageIds[0];
        }
        for (int i = 0; i < cacheMessagesSize; i++) {
            Message cacheMessage = cacheMessages.get(i);
            if (TextUtils.isEmpty(cacheMessage.chatId)
                    || isSingleContactSession(cacheMessage.chatId)) {
                continue;
            }
            // Matching is plain substring containment and works both ways: this message's
            // references may contain a cached Message-ID, or a cached message's references may
            // contain this message's Message-ID or first reference id.
            if (!TextUtils.isEmpty(references) && !TextUtils.isEmpty(cacheMessage.mMessageId)
                    && references.contains(cacheMessage.mMessageId)) {
                return cacheMessage.chatId;
            }
            final String cacheReferences = cacheMessage.mReferences;
            if (!TextUtils.isEmpty(cacheReferences)
                    && ((!TextUtils.isEmpty(messageId) && cacheReferences.contains(messageId))
                            || (!TextUtils.isEmpty(referenceId)
                                    && cacheReferences.contains(referenceId)))) {
                return cacheMessage.chatId;
            }
        }
        return "";
    }

    /**
     * Example: messageId "m1", ids ["r1","r2"] and account 7 give "accountKey=? AND chatId IS NOT
     * NULL AND chatId NOT LIKE 'SessionId<%' AND (referencesIds LIKE ? OR referencesIds LIKE ? OR
     * messageId in (?, ?))" with args ["7","%m1%","%r1%","r1","r2"].
     */
    private static String getChatIdByMessageIds(Context context, String messageId, String[] ids,
            long accountKey) {
        if (context == null) {
            return "";
        }
        // Try to find the chat ID of a message with a Message ID in the list of Reference IDs
        final List<String> args = new ArrayList<String>();
        args.add(Long.toString(accountKey));
        final StringBuilder whereClause = new StringBuilder("accountKey")
                .append("=? AND ").append("chatId")
                .append(" IS NOT NULL AND ")
                .append("chatId")
                .append(" NOT LIKE '")
                .append("SessionId<")
                .append("%' AND (");
        if (TextUtils.isEmpty(messageId)) {
            // A literal 0 is always false in SQL, so an empty messageId leaves only the OR terms
            // from appendMessageIds to decide the match.
            whereClause.append("0");
        } else {
            whereClause.append("referencesIds").append(" LIKE ?");
            args.add("%" + messageId + "%");
        }

        appendMessageIds(whereClause, ids, args);

        whereClause.append(')');
        return getChatIdFromProvider(context, whereClause.toString(),
                args.toArray(new String[0]));
    }

    /**
     * Append message id conditions to where clause.
     *
     * @param builder The {@link StringBuilder} to append where condition.
     * @param messageIds The message ids to query.
     * @param args The selection arguments matching the appended placeholders.
     */
    private static void appendMessageIds(final StringBuilder builder,
            final String[] messageIds, final List<String> args) {
        // With no ids, nothing is appended and the parenthesised condition holds only the
        // messageId test.
        if(null == messageIds || messageIds.length == 0) {
            return;
        }
        int validIdCount = 0;

        for (String messageId : messageIds) {
            if (TextUtils.isEmpty(messageId)) {
                continue;
            }
            // Only the first non-empty id gets a LIKE test; every valid id goes into the IN list,
            // and args must be added in the same order as their placeholders.
            if (validIdCount == 0) { // first id
                builder.append(" OR ").append("referencesIds")
                        .append(" LIKE ? OR ")
                        .append("messageId").append(" in (?");
                args.add("%" + messageId + "%");
            } else { // not first id
                builder.append(", ?");
            }
            args.add(messageId);
            validIdCount++;
        }
        if(validIdCount!=0) {
            builder.append(")");
        }
    }
    private static String getChatIdFromProvider(Context context, String selection,
            String[] args) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Message.MESSAGE_CONTENT_URI,
                    new String[]{
                            "chatId"
                                    },
                    selection, args, null);
            // Only the first row's chatId is used, and no sort order is given. Unlike
            // queryChatListMember, query exceptions propagate here, while finally still closes the
            // cursor.
            return cursor != null && cursor.moveToNext() ? cursor.getString(0)
                    : "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String getChatIdBySubject(Context context, Message message,
            @Nullable ArrayList<Message> cacheMessages) {
        // A subject that normalizes to empty never matches anything, so such messages do not join
        // a thread by subject.
        String subject = AggregationHelper.getAggregationSubject(message.mSubject);
        if (TextUtils.isEmpty(subject)) {
            return "";
        }
        String chatId = getChatIdBySubjectFromProvider(context, message.mAccountKey, subject);
        if (TextUtils.isEmpty(chatId)) {
            chatId = getChatIdBySubjectFromCache(subject, cacheMessages);
        }
        return chatId;
    }

    private static String getChatIdBySubjectFromProvider(Context context, long accountKey,
            String subject) {
        // Requires exact equality between the stored subtitleSubject and the normalized subject,
        // within the same account and excluding contact-pair ids.
        String chatFromSubjectClause = new StringBuilder("accountKey").append(" = ?")
                .append(" AND ")
                .append("chatId").append(" IS NOT NULL AND ")
                .append("chatId").append(" NOT LIKE '")
                .append("SessionId<")
                .append("%' AND ")
                .append("subtitleSubject")
                .append(" =?")
                .toString();

        final String[] whereArgs = new String[] {
                Long.toString(accountKey), subject
        };

        return getChatIdFromProvider(context, chatFromSubjectClause, whereArgs);
    }

    private static String getChatIdBySubjectFromCache(String subject,
            ArrayList<Message> cacheMessages) {
        if (null == cacheMessages) {
            return "";
        }
        final int cacheMessagesSize = cacheMessages.size();
        for (int i = 0; i < cacheMessagesSize; i++) {
            Message cacheMessage = cacheMessages.get(i);
            String aggregationSubject =
                    AggregationHelper.getAggregationSubject(cacheMessage.mSubject);
            // Cached subjects are normalized the same way before comparison, so the provider and
            // the cache match on equal terms.
            if (TextUtils.equals(subject, aggregationSubject)
                    && !TextUtils.isEmpty(cacheMessage.chatId)
                    && !isSingleContactSession(cacheMessage.chatId)) {
                return cacheMessage.chatId;
            }
        }
        return "";
    }

    /**
     * Construct the chat list Uri for batch operation with the given sequence ID.
     *
     * @param sequenceId Sequence ID specify the operation of a group.
     * @return The Uri for batch operation.
     */
    public static Uri constructChatOpUri(int sequenceId) {
        // Uses row id 0 and carries the group sequence id as the "seq" query parameter.
        return ContentUris.withAppendedId(CHAT_LIST_URI, 0)
                .buildUpon()
                .appendQueryParameter("seq",
                        Integer.toString(sequenceId)).build();
    }

    public static Uri getChatListNotifierUri(long accountId, String chatId) {
        // A negative account id falls back to the base notifier URI without any account or chat
        // segment.
        if (accountId < 0) {
            LogUtils.warn("ChatUtils", "invalid accountKey");
            return CHAT_LIST_NOTIFIER_URI;
        }
        Uri uri = ContentUris.withAppendedId(CHAT_LIST_NOTIFIER_URI, accountId);
        if (TextUtils.isEmpty(chatId)) {
            LogUtils.warn("ChatUtils", "chatId is empty");
        } else {
            uri = getUriByChatId(uri, chatId);
        }
        return uri;
    }

    private static Uri getUriByChatId(Uri uri, String chatId) {
        // The int hash is widened to long before being negated, so even Integer.MIN_VALUE becomes
        // positive; for example, a hash of -42 gives the segment 42.
        long contactId = chatId.hashCode();
        return ContentUris.withAppendedId(uri, contactId < 0L ? -contactId : contactId);
    }

    public static List<Address> getAddressList(String address) {
        List<Address> addressList = new ArrayList<Address>();
        if (!TextUtils.isEmpty(address)) {
            Address[] addresses = Address.parse(address);
            // Passing through a HashSet removes duplicate addresses but does not keep their parsed
            // order.
            addressList.addAll(new HashSet<Address>(Arrays.asList(addresses)));
        }
        return addressList;
    }

    /**
     * Checks draft mailbox.
     *
     * @param mailboxType The type of mailbox.
     * @return true is Draft box, false is not.
     */
    private static boolean isDraft(int mailboxType) {
        // Mailbox type 3 is the only value treated as a draft, which decides both how recipients
        // are read and whether an existing chatId is kept.
        return mailboxType == 3;
    }

    /**
     * Checks whether the given type is treated as a self chat.
     *
     * @param type The type of mailbox.
     * @return true if it is a self chat type, false if not.
     */
    public static boolean isSelfChat(long type) {
        return type == 4L || type == 5L;
    }

    /**
     * check if supports chat mode or not.
     *
     * @param type mailbox type.
     * @return true if supports, or false if not.
     */
    public static boolean supportChatMode(long type) {
        return type == 0L;
    }

    /**
     * check if supports query all mails from server by contact feature
     *
     * @return true if supports, or false if not supported
     */
    public static boolean supportQueryAllMailsByContact() {
        // Always returns false, so any caller takes its path for the unsupported case.
        return false;
    }
}
