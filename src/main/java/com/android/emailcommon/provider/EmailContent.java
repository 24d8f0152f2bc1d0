/*
 * The base class for rows of the email provider, together with the nested Message, Body and
 * Attachment row types and shared query helpers. Each row object carries its table's base URI and
 * an id that stays NOT_SAVED (-1) until insert. save inserts the row and reads the new id from the
 * returned URI, or updates in place once the row is saved. The static helpers query through the
 * ContentResolver and close each cursor they open in a finally block. Message.save writes its Body
 * and Attachment rows only after the message row exists, because both need the new message id as
 * their key.
 */
package com.android.emailcommon.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.baseutils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the rows in the email provider: each subclass maps one table of DBHelper's schema to
 * fields, reads a row with restore(Cursor) and writes it with toContentValues().
 */
public abstract class EmailContent {
    public static final String AUTHORITY = "com.android.email.provider";
    public static final String NOTIFIER_AUTHORITY = "com.android.email.notifier";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_NOTIFIER_URI = Uri.parse("content://" + NOTIFIER_AUTHORITY);
    public static final String RECORD_ID = "_id";
    /**
     * A single-column projection for counting and for id lookups, and ID_PROJECTION_COLUMN is its
     * only index.
     */
    public static final String[] ID_PROJECTION = { RECORD_ID };
    public static final int ID_PROJECTION_COLUMN = 0;
    /**
     * Marks a row that has not been inserted yet. isSaved compares against it, and save uses it to
     * choose between insert and update.
     */
    public static final long NOT_SAVED = -1;

    /**
     * The table URI, set by each subclass constructor and again in restore. getUri, save and
     * update all depend on it being non-null.
     */
    public Uri mBaseUri;
    public long mId = NOT_SAVED;

    public abstract void restore(Cursor cursor);

    public abstract ContentValues toContentValues();

    public boolean isSaved() {
        return mId != NOT_SAVED;
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(mBaseUri, mId);
    }

    public Uri save(Context context) {
        // A row that is already saved is updated in place, and the method returns its own URI
        // rather than whatever the provider reports.
        if (isSaved()) {
            update(context, toContentValues());
            return getUri();
        }
        // The row is inserted with every column from toContentValues. The provider assigns the id,
        // which is why toContentValues leaves _id out.
        Uri res = context.getContentResolver().insert(mBaseUri, toContentValues());
        if (res != null) {
            // Takes the id from the second path segment, so it relies on the provider returning a
            // base/table/id URI. Example: .../message/12 has the segments [message, 12], so mId
            // becomes 12. A null result leaves mId at NOT_SAVED, and the method returns null.
            mId = Long.parseLong(res.getPathSegments().get(1));
        }
        return res;
    }

    public int update(Context context, ContentValues contentValues) {
        if (!isSaved()) {
            // An update needs a row id, so an unsaved row is rejected rather than sent with id -1.
            throw new UnsupportedOperationException();
        }
        return context.getContentResolver().update(getUri(), contentValues, null, null);
    }

    public static int update(Context context, Uri baseUri, long id, ContentValues contentValues) {
        // Updates one row by id without loading it, and returns the count of changed rows that the
        // provider reports.
        return context.getContentResolver().update(ContentUris.withAppendedId(baseUri, id),
                contentValues, null, null);
    }

    public static int count(Context context, Uri uri) {
        // Counts every row under the URI, with no selection.
        return count(context, uri, null, null);
    }

    public static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Counts by fetching only the id column. A null cursor counts as 0, so callers cannot tell
        // an unreachable provider from an empty table.
        Cursor c = context.getContentResolver().query(uri, ID_PROJECTION, selection, selectionArgs,
                null);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    public static boolean isInitialSyncKey(String syncKey) {
        // Null, an empty string and "0" all count as the initial key. Any other value, including
        // "00", does not.
        return syncKey == null || syncKey.isEmpty() || "0".equals(syncKey);
    }

    /** Makes an object of the given class from the cursor's current row. */
    public static <T extends EmailContent> T getContent(Context context, Cursor cursor,
            Class<T> klass) {
        try {
            // newInstance needs a public no-argument constructor, which Message, Body and
            // Attachment each declare. If it fails, this logs a warning and returns null instead
            // of throwing.
            T content = klass.newInstance();
            // Assumes column 0 holds the id. The subclass restore then fills every field from its
            // own projection and usually reads the id again.
            content.mId = cursor.getLong(0);
            content.restore(cursor);
            return content;
        } catch (IllegalAccessException | InstantiationException e) {
            LogUtils.warn("EmailContent", "getContent->ex:", e);
        }
        return null;
    }

    public static <T extends EmailContent> T restoreContentWithId(Context context, Class<T> klass,
            Uri contentUri, String[] contentProjection, long id) {
        // The same lookup with no observer registered.
        return restoreContentWithId(context, klass, contentUri, contentProjection, id, null);
    }

    public static <T extends EmailContent> T restoreContentWithId(Context context, Class<T> klass,
            Uri contentUri, String[] contentProjection, long id, ContentObserver observer) {
        // A null context yields null instead of throwing.
        if (context == null) {
            return null;
        }
        Uri u = ContentUris.withAppendedId(contentUri, id);
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(u, contentProjection, null, null, null);
        if (c == null) {
            // Unlike count and getFirstRowLong, which fall back to defaults, this treats a null
            // cursor as an unreachable provider and throws ProviderUnavailableException.
            throw new ProviderUnavailableException();
        }
        try {
            if (observer != null) {
                c.registerContentObserver(observer);
            }
            // Returns null when no row has this id. Otherwise only the first row is read.
            return c.moveToFirst() ? getContent(context, c, klass) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Reads one long from the first row. It returns defaultValue when the provider gives no
     * cursor, when no row matches, or when the column is SQL NULL. Example: getKeyColumnLong
     * passes -1, so a missing message or a NULL value both read as -1.
     */
    static long getFirstRowLong(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, int column, long defaultValue) {
        Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                null);
        if (c == null) {
            return defaultValue;
        }
        try {
            return (c.moveToFirst() && !c.isNull(column)) ? c.getLong(column) : defaultValue;
        } finally {
            c.close();
        }
    }

    static boolean getBoolean(Cursor cursor, int column) {
        // Booleans are stored as integers, and only exactly 1 counts as true, so 2 or -1 read as
        // false.
        return cursor.getInt(column) == 1;
    }

    /**
     * Column-name constants that the row classes pick up through implements. Message implements
     * SyncColumns and MessageColumns, so it can use these names unqualified.
     */
    public interface SyncColumns {
        String SERVER_ID = "syncServerId";
        String SERVER_TIMESTAMP = "syncServerTimeStamp";
    }

    public interface MessageColumns {
        String TIMESTAMP = "timeStamp";
        String FLAG_READ = "flagRead";
        String FLAG_LOADED = "flagLoaded";
        String FLAG_FAVORITE = "flagFavorite";
        String FLAGS = "flags";
        String MAILBOX_KEY = "mailboxKey";
        String ACCOUNT_KEY = "accountKey";
    }

    public interface MailboxColumns {
        String SERVER_ID = "serverId";
        String ACCOUNT_KEY = "accountKey";
        String TYPE = "type";
        String SYNC_TIME = "syncTime";
    }

    public interface AccountColumns {
    }

    /** A row of the Message table, with its body texts and attachments while it is composed. */
    public static final class Message extends EmailContent implements SyncColumns, MessageColumns {
        public static final Uri MESSAGE_CONTENT_URI =
                Uri.parse(EmailContent.CONTENT_URI + "/message");
        public static final Uri SYNCED_CONTENT_URI =
                Uri.parse(EmailContent.CONTENT_URI + "/syncedMessage");
        public static final Uri UPDATED_CONTENT_URI =
                Uri.parse(EmailContent.CONTENT_URI + "/updatedMessage");
        /**
         * restorDeleteMessageWithId reads through this path with the same CONTENT_PROJECTION as
         * live messages.
         */
        public static final Uri DELETED_CONTENT_URI =
                Uri.parse(EmailContent.CONTENT_URI + "/deletedMessage");

        /**
         * The values of mFlagLoaded. A new Message starts at FLAG_LOADED_UNLOADED, and restore
         * overwrites it with the stored value.
         */
        public static final int FLAG_LOADED_UNLOADED = 0;
        public static final int FLAG_LOADED_COMPLETE = 1;
        public static final int FLAG_LOADED_PARTIAL = 2;
        public static final int FLAG_LOADED_DELETED = 3;

        /**
         * Bits of mSecurity: what the message is (S/MIME, signed, encrypted; the 0x13 mask) and
         * what checking it gave.
         */
        private static final int SECURITY_SMIME = 0x01;
        private static final int SECURITY_SIGNED = 0x02;
        /**
         * VERIFIED and VERIFY_FAILED exclude each other, and so do DECRYPTED and DECRYPT_FAILED.
         * The setters below clear one bit of each pair whenever they set the other.
         */
        private static final int SECURITY_VERIFIED = 0x04;
        private static final int SECURITY_VERIFY_FAILED = 0x08;
        private static final int SECURITY_ENCRYPTED = 0x10;
        private static final int SECURITY_DECRYPTED = 0x20;
        private static final int SECURITY_DECRYPT_FAILED = 0x40;

        /** restore() reads the columns by these positions. */
        public static final String[] CONTENT_PROJECTION = { RECORD_ID, "syncServerId",
                "syncServerTimeStamp", "displayName", "timeStamp", "subject", "flagRead",
                "flagLoaded", "flagFavorite", "flagAttachment", "flags", "clientId", "messageId",
                "mailboxKey", "accountKey", "fromList", "toList", "ccList", "bccList",
                "replyToList", "meetingInfo", "snippet", "protocolSearchInfo", "threadTopic",
                "syncData", "flagSeen", "mainMailboxKey", "referencesIds", "aggregationId",
                "chatId", "emailPriority", "security", "subtitleDisplayName",
                "displayNameSortKey", "subtitleSubject", "subjectSortKey", "attachmentSize",
                "flagAllAttachmentInline", "snippetCharNum", "chatContent" };

        /**
         * Kept private and handed out only as a copy by getSyncDraftColumnsProjection, so callers
         * cannot change the shared array.
         */
        private static final String[] SYNC_DRAFT_PROJECTION = { RECORD_ID, "syncServerId",
                "flags" };

        public String mServerId;
        public long mServerTimeStamp;
        public String mDisplayName;
        public long mTimeStamp;
        public String mSubject;
        public boolean mFlagRead;
        public int mFlagLoaded = FLAG_LOADED_UNLOADED;
        public boolean mFlagFavorite;
        public boolean mFlagAttachment;
        public int mFlags;
        public long mClientId;
        public String mMessageId;
        public long mMailboxKey;
        public long mAccountKey;
        public String mFrom;
        public String mTo;
        public String mCc;
        public String mBcc;
        public String mReplyTo;
        public String mMeetingInfo;
        public String mSnippet;
        public String mProtocolSearchInfo;
        public String mThreadTopic;
        public String mSyncData;
        public boolean mFlagSeen;
        public long mMainMailboxKey;
        public String mReferences;
        public String mAggregationId;
        public String chatId;
        /**
         * New messages start with priority 3. restore replaces it with the stored value.
         */
        public int mEmailPriority = 3;
        /**
         * A bit field built from the SECURITY_* constants. The isSecured, isSigned and isEncrypted
         * methods and the set* methods below read and change it.
         */
        public int mSecurity;
        public String mSubTilteDisplayName;
        public String mDisplayNameSortKey;
        public String mSubTilteSubject;
        public String mSubjectSortKey;
        public long mAttachmentSize;
        public boolean mAllAttachmentInline;
        public int mSnippetCharNum;
        public String mChatContent;

        // Body parts and attachments, carried while a message is built or sent; not columns.
        public transient String mText;
        public transient String mHtml;
        public transient String mTextReply;
        public transient String mHtmlReply;
        public transient long mSourceKey;
        public transient String mIntroText;
        public transient int mQuotedTextStartPos;
        /**
         * Attachments that save writes after the message row. Each one is re-keyed to this
         * message's id and account before it is saved.
         */
        public transient ArrayList<Attachment> mAttachments;
        /** The file the raw S/MIME message is cached in while it is decoded. */
        public transient String cachedMessageFileUri;
        public transient int mInlineAttachmentCount;
        public transient ArrayList<com.android.emailcommon.mail.Address> mToAddress;
        public transient ArrayList<com.android.emailcommon.mail.Address> mCcAddress;
        public transient ArrayList<com.android.emailcommon.mail.Address> mBccAddress;

        public Message() {
            mBaseUri = MESSAGE_CONTENT_URI;
        }

        /**
         * Returns null when no row has this id. It throws ProviderUnavailableException when the
         * provider returns no cursor, as restoreContentWithId does.
         */
        public static Message restoreMessageWithId(Context context, long id) {
            return restoreContentWithId(context, Message.class, MESSAGE_CONTENT_URI,
                    CONTENT_PROJECTION, id);
        }

        /** The copy of a message kept in the Message_Deletes table when it was deleted. */
        public static Message restorDeleteMessageWithId(Context context, long id) {
            // Same projection and row mapping as a live message, read from the deleted-message
            // path. A missing id yields null.
            return restoreContentWithId(context, Message.class, DELETED_CONTENT_URI,
                    CONTENT_PROJECTION, id);
        }

        /** A message of the sent mailbox that was sent from here and has the given message id. */
        public static Message getLocalSentMessage(Context context, long mailboxId,
                String messageId) {
            // Matches on both the mailbox and the message id string. No sort order is given, so if
            // several rows match, the first row the provider returns is used.
            Cursor c = context.getContentResolver().query(MESSAGE_CONTENT_URI, CONTENT_PROJECTION,
                    "mailboxKey=? AND messageId=?",
                    new String[] { Long.toString(mailboxId), messageId }, null);
            if (c == null) {
                // A null cursor returns null here, while restoreMessageWithId throws in the same
                // case.
                return null;
            }
            try {
                return c.moveToFirst() ? getContent(context, c, Message.class) : null;
            } finally {
                c.close();
            }
        }

        public static long getKeyColumnLong(Context context, long messageId, String column) {
            // Reads one column of one message as a long, or -1 when the message is missing or the
            // value is NULL. The column name goes into the projection exactly as given.
            return getFirstRowLong(context,
                    ContentUris.withAppendedId(MESSAGE_CONTENT_URI, messageId),
                    new String[] { column }, null, null, 0, -1L);
        }

        public static int getInboxMessageCount(Context context, long accountId) {
            // Counts the messages whose mailbox belongs to the account and has the inbox type,
            // through a subquery on the Mailbox table. The account id and Mailbox.TYPE_INBOX are
            // bound as string arguments.
            return count(context, MESSAGE_CONTENT_URI,
                    "mailboxKey IN (SELECT _id FROM Mailbox WHERE accountKey=? AND type=?)",
                    new String[] { Long.toString(accountId),
                            Integer.toString(Mailbox.TYPE_INBOX) });
        }

        public static String queryAggregationId(Context context, String selection,
                String[] selectionArgs) {
            // Sorted newest first, so the method returns the first non-empty aggregation id among
            // the matching messages, scanning down. Null or empty ids are skipped, and null comes
            // back when no row has one or the provider gives no cursor.
            Cursor c = context.getContentResolver().query(MESSAGE_CONTENT_URI,
                    new String[] { "aggregationId" }, selection, selectionArgs,
                    "timeStamp DESC");
            if (c == null) {
                return null;
            }
            try {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    if (id != null && !id.isEmpty()) {
                        return id;
                    }
                }
                return null;
            } finally {
                c.close();
            }
        }

        /** Columns read by the up-sync of drafts: 0 _id, 1 syncServerId, 2 flags. */
        public static String[] getSyncDraftColumnsProjection() {
            // Cloned so that a caller's changes never reach the shared array.
            return SYNC_DRAFT_PROJECTION.clone();
        }

        /** S/MIME message. */
        public boolean isSecured() {
            return (mSecurity & SECURITY_SMIME) != 0;
        }

        public boolean isSigned() {
            return (mSecurity & SECURITY_SIGNED) != 0;
        }

        public boolean isEncrypted() {
            return (mSecurity & SECURITY_ENCRYPTED) != 0;
        }

        public void setSecuritySigned() {
            // Marking a message signed also sets the S/MIME bit, so isSecured becomes true.
            // Example: from 0, mSecurity becomes 0x03.
            mSecurity |= SECURITY_SMIME | SECURITY_SIGNED;
        }

        public void setSecurityEncrypted() {
            // Like setSecuritySigned, this also sets the S/MIME bit. Example: from 0x03, mSecurity
            // becomes 0x13.
            mSecurity |= SECURITY_SMIME | SECURITY_ENCRYPTED;
        }

        public void setSignatureVerifySuccess() {
            // Clears the failure bit before setting the success bit. Example: 0x0B (S/MIME,
            // signed, verify failed) becomes 0x07.
            mSecurity = (mSecurity & ~SECURITY_VERIFY_FAILED) | SECURITY_VERIFIED;
        }

        public void setSignatureVerifyFailure() {
            // Mirrors setSignatureVerifySuccess, so at most one verification result bit is set at
            // a time.
            mSecurity = (mSecurity & ~SECURITY_VERIFIED) | SECURITY_VERIFY_FAILED;
        }

        public void setDecryptedSuccess() {
            // Example: 0x51 (S/MIME, encrypted, decrypt failed) becomes 0x31.
            mSecurity = (mSecurity & ~SECURITY_DECRYPT_FAILED) | SECURITY_DECRYPTED;
        }

        public void setDecryptedFailure() {
            mSecurity = (mSecurity & ~SECURITY_DECRYPTED) | SECURITY_DECRYPT_FAILED;
        }

        /** Sync extras that ask for the outbox of a mailbox to send one message. */
        public static Bundle createSendBundle(long mailboxId, long messageId) {
            // Starts from the mailbox's sync extras and adds this message's id under
            // "__messageId__".
            Bundle bundle = Mailbox.createSyncBundle(mailboxId);
            bundle.putLong("__messageId__", messageId);
            return bundle;
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = MESSAGE_CONTENT_URI;
            // The id is read again even though getContent already set it, so a cursor handed
            // straight to restore also gets its id.
            mId = c.getLong(0);
            mServerId = c.getString(1);
            mServerTimeStamp = c.getLong(2);
            mDisplayName = c.getString(3);
            mTimeStamp = c.getLong(4);
            mSubject = c.getString(5);
            // getBoolean treats only 1 as true.
            mFlagRead = getBoolean(c, 6);
            mFlagLoaded = c.getInt(7);
            mFlagFavorite = getBoolean(c, 8);
            mFlagAttachment = getBoolean(c, 9);
            mFlags = c.getInt(10);
            mClientId = c.getLong(11);
            mMessageId = c.getString(12);
            mMailboxKey = c.getLong(13);
            mAccountKey = c.getLong(14);
            mFrom = c.getString(15);
            mTo = c.getString(16);
            mCc = c.getString(17);
            mBcc = c.getString(18);
            mReplyTo = c.getString(19);
            mMeetingInfo = c.getString(20);
            mSnippet = c.getString(21);
            mProtocolSearchInfo = c.getString(22);
            mThreadTopic = c.getString(23);
            mSyncData = c.getString(24);
            mFlagSeen = getBoolean(c, 25);
            mMainMailboxKey = c.getLong(26);
            mReferences = c.getString(27);
            mAggregationId = c.getString(28);
            chatId = c.getString(29);
            // Overwrites the default priority of 3 with the stored value.
            mEmailPriority = c.getInt(30);
            mSecurity = c.getInt(31);
            mSubTilteDisplayName = c.getString(32);
            mDisplayNameSortKey = c.getString(33);
            mSubTilteSubject = c.getString(34);
            mSubjectSortKey = c.getString(35);
            mAttachmentSize = c.getLong(36);
            mAllAttachmentInline = getBoolean(c, 37);
            mSnippetCharNum = c.getInt(38);
            mChatContent = c.getString(39);
        }

        @Override
        public ContentValues toContentValues() {
            // Writes every persisted column except _id. Boolean fields go through ContentValues'
            // Boolean put, and the transient body and attachment fields are not included.
            ContentValues v = new ContentValues();
            v.put("syncServerId", mServerId);
            v.put("syncServerTimeStamp", mServerTimeStamp);
            v.put("displayName", mDisplayName);
            v.put("timeStamp", mTimeStamp);
            v.put("subject", mSubject);
            v.put("flagRead", mFlagRead);
            v.put("flagLoaded", mFlagLoaded);
            v.put("flagFavorite", mFlagFavorite);
            v.put("flagAttachment", mFlagAttachment);
            v.put("flags", mFlags);
            v.put("clientId", mClientId);
            v.put("messageId", mMessageId);
            v.put("mailboxKey", mMailboxKey);
            v.put("accountKey", mAccountKey);
            v.put("fromList", mFrom);
            v.put("toList", mTo);
            v.put("ccList", mCc);
            v.put("bccList", mBcc);
            v.put("replyToList", mReplyTo);
            v.put("meetingInfo", mMeetingInfo);
            v.put("snippet", mSnippet);
            v.put("protocolSearchInfo", mProtocolSearchInfo);
            v.put("threadTopic", mThreadTopic);
            v.put("syncData", mSyncData);
            v.put("flagSeen", mFlagSeen);
            v.put("mainMailboxKey", mMainMailboxKey);
            v.put("referencesIds", mReferences);
            v.put("aggregationId", mAggregationId);
            v.put("chatId", chatId);
            v.put("emailPriority", mEmailPriority);
            v.put("security", mSecurity);
            v.put("subtitleDisplayName", mSubTilteDisplayName);
            v.put("displayNameSortKey", mDisplayNameSortKey);
            v.put("subtitleSubject", mSubTilteSubject);
            v.put("subjectSortKey", mSubjectSortKey);
            v.put("attachmentSize", mAttachmentSize);
            v.put("flagAllAttachmentInline", mAllAttachmentInline);
            v.put("snippetCharNum", mSnippetCharNum);
            v.put("chatContent", mChatContent);
            return v;
        }

        /** Saves the message, then its body and attachments with the new message key. */
        @Override
        public Uri save(Context context) {
            // The message row must be written first, because its mId becomes the messageKey of the
            // body and the attachments.
            Uri uri = super.save(context);
            // A failed insert stops here, so no body or attachments are written for a message that
            // has no row.
            if (uri == null) {
                return null;
            }
            // A body row is written only if at least one text field is set, so a message with only
            // attachments gets no Body row.
            if (mText != null || mHtml != null || mTextReply != null || mHtmlReply != null
                    || mIntroText != null) {
                Body body = new Body();
                body.mMessageKey = mId;
                // Looks up an existing body for this message, so saving again updates that row
                // instead of inserting a second one. NOT_SAVED means none was found, and Body.save
                // then inserts.
                body.mId = getFirstRowLong(context, Body.BODY_CONTENT_URI, ID_PROJECTION,
                        "messageKey=?", new String[] { Long.toString(mId) },
                        ID_PROJECTION_COLUMN, NOT_SAVED);
                body.mTextContent = mText;
                body.mHtmlContent = mHtml;
                body.mTextReply = mTextReply;
                body.mHtmlReply = mHtmlReply;
                body.mSourceKey = mSourceKey;
                body.mIntroText = mIntroText;
                // mSourceKey and mQuotedTextStartPos are copied even when they are zero, so an
                // update overwrites any stored values with these.
                body.mQuotedTextStartPos = mQuotedTextStartPos;
                body.save(context);
            }
            if (mAttachments != null) {
                for (Attachment att : mAttachments) {
                    // Every attachment is re-keyed to this message and account in memory. Only
                    // unsaved ones are written, though, so an attachment that is already saved
                    // keeps its stored keys.
                    att.mMessageKey = mId;
                    att.mAccountKey = mAccountKey;
                    if (!att.isSaved()) {
                        att.save(context);
                    }
                }
            }
            return uri;
        }
    }

    /** A row of the Body table (in the separate body database). */
    public static final class Body extends EmailContent {
        /**
         * Body rows point back to their message through messageKey and are looked up by it rather
         * than by their own id.
         */
        public static final Uri BODY_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/body");
        public static final String[] CONTENT_PROJECTION = { RECORD_ID, "messageKey",
                "htmlContent", "textContent", "htmlReply", "textReply", "sourceMessageKey",
                "introText", "quotedTextStartPos" };

        /**
         * Links the body to its Message row. Message.save sets it before saving.
         */
        public long mMessageKey;
        public String mHtmlContent;
        public String mTextContent;
        public String mHtmlReply;
        public String mTextReply;
        public long mSourceKey;
        public String mIntroText;
        public int mQuotedTextStartPos;

        public Body() {
            mBaseUri = BODY_CONTENT_URI;
        }

        /**
         * Finds a body by its message's id, not its own. It returns null when there is none and
         * throws ProviderUnavailableException when the provider returns no cursor.
         */
        public static Body restoreBodyWithMessageId(Context context, long messageId) {
            Cursor c = context.getContentResolver().query(BODY_CONTENT_URI, CONTENT_PROJECTION,
                    "messageKey=?", new String[] { Long.toString(messageId) }, null);
            if (c == null) {
                throw new ProviderUnavailableException();
            }
            try {
                return c.moveToFirst() ? getContent(context, c, Body.class) : null;
            } finally {
                c.close();
            }
        }

        @Override
        public void restore(Cursor c) {
            // Reads by position in Body.CONTENT_PROJECTION, so the cursor must be queried with
            // that projection.
            mBaseUri = BODY_CONTENT_URI;
            mId = c.getLong(0);
            mMessageKey = c.getLong(1);
            mHtmlContent = c.getString(2);
            mTextContent = c.getString(3);
            mHtmlReply = c.getString(4);
            mTextReply = c.getString(5);
            mSourceKey = c.getLong(6);
            mIntroText = c.getString(7);
            mQuotedTextStartPos = c.getInt(8);
        }

        @Override
        public ContentValues toContentValues() {
            // Leaves out _id, as the other row classes do, and writes the message key with the
            // content fields.
            ContentValues v = new ContentValues();
            v.put("messageKey", mMessageKey);
            v.put("htmlContent", mHtmlContent);
            v.put("textContent", mTextContent);
            v.put("htmlReply", mHtmlReply);
            v.put("textReply", mTextReply);
            v.put("sourceMessageKey", mSourceKey);
            v.put("introText", mIntroText);
            v.put("quotedTextStartPos", mQuotedTextStartPos);
            return v;
        }
    }

    /** A row of the Attachment table. */
    public static final class Attachment extends EmailContent implements Parcelable {
        public static final Uri ATT_CONTENT_URI =
                Uri.parse(EmailContent.CONTENT_URI + "/attachment");
        /**
         * Appending a message id to this URI lists that message's attachments, as
         * restoreAttachmentsWithMessageId does.
         */
        public static final Uri MESSAGE_ID_URI =
                Uri.parse(EmailContent.CONTENT_URI + "/attachment/message");
        /**
         * Private. getContentProjection hands out a copy, and restore reads the columns by these
         * positions.
         */
        private static final String[] CONTENT_PROJECTION = { RECORD_ID, "fileName", "mimeType",
                "size", "contentId", "contentUri", "messageKey", "location", "encoding",
                "content", "flags", "content_bytes", "accountKey", "uiState", "uiDestination",
                "uiDownloadedSize", "cachedFile" };

        public String mFileName;
        public String mMimeType;
        public long mSize;
        public String mContentId;
        public String mContentUri;
        public long mMessageKey;
        public String mLocation;
        public String mEncoding;
        public String mContent;
        public int mFlags;
        /**
         * Inline content bytes. They are read from and written to the table but are not carried in
         * a Parcel.
         */
        public byte[] mContentBytes;
        public long mAccountKey;
        public int mUiState;
        public int mUiDestination;
        public int mUiDownloadedSize;
        /**
         * Private, with a getter and setter. It is stored in the table and in the Parcel.
         */
        private String mCachedFileUri;

        public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
            public Attachment createFromParcel(Parcel in) {
                // Reads the fields in exactly the order writeToParcel writes them. mContentBytes
                // is not carried, so an attachment rebuilt from a Parcel has null bytes, and
                // mBaseUri comes from the constructor.
                Attachment att = new Attachment();
                att.mId = in.readLong();
                att.mFileName = in.readString();
                att.mMimeType = in.readString();
                att.mSize = in.readLong();
                att.mContentId = in.readString();
                att.mContentUri = in.readString();
                att.mMessageKey = in.readLong();
                att.mLocation = in.readString();
                att.mEncoding = in.readString();
                att.mContent = in.readString();
                att.mFlags = in.readInt();
                att.mAccountKey = in.readLong();
                att.mUiState = in.readInt();
                att.mUiDestination = in.readInt();
                att.mUiDownloadedSize = in.readInt();
                att.mCachedFileUri = in.readString();
                return att;
            }

            public Attachment[] newArray(int size) {
                return new Attachment[size];
            }
        };

        public Attachment() {
            mBaseUri = ATT_CONTENT_URI;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This write order must stay in step with CREATOR.createFromParcel. Reordering one
            // side without the other shifts every later field.
            dest.writeLong(mId);
            dest.writeString(mFileName);
            dest.writeString(mMimeType);
            dest.writeLong(mSize);
            dest.writeString(mContentId);
            dest.writeString(mContentUri);
            dest.writeLong(mMessageKey);
            dest.writeString(mLocation);
            dest.writeString(mEncoding);
            dest.writeString(mContent);
            dest.writeInt(mFlags);
            dest.writeLong(mAccountKey);
            dest.writeInt(mUiState);
            dest.writeInt(mUiDestination);
            dest.writeInt(mUiDownloadedSize);
            dest.writeString(mCachedFileUri);
        }

        public static String[] getContentProjection() {
            return CONTENT_PROJECTION.clone();
        }

        public static Attachment restoreAttachmentWithId(Context context, long id) {
            // Returns null for an unknown id and throws ProviderUnavailableException when the
            // provider returns no cursor.
            return restoreContentWithId(context, Attachment.class, ATT_CONTENT_URI,
                    CONTENT_PROJECTION, id);
        }

        public static Attachment[] restoreAttachmentsWithMessageId(Context context,
                long messageId) {
            Cursor c = context.getContentResolver().query(
                    ContentUris.withAppendedId(MESSAGE_ID_URI, messageId), CONTENT_PROJECTION,
                    null, null, null);
            // A null cursor yields an empty array, never null, so callers can iterate without a
            // null check.
            if (c == null) {
                return new Attachment[0];
            }
            try {
                List<Attachment> list = new ArrayList<>();
                while (c.moveToNext()) {
                    Attachment att = new Attachment();
                    // restore sets every field from the current row, the id included, so
                    // getContent is not needed here.
                    att.restore(c);
                    list.add(att);
                }
                return list.toArray(new Attachment[0]);
            } finally {
                c.close();
            }
        }

        /** The message's attachments; inline ones (with a content id) only when asked for. */
        public static Attachment[] restoreAttachmentsWithMessageId(Context context,
                long messageId, boolean withInline) {
            List<Attachment> list = new ArrayList<>();
            for (Attachment att : restoreAttachmentsWithMessageId(context, messageId)) {
                // Example: with withInline false, an attachment with contentId "img1" is dropped,
                // while one with a null or empty contentId is kept. With withInline true,
                // everything is kept.
                if (withInline || att.mContentId == null || att.mContentId.isEmpty()) {
                    list.add(att);
                }
            }
            return list.toArray(new Attachment[0]);
        }

        /** Whether the attachment's content can be read now. */
        public boolean exists(Context context) {
            // A row with no content URI has nothing to open.
            if (mContentUri == null) {
                return false;
            }
            // Opens the stream only to test it, and try-with-resources closes it at once. Any I/O
            // or runtime failure, such as a missing file or a permission denial, counts as absent.
            try (java.io.InputStream in = context.getContentResolver().openInputStream(
                    Uri.parse(mContentUri))) {
                return in != null;
            } catch (java.io.IOException | RuntimeException e) {
                return false;
            }
        }

        /** The URI the compose screen reads the content from. */
        public String getUIContentUri() {
            return mContentUri;
        }

        public String getContentUri() {
            return mContentUri;
        }

        /** The URI the content is read from: the provider's content URI of the attachment. */
        public String filterContentUri() {
            return mContentUri;
        }

        public String getCachedFileUri() {
            return mCachedFileUri;
        }

        public void setCachedFileUri(String cachedFileUri) {
            mCachedFileUri = cachedFileUri;
        }

        public static String toJSONArray(List<Attachment> attachments) {
            // Builds one JSON object per attachment with a subset of fields. org.json's put with a
            // null value removes the key, so null names, types or URIs are simply left out.
            JSONArray array = new JSONArray();
            try {
                for (Attachment att : attachments) {
                    JSONObject o = new JSONObject();
                    o.put("id", att.mId);
                    o.put("name", att.mFileName);
                    o.put("contentType", att.mMimeType);
                    o.put("size", att.mSize);
                    o.put("contentId", att.mContentId);
                    o.put("contentUri", att.mContentUri);
                    o.put("flags", att.mFlags);
                    o.put("state", att.mUiState);
                    array.put(o);
                }
            } catch (JSONException e) {
                LogUtils.warn("EmailContent", "toJSONArray->ex:", e);
            }
            return array.toString();
        }

        @Override
        public void restore(Cursor c) {
            // Reads by position in CONTENT_PROJECTION. Column 11 holds the content blob, which is
            // read here but is not in the Parcel.
            mBaseUri = ATT_CONTENT_URI;
            mId = c.getLong(0);
            mFileName = c.getString(1);
            mMimeType = c.getString(2);
            mSize = c.getLong(3);
            mContentId = c.getString(4);
            mContentUri = c.getString(5);
            mMessageKey = c.getLong(6);
            mLocation = c.getString(7);
            mEncoding = c.getString(8);
            mContent = c.getString(9);
            mFlags = c.getInt(10);
            mContentBytes = c.getBlob(11);
            mAccountKey = c.getLong(12);
            mUiState = c.getInt(13);
            mUiDestination = c.getInt(14);
            mUiDownloadedSize = c.getInt(15);
            mCachedFileUri = c.getString(16);
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues v = new ContentValues();
            v.put("fileName", mFileName);
            v.put("mimeType", mMimeType);
            v.put("size", mSize);
            v.put("contentId", mContentId);
            v.put("contentUri", mContentUri);
            v.put("messageKey", mMessageKey);
            v.put("location", mLocation);
            v.put("encoding", mEncoding);
            v.put("content", mContent);
            v.put("flags", mFlags);
            // The blob is written to the table even though writeToParcel leaves it out.
            v.put("content_bytes", mContentBytes);
            v.put("accountKey", mAccountKey);
            v.put("uiState", mUiState);
            v.put("uiDestination", mUiDestination);
            v.put("uiDownloadedSize", mUiDownloadedSize);
            v.put("cachedFile", mCachedFileUri);
            return v;
        }
    }
}
