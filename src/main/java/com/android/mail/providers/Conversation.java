/*
 * Turns one conversation row into an object the UI can read, change and pass between components. A
 * cursor row is first copied into a Bundle of its integer and string columns. The private
 * constructor then reads every field from that Bundle, with defaults for absent keys. The Bundle
 * is kept, so writeToParcel copies it, writes the current public field values over it and appends
 * the values that never live in the row. createFromParcel rebuilds through the same constructor
 * and then restores those appended values in the same order. Identity for equals and hashCode is
 * the id alone.
 */
package com.android.mail.providers;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.mail.providers.UIProvider.ConversationColumns;
import com.android.mail.providers.UIProvider.FolderColumns;
import com.android.mail.providers.UIProvider.FolderType;

import java.util.ArrayList;
import java.util.List;

/** A conversation as the UI sees it: one row of EmailProvider's uiconversation URIs. */
public class Conversation implements Parcelable {
    /**
     * The mailboxType value that isContainsInboxConversation treats as the inbox.
     */
    private static final int MAILBOX_TYPE_INBOX = 0;

    /**
     * Rebuilds a conversation written by writeToParcel. The bundle comes first and goes through
     * the private constructor, then the extra values are read in exactly the order they were
     * written, so both lists must change together.
     */
    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        public Conversation createFromParcel(Parcel in) {
            Conversation conv =
                    new Conversation(in.readBundle(Conversation.class.getClassLoader()));
            // These reads overwrite values the constructor derived from the bundle, such as
            // displaySubject copied from subject and mChatText taken from the chat text column, so
            // edits made before parceling survive.
            conv.position = in.readInt();
            conv.mChatMode = in.readInt() != 0;
            conv.mChatText = in.readString();
            conv.attachmentsJson = in.readString();
            conv.displaySubject = in.readString();
            conv.mAggregationMembersOwnBox = in.readString();
            return conv;
        }

        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    /** The row as read, kept for parceling. */
    private final Bundle mValues;

    public long id;
    public Uri uri;
    public Uri messageListUri;
    public Uri attachmentListUri;
    public Uri accountUri;
    public String subject;
    public String displaySubject;
    public long dateMs;
    public String dateText;
    public boolean hasAttachments;
    public boolean allAttachmentIsInline;
    public boolean read;
    public boolean starred;
    public int convFlags;
    public long mailboxKey;
    public int mailboxType;
    public int security;
    public String meetingInfo;
    public String toAddress;
    public String ccAddress;
    public int sendingState;
    public String aggregationMembers;
    public String mAggregationMembersOwnBox;
    public int aggregationMemberCount;
    public int color;
    public boolean isVip;
    public ConversationInfo conversationInfo;
    public String attachmentsJson;
    /**
     * Stays -1 until a caller sets it, and travels in the parcel outside the bundle.
     */
    public int position = -1;
    private final String mSnippet;
    private final String mSenderAddress;
    private final String mSenderName;
    private final String mChatId;
    private final int mLoadedStatus;
    private final boolean mAggregationItem;
    private final String mRawFolder;
    private String mChatText;
    private boolean mChatMode;

    /**
     * Reads the cursor's current row, so the caller must position the cursor first. The values are
     * copied out, so the cursor may move or close afterwards.
     */
    public Conversation(Cursor cursor) {
        this(toBundle(cursor));
    }

    /**
     * Copies each integer column as a long and each string column as a string. Null, float and
     * blob columns are skipped, so they later read as absent, which gives 0 for a long and null
     * for a string.
     */
    private static Bundle toBundle(Cursor cursor) {
        Bundle b = new Bundle();
        for (String column : cursor.getColumnNames()) {
            int i = cursor.getColumnIndex(column);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    b.putLong(column, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    b.putString(column, cursor.getString(i));
                    break;
                default:
                    break;
            }
        }
        return b;
    }

    /**
     * Any key the bundle lacks falls back to the Bundle default (0 or null) unless a default is
     * given here. The same constructor serves both the cursor path and the parcel path.
     */
    private Conversation(Bundle b) {
        mValues = b;
        id = b.getLong(ConversationColumns.ID);
        uri = uri(b, ConversationColumns.URI);
        messageListUri = uri(b, ConversationColumns.MESSAGE_LIST_URI);
        attachmentListUri = uri(b, ConversationColumns.ATTACHMENT_LIST_URI);
        accountUri = uri(b, ConversationColumns.ACCOUNT_URI);
        subject = b.getString(ConversationColumns.SUBJECT);
        // Starts equal to the subject; only a later assignment or the parcel can make the two
        // differ.
        displaySubject = subject;
        dateMs = b.getLong(ConversationColumns.DATE_RECEIVED_MS);
        hasAttachments = b.getLong(ConversationColumns.HAS_ATTACHMENTS) != 0;
        allAttachmentIsInline = b.getLong(ConversationColumns.ALL_ATTACHMENT_INLINE) != 0;
        read = b.getLong(ConversationColumns.READ) != 0;
        starred = b.getLong(ConversationColumns.STARRED) != 0;
        convFlags = (int) b.getLong(ConversationColumns.FLAGS);
        mailboxKey = b.getLong(ConversationColumns.MAILBOX_KEY);
        mailboxType = (int) b.getLong(ConversationColumns.MAILBOX_TYPE);
        security = (int) b.getLong(ConversationColumns.SECURITY);
        meetingInfo = b.getString(ConversationColumns.MEETING_INFO);
        toAddress = b.getString(ConversationColumns.TO_ADDRESS);
        ccAddress = b.getString(ConversationColumns.CC_ADDRESS);
        sendingState = (int) b.getLong(ConversationColumns.SENDING_STATE);
        // With no members value the group is just this conversation, so id 42 gives members "42".
        aggregationMembers = b.getString(ConversationColumns.AGGREGATION_MEMBERS,
                Long.toString(id));
        // Starts as a copy of the members list but is parceled on its own, so it can drift from
        // aggregationMembers.
        mAggregationMembersOwnBox = aggregationMembers;
        // An absent count reads as 1, which makes the row a single conversation, not a group.
        aggregationMemberCount = (int) b.getLong(ConversationColumns.AGGREGATION_MEMBER_COUNT, 1);
        color = (int) b.getLong(ConversationColumns.COLOR);
        isVip = b.getLong(ConversationColumns.IS_VIP) != 0;
        mSnippet = b.getString(ConversationColumns.SNIPPET);
        mSenderAddress = b.getString(ConversationColumns.SENDER_ADDRESS);
        mSenderName = b.getString(ConversationColumns.SENDER_NAME);
        mChatId = b.getString(ConversationColumns.CHAT_ID);
        mChatText = b.getString(ConversationColumns.CHAT_TEXT);
        mLoadedStatus = (int) b.getLong(ConversationColumns.LOADED_STATUS);
        mRawFolder = b.getString(ConversationColumns.RAW_FOLDERS);
        mAggregationItem = b.getLong(ConversationColumns.AGGREGATION_ITEM) != 0;
        // Builds a one-entry ConversationInfo from this row's own read, starred, sender and
        // address values, with priority 3 when the row has none. After a parcel round trip it
        // reflects the current read and starred flags, because writeToParcel stores them in the
        // bundle.
        conversationInfo = new ConversationInfo();
        conversationInfo.messageInfos.add(new MessageInfo(read, starred, mSenderName,
                mSenderAddress, (int) b.getLong(ConversationColumns.PRIORITY, 3), toAddress,
                ccAddress, b.getString(ConversationColumns.BCC_ADDRESS)));
    }

    /**
     * A missing or null string stays null instead of being parsed.
     */
    private static Uri uri(Bundle b, String key) {
        String s = b.getString(key);
        return s == null ? null : Uri.parse(s);
    }

    private static String uriString(Uri u) {
        return u == null ? null : u.toString();
    }

    /** A list holding just this conversation, or an empty one for null. */
    public static List<Conversation> listOf(Conversation conversation) {
        // Capacity 1, since the list holds at most one element.
        List<Conversation> list = new ArrayList<>(1);
        if (conversation != null) {
            list.add(conversation);
        }
        return list;
    }

    /** The base URI of the conversation's web view; conversations here have none of their own. */
    public String getBaseUri(String defaultBaseUri) {
        return defaultBaseUri;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public String getSenderAddress() {
        return mSenderAddress;
    }

    public String getSenderDisplayName() {
        return mSenderName;
    }

    public String getChatId() {
        return mChatId;
    }

    public String getChatText() {
        return mChatText;
    }

    public void setChatText(String chatText) {
        mChatText = chatText;
    }

    public int getLoadedStatus() {
        return mLoadedStatus;
    }

    public boolean isRead() {
        return read;
    }

    /** In the conversation list every member counts; one message is one member here. */
    public boolean isRead(boolean isConversationMode) {
        return read;
    }

    public boolean isStarred() {
        return starred;
    }

    /**
     * A count of 3 gives true and the default count of 1 gives false. isSingleAggregation is its
     * exact complement.
     */
    public boolean isAggregationGroup() {
        return aggregationMemberCount > 1;
    }

    /** Whether this row is one member of an aggregation, listed inside its group. */
    public boolean isAggregationItem() {
        return mAggregationItem;
    }

    public boolean isSingleAggregation() {
        return aggregationMemberCount <= 1;
    }

    public boolean isContainsInboxConversation() {
        return mailboxType == MAILBOX_TYPE_INBOX;
    }

    public boolean isConversationListInChatMode() {
        return mChatMode;
    }

    /** Marks the conversation as shown in chat mode; returns this conversation. */
    public Conversation setChatConversation(boolean chatMode) {
        mChatMode = chatMode;
        return this;
    }

    public boolean isVipSender(List<String> vipAddresses) {
        // Only the sender is lowercased, with Locale.ROOT, so the list must hold lowercase
        // addresses to match. A null sender or a null list gives false.
        return mSenderAddress != null && vipAddresses != null
                && vipAddresses.contains(mSenderAddress.toLowerCase(java.util.Locale.ROOT));
    }

    /** The folder that holds the conversation. */
    public List<Folder> getRawFolders() {
        // Returns an empty list when the row had no raw folder value, and otherwise exactly one
        // folder.
        List<Folder> folders = new ArrayList<>();
        if (mRawFolder != null) {
            // A one-row cursor lets the Folder(Cursor) constructor be reused; columns left out
            // here read as 0 or null there.
            MatrixCursor c = new MatrixCursor(new String[] { FolderColumns.URI, FolderColumns.TYPE,
                    FolderColumns.MAILBOX_TYPE, FolderColumns.ID });
            // The raw folder value becomes the folder URI, and the UI type comes from mapping the
            // mailbox type through FolderType.
            c.addRow(new Object[] { mRawFolder, FolderType.unifiedFolderTypeMap(mailboxType),
                    mailboxType, mailboxKey });
            // Folder reads the current row, so the cursor must sit on that row first.
            c.moveToFirst();
            folders.add(new Folder(c));
            // The folder has already copied its values out of the row, so the cursor can be closed
            // right away.
            c.close();
        }
        return folders;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Copies the kept row so that mValues itself stays unchanged. Values with no field written
        // back below, such as snippet, sender, chat id, raw folder and priority, travel in this
        // copy.
        Bundle b = new Bundle(mValues);
        // Current field values overwrite the values read from the row, so changes such as marking
        // the conversation read or starred reach the receiver.
        b.putLong(ConversationColumns.ID, id);
        b.putString(ConversationColumns.URI, uriString(uri));
        b.putString(ConversationColumns.MESSAGE_LIST_URI, uriString(messageListUri));
        b.putString(ConversationColumns.ATTACHMENT_LIST_URI, uriString(attachmentListUri));
        b.putString(ConversationColumns.ACCOUNT_URI, uriString(accountUri));
        b.putString(ConversationColumns.SUBJECT, subject);
        b.putLong(ConversationColumns.DATE_RECEIVED_MS, dateMs);
        b.putLong(ConversationColumns.HAS_ATTACHMENTS, hasAttachments ? 1 : 0);
        b.putLong(ConversationColumns.ALL_ATTACHMENT_INLINE, allAttachmentIsInline ? 1 : 0);
        b.putLong(ConversationColumns.READ, read ? 1 : 0);
        b.putLong(ConversationColumns.STARRED, starred ? 1 : 0);
        b.putLong(ConversationColumns.FLAGS, convFlags);
        b.putLong(ConversationColumns.MAILBOX_KEY, mailboxKey);
        b.putLong(ConversationColumns.MAILBOX_TYPE, mailboxType);
        b.putLong(ConversationColumns.SECURITY, security);
        b.putString(ConversationColumns.MEETING_INFO, meetingInfo);
        b.putString(ConversationColumns.TO_ADDRESS, toAddress);
        b.putString(ConversationColumns.CC_ADDRESS, ccAddress);
        b.putLong(ConversationColumns.SENDING_STATE, sendingState);
        b.putString(ConversationColumns.AGGREGATION_MEMBERS, aggregationMembers);
        b.putLong(ConversationColumns.AGGREGATION_MEMBER_COUNT, aggregationMemberCount);
        b.putLong(ConversationColumns.COLOR, color);
        b.putLong(ConversationColumns.IS_VIP, isVip ? 1 : 0);
        // The bundle must come first, and the extras must follow in the order createFromParcel
        // reads them.
        dest.writeBundle(b);
        dest.writeInt(position);
        dest.writeInt(mChatMode ? 1 : 0);
        dest.writeString(mChatText);
        dest.writeString(attachmentsJson);
        dest.writeString(displaySubject);
        dest.writeString(mAggregationMembersOwnBox);
    }

    @Override
    public boolean equals(Object o) {
        // Two conversations with the same id are equal whatever their other fields hold. hashCode
        // uses the same id, so hashed collections stay consistent.
        return o instanceof Conversation && ((Conversation) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "[Conversation " + id + "]";
    }
}
