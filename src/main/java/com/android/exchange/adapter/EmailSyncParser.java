/*
 * Turns an email folder's Sync response into provider changes in two phases. parse, through
 * commandsParser and responsesParser, walks the tags. Adds and fetches become Message objects in
 * mNewMessages. Changes and deletes, plus the delete of any stored copy that a fetch or recovery
 * add replaces, become queued operations in mOps. commit applies mOps, lets the extension queue
 * and apply its own operations, and only then saves each new message, so a delete by server id
 * cannot remove the copy just saved. Both lists are filled during the parse and cleared by commit,
 * so commit must follow parse.
 */
package com.android.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.TextUtilities;
import com.android.exchange.Eas;
import com.huawei.email.R;
import com.huawei.emailcommon.AggregationStrategy;
import com.huawei.emailcommon.sort.SortValuesBuildUtils;
import com.huawei.emailcommon.utility.SubjectFilter;
import com.huawei.exchange.utility.RecoveryUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Parses the Sync response of an email folder: new messages (headers, body as text, HTML or MIME,
 * attachment references), read and flag changes, and deletions, and writes them to the email
 * provider.
 */
public class EmailSyncParser extends AbstractSyncParser {
    private static final String TAG = "EmailSyncParser";
    /**
     * Selects a message row by server id within this mailbox; every query, update and delete here
     * passes the server id and then the mailbox id, in that order.
     */
    private static final String WHERE_SERVER_ID = "syncServerId=? AND mailboxKey=?";

    /** A read, favorite or flags change to a draft, written by the draft extension. */
    public static class DraftChange {
        public long id = -1;
        /**
         * These are boxed types, so each field can hold null as well as a value.
         */
        public Boolean read;
        public Boolean flag;
        public Integer flags;
    }

    /**
     * Extension hooks for responses, draft changes and replaced drafts; getDelServerIds and commit
     * read the state kept here.
     */
    private final HwEmailSyncParserEx mHwEx = HwEmailSyncParserEx.getInstance();
    private final HwEmailSyncParserSmimeEx mSmimeEx = HwEmailSyncParserSmimeEx.getInstance();
    /**
     * When true, every successful add first deletes any row with the same server id in this
     * mailbox, as a fetch does.
     */
    private final boolean mIsRecover;
    /**
     * Holds the messages parsed since the last commit; commit saves and then clears them.
     */
    private final ArrayList<Message> mNewMessages = new ArrayList<>();
    /**
     * Holds the provider operations queued during parsing and applied in commit; commit reuses the
     * same list for the extension's operations.
     */
    private final ArrayList<ContentProviderOperation> mOps = new ArrayList<>();

    /**
     * Goes through the resolver constructor, so recover mode is off.
     */
    public EmailSyncParser(Context context, InputStream in, Mailbox mailbox, Account account)
            throws IOException {
        this(context, context.getContentResolver(), in, mailbox, account);
    }

    /**
     * Works like the first constructor but lets the caller turn recover mode on.
     */
    public EmailSyncParser(Context context, InputStream in, Mailbox mailbox, Account account, boolean isRecover)
            throws IOException {
        super(context, context.getContentResolver(), in, mailbox, account);
        mIsRecover = isRecover;
    }

    public EmailSyncParser(Context context, ContentResolver resolver, InputStream in, Mailbox mailbox,
            Account account) throws IOException {
        super(context, resolver, in, mailbox, account);
        mIsRecover = false;
    }

    /** Server ids of drafts replaced by an upload, for EasUpSyncDraft to delete. */
    public ArrayList<String> getDelServerIds() {
        return mHwEx.getDelServerIds();
    }

    /**
     * Returns the rows of this mailbox with the given server id; the caller must close the
     * returned cursor.
     */
    public Cursor getServerIdCursor(String serverId, String[] projection) {
        return mContentResolver.query(Message.MESSAGE_CONTENT_URI, projection, WHERE_SERVER_ID,
                new String[] {serverId, Long.toString(mMailbox.mId)}, null);
    }

    /** Copies the current MIME value to out, for messages too big to hold in memory. */
    public void saveMimeDataToFile(OutputStream out) throws IOException {
        copyValueTo(out);
    }

    /** Parses the response, then moves the mailbox's recovery state on with its new sync key. */
    @Override
    public boolean parse() throws IOException {
        // Read before parsing, so the update below gets the status as it stood before this
        // response, together with the sync key the mailbox holds after it.
        int oldSyncStatus = RecoveryUtils.getSyncStatus(mMailbox.mId);
        boolean moreAvailable = super.parse();
        RecoveryUtils.updateSyncStatus(mContext, mAccount, mMailbox, mMailbox.mSyncKey, oldSyncStatus);
        return moreAvailable;
    }

    @Override
    public void commandsParser() throws IOException {
        // Loops until the Commands element ends; each handler consumes its own element up to its
        // end tag, and unknown commands are skipped whole.
        while (nextTag(Tags.SYNC_COMMANDS) != END) {
            if (tag == Tags.SYNC_ADD) {
                addParser(Tags.SYNC_ADD);
            } else if (tag == 0x08) { // Change
                changeParser();
            } else if (tag == Tags.SYNC_DELETE || tag == 0x21) { // Delete, SoftDelete
                deleteParser(tag);
            } else {
                skipTag();
            }
        }
    }

    @Override
    public void responsesParser() throws IOException {
        while (nextTag(0x06) != END) {
            // The extension sees each response first; when it returns true it has handled the
            // element and the built-in handling is skipped.
            if (mHwEx.parseResponse(this, true, tag)) {
                continue;
            }
            if (tag == Tags.SYNC_FETCH) {
                // A fetched message arrives whole, and addParser queues a delete of the stored
                // copy before keeping it.
                addParser(Tags.SYNC_FETCH);
            } else {
                skipTag();
            }
        }
    }

    /** A message of this mailbox, to be filled in by propertiesParser. */
    protected Message newMessage() {
        // Each message starts marked completely loaded; a truncated body or a MIME failure later
        // downgrades it to partial.
        Message msg = new Message();
        msg.mMailboxKey = mMailbox.mId;
        msg.mAccountKey = mAccount.mId;
        msg.mFlagLoaded = Message.FLAG_LOADED_COMPLETE;
        return msg;
    }

    private void addParser(int endTag) throws IOException {
        Message msg = newMessage();
        // Defaults to success, so an entry without a Status element is still stored.
        int status = 1;
        while (nextTag(endTag) != END) {
            if (tag == Tags.SYNC_SERVER_ID) {
                msg.mServerId = getValue();
            } else if (tag == 0x0E) { // Status
                status = getValueInt();
            } else if (tag == Tags.SYNC_APPLICATION_DATA) {
                propertiesParser(msg, Tags.SYNC_APPLICATION_DATA);
            } else {
                skipTag();
            }
        }
        // Entries with a failing status or no server id are dropped, and nothing is queued for
        // them.
        if (status != 1 || msg.mServerId == null) {
            return;
        }
        if (endTag == Tags.SYNC_FETCH || mIsRecover) {
            // A fetched (or re-sent) message replaces the partial copy we hold.
            mOps.add(ContentProviderOperation.newDelete(Message.MESSAGE_CONTENT_URI)
                    .withSelection(WHERE_SERVER_ID, new String[] {msg.mServerId, Long.toString(mMailbox.mId)})
                    .build());
        }
        // The message is saved in commit, after the queued deletes have run.
        mNewMessages.add(msg);
    }

    /** Reads the email fields of an ApplicationData (or search or fetch Properties) element. */
    protected void propertiesParser(Message msg, int endTag) throws IOException {
        // Fields arrive in any order and each is stored as it is read, so a later duplicate
        // overwrites an earlier one.
        while (nextTag(endTag) != END) {
            switch (tag) {
                case 150: // To
                    msg.mTo = Address.toHeader(Address.parse(getValue()));
                    break;
                case 151: // Cc
                    msg.mCc = Address.toHeader(Address.parse(getValue()));
                    break;
                case 152: // From
                    Address[] from = Address.parse(getValue());
                    msg.mFrom = Address.toHeader(from);
                    if (from.length > 0) {
                        // The display name is the first sender's personal name, or that sender's
                        // bare address when there is no name; with no sender it is left unset.
                        msg.mDisplayName = from[0].getPersonal() != null ? from[0].getPersonal() : from[0].getAddress();
                    }
                    break;
                case 153: // ReplyTo
                    msg.mReplyTo = Address.toHeader(Address.parse(getValue()));
                    break;
                case 143: // DateReceived
                    msg.mTimeStamp = parseDate(getValue());
                    break;
                case 148: // Subject
                    msg.mSubject = getValue();
                    break;
                case 146: // Importance: 0 low, 1 normal, 2 high
                    // Maps Importance to a priority value: 0 gives 5, 1 gives 3 and 2 gives 1.
                    msg.mEmailPriority = 5 - 2 * getValueInt();
                    break;
                case 149: // Read
                    msg.mFlagRead = getValueInt() == 1;
                    break;
                case 186: // Flag
                    msg.mFlagFavorite = flagParser();
                    break;
                case 181: // ThreadTopic
                    msg.mThreadTopic = getValue();
                    break;
                case 140: // Body (EAS 2.5, plain text)
                    msg.mText = getValue();
                    break;
                case 142: // BodyTruncated
                case 183: // MIMETruncated
                    // Only a value of 1 marks the message partial; 0 keeps the default complete
                    // state.
                    if (getValueInt() == 1) {
                        msg.mFlagLoaded = Message.FLAG_LOADED_PARTIAL;
                    }
                    break;
                case 182: // MIMEData
                    // The MIME data is read as raw bytes and split into text and HTML bodies.
                    mimeParser(msg, getValueBytesForMime());
                    break;
                case 1098: // AirSyncBase Body
                    bodyParser(msg);
                    break;
                case 134: // Attachments
                case 1102:
                    // The tag is passed as the end tag because each of the two Attachments tags
                    // closes with its own code.
                    attachmentsParser(msg, tag);
                    break;
                case 147: // MessageClass
                    String messageClass = getValue();
                    // A prefix match, so any class that starts with the meeting request or cancel
                    // name sets the matching flag.
                    if (messageClass.startsWith("IPM.Schedule.Meeting.Request")) {
                        msg.mFlags |= com.android.mail.providers.Message.FLAG_CALENDAR_INVITE;
                    } else if (messageClass.startsWith("IPM.Schedule.Meeting.Canceled")) {
                        msg.mFlags |= 8; // a cancelled meeting
                    }
                    break;
                case 162: // MeetingRequest
                    meetingRequestParser(msg);
                    break;
                default:
                    skipTag();
            }
        }
        // The snippet comes from the plain text when there is any, otherwise from the HTML; with
        // neither, the snippet is left as it was.
        if (msg.mText != null) {
            msg.mSnippet = TextUtilities.makeSnippetFromPlainText(msg.mText);
        } else if (msg.mHtml != null) {
            msg.mSnippet = TextUtilities.makeSnippetFromHtmlText(msg.mHtml);
        }
        // True only for a non-null, non-empty list, so an empty Attachments element leaves it
        // false.
        msg.mFlagAttachment = msg.mAttachments != null && !msg.mAttachments.isEmpty();
    }

    /**
     * Keeps an invitation's meeting as the message's meeting info (the keys the calendar card reads:
     * UID, TITLE, DTSTART, DTEND, ALLDAY, LOC, ORGMAIL; times as ActiveSync sends them).
     */
    private void meetingRequestParser(Message msg) throws IOException {
        PackedString.Builder info = new PackedString.Builder();
        // Each recognised child becomes one key, and unknown children are skipped.
        while (nextTag(162) != END) {
            switch (tag) {
                case 154: // AllDayEvent
                    info.put("ALLDAY", getValue());
                    break;
                case 177: // StartTime
                    info.put("DTSTART", getValue());
                    break;
                case 158: // EndTime
                    info.put("DTEND", getValue());
                    break;
                case 161: // Location
                    info.put("LOC", getValue());
                    break;
                case 163: // Organizer
                    info.put("ORGMAIL", getValue());
                    break;
                case 180: // GlobalObjId
                    info.put("UID", getValue());
                    break;
                default:
                    skipTag();
            }
        }
        // TITLE is the subject already parsed, so it is only set when Subject came before
        // MeetingRequest in the same element.
        if (msg.mSubject != null) {
            info.put("TITLE", msg.mSubject);
        }
        // Stored as one packed string holding the keys put above.
        msg.mMeetingInfo = info.toString();
    }

    private long parseDate(String value) {
        try {
            // Locks the shared formatter so parses on other threads cannot interleave on it.
            synchronized (Eas.DATE_FORMAT) {
                return Eas.DATE_FORMAT.parse(value).getTime();
            }
        } catch (ParseException e) {
            LogUtils.warn(TAG, "Bad date %s", value);
            // A date that cannot be parsed falls back to the current time instead of failing the
            // sync.
            return System.currentTimeMillis();
        }
    }

    private boolean flagParser() throws IOException {
        boolean flagged = false;
        // Only FlagStatus 2 counts as flagged; any other status, or none at all, gives false.
        while (nextTag(186) != END) {
            if (tag == 187) { // FlagStatus: 2 is flagged
                flagged = getValueInt() == 2;
            } else {
                skipTag();
            }
        }
        return flagged;
    }

    private void bodyParser(Message msg) throws IOException {
        // Type defaults to 1, so a Body without a Type is read as plain text.
        String type = "1";
        byte[] data = null;
        while (nextTag(1098) != END) {
            if (tag == 1094) { // Type
                type = getValue();
            } else if (tag == 1099) { // Data
                data = getValueBytes();
            } else if (tag == 1101) { // Truncated
                if (getValue().equals("1")) {
                    msg.mFlagLoaded = Message.FLAG_LOADED_PARTIAL;
                }
            } else {
                skipTag();
            }
        }
        // Without Data neither body is touched, though Truncated may already have marked the
        // message partial.
        if (data == null) {
            return;
        }
        // Type 4 is MIME and type 2 is HTML; any other type is decoded as UTF-8 plain text.
        if ("4".equals(type)) {
            mimeParser(msg, data);
        } else if ("2".equals(type)) {
            msg.mHtml = new String(data, java.nio.charset.StandardCharsets.UTF_8);
        } else {
            msg.mText = new String(data, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Takes the text and HTML bodies out of a MIME message. */
    private void mimeParser(Message msg, byte[] mime) {
        try {
            // Parsed from an in-memory copy, so the whole MIME body is held in memory.
            MimeMessage mimeMessage = new MimeMessage(new ByteArrayInputStream(mime));
            mSmimeEx.mimeBodyParser(mimeMessage, msg, mime, null);
            ArrayList<Part> viewables = new ArrayList<>();
            ArrayList<Part> attachments = new ArrayList<>();
            // Splits the message into viewable parts and attachments; only the viewable parts are
            // used below.
            MimeUtility.collectParts(mimeMessage, viewables, attachments);
            StringBuilder text = new StringBuilder();
            StringBuilder html = new StringBuilder();
            for (Part part : viewables) {
                String content = MimeUtility.getTextFromPart(part);
                if (content == null) {
                    continue;
                }
                String mimeType = part.getMimeType();
                // Parts whose type starts with text/html go to the HTML body and all others to the
                // text body; several parts of one kind are joined in order.
                if (mimeType != null && mimeType.toLowerCase(java.util.Locale.US).startsWith("text/html")) {
                    html.append(content);
                } else {
                    text.append(content);
                }
            }
            // An empty builder becomes null, so a message with only HTML parts has no text body.
            msg.mText = text.length() > 0 ? text.toString() : null;
            msg.mHtml = html.length() > 0 ? html.toString() : null;
            if (msg.mText == null && msg.mHtml == null) {
                // no text part (an S/MIME mail is decoded when opened): the mail still gets a body
                msg.mText = "";
            }
        } catch (IOException | MessagingException e) {
            LogUtils.warn(TAG, "Cannot parse MIME body of %s: %s", msg.mServerId, e.getMessage());
            // A MIME body that cannot be parsed keeps any bodies set earlier and marks the message
            // partial instead of failing the sync.
            msg.mFlagLoaded = Message.FLAG_LOADED_PARTIAL;
        }
    }

    private void attachmentsParser(Message msg, int endTag) throws IOException {
        while (nextTag(endTag) != END) {
            // Both attachment tags are accepted; the inner loop ends on whichever tag opened this
            // attachment.
            if (tag == 133 || tag == 1103) { // Attachment
                EmailContent.Attachment att = new EmailContent.Attachment();
                att.mAccountKey = mAccount.mId;
                int attTag = tag;
                while (nextTag(attTag) != END) {
                    switch (tag) {
                        case 135: // AttName (2.5: the location)
                        case 1105: // FileReference
                            att.mLocation = getValue();
                            break;
                        case 144: // DisplayName
                        case 1104:
                            att.mFileName = getValue();
                            break;
                        case 136: // AttSize
                        case 1100: // EstimatedDataSize
                            att.mSize = getValueInt();
                            break;
                        case 1107: // ContentId
                            att.mContentId = getValue();
                            break;
                        default:
                            skipTag();
                    }
                }
                // Without a display name, the file reference or location stands in as the file
                // name.
                if (att.mFileName == null) {
                    att.mFileName = att.mLocation;
                }
                // The MIME type is derived from the file name's extension.
                att.mMimeType = inferMimeType(att.mFileName);
                if (msg.mAttachments == null) {
                    msg.mAttachments = new ArrayList<>();
                }
                msg.mAttachments.add(att);
                // Adds up the sizes of all attachments of the message.
                msg.mAttachmentSize += att.mSize;
            } else {
                skipTag();
            }
        }
    }

    private static String inferMimeType(String name) {
        // Uses the text after the last dot, lower-cased, so Report.PDF looks up pdf; a null name,
        // no dot or an unknown extension gives application/octet-stream.
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String type = dot < 0 ? null : android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(java.util.Locale.US));
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Subject and body are kept on the change object, which the extension receives only for drafts
     * that came with a body.
     */
    private void changeParser() throws IOException {
        String serverId = null;
        Message change = new Message();
        // These record whether Read and Flag appeared, so an absent field is not written as false.
        boolean hasRead = false;
        boolean hasFlag = false;
        while (nextTag(0x08) != END) {
            if (tag == Tags.SYNC_SERVER_ID) {
                serverId = getValue();
            } else if (tag == Tags.SYNC_APPLICATION_DATA) {
                while (nextTag(Tags.SYNC_APPLICATION_DATA) != END) {
                    if (tag == 149) {
                        change.mFlagRead = getValueInt() == 1;
                        hasRead = true;
                    } else if (tag == 186) {
                        change.mFlagFavorite = flagParser();
                        hasFlag = true;
                    } else if (tag == 148) {
                        change.mSubject = getValue();
                    } else if (tag == 1098) {
                        bodyParser(change);
                    } else {
                        skipTag();
                    }
                }
            } else {
                skipTag();
            }
        }
        // A Change without a ServerId cannot be matched to a row and is ignored.
        if (serverId == null) {
            return;
        }
        change.mServerId = serverId;
        if (mMailbox.mType == Mailbox.TYPE_DRAFTS && (change.mText != null || change.mHtml != null)) {
            mHwEx.parseChangeDraft(change);
        }
        ContentValues cv = new ContentValues();
        if (hasRead) {
            cv.put("flagRead", change.mFlagRead);
        }
        if (hasFlag) {
            cv.put("flagFavorite", change.mFlagFavorite);
        }
        // No update is queued when neither Read nor Flag was sent.
        if (cv.size() > 0) {
            mOps.add(ContentProviderOperation.newUpdate(Message.MESSAGE_CONTENT_URI).withValues(cv)
                    .withSelection(WHERE_SERVER_ID, new String[] {serverId, Long.toString(mMailbox.mId)})
                    .build());
        }
    }

    private void deleteParser(int endTag) throws IOException {
        // Each ServerId in the element queues its own delete, so one element can remove several
        // rows.
        while (nextTag(endTag) != END) {
            if (tag == Tags.SYNC_SERVER_ID) {
                mOps.add(ContentProviderOperation.newDelete(Message.MESSAGE_CONTENT_URI)
                        .withSelection(WHERE_SERVER_ID, new String[] {getValue(), Long.toString(mMailbox.mId)})
                        .build());
            } else {
                skipTag();
            }
        }
    }

    @Override
    public void commit() throws IOException {
        try {
            // The first batch applies the deletes and updates queued while parsing, before the
            // extension runs.
            if (!mOps.isEmpty()) {
                mContentResolver.applyBatch(EmailContent.AUTHORITY, mOps);
                mOps.clear();
            }
            // The extension appends its operations to the now empty list, and the second batch
            // applies them.
            mHwEx.handleUpSyncAdd(mContentResolver, mOps, 1);
            mHwEx.handleDraftChange(mContentResolver, mOps, 1);
            if (!mOps.isEmpty()) {
                mContentResolver.applyBatch(EmailContent.AUTHORITY, mOps);
                mOps.clear();
            }
        } catch (RemoteException | OperationApplicationException e) {
            // Provider failures surface as an IOException; on this path no new message is saved.
            throw new IOException("Cannot save sync changes", e);
        }
        // after a bad sync key, mails held here take the server ids of their server copies
        RecoveryUtils.recoveryMessages(mContext, mMailbox.mId, mNewMessages);
        // Builds a filter over the reply and forward subject labels, which the sort values of each
        // new message use.
        SubjectFilter filter = new SubjectFilter(mContext.getResources(), R.string.reply_subject_label,
                R.string.forward_subject_label);
        for (Message msg : mNewMessages) {
            SortValuesBuildUtils.buildSortValues(msg, mMailbox.mType, filter);
        }
        // New mail joins its conversation and its chat, as IMAP and POP3 mail does.
        AggregationStrategy.updateAggregationId(mContext, mNewMessages, mMailbox.mType);
        // Each message is inserted only after both batches, so the deletes by server id queued for
        // fetched or recovered adds run before the new copy exists.
        for (Message msg : mNewMessages) {
            msg.save(mContext);
        }
        mSmimeEx.postCommit(this, mNewMessages, mContext);
        LogUtils.info(TAG, "commit: %d new messages in mailbox %d", mNewMessages.size(), mMailbox.mId);
        // Cleared so a later commit does not save the same messages again.
        mNewMessages.clear();
    }

    @Override
    protected void wipe() {
        // Removes every message row of this mailbox.
        mContentResolver.delete(Message.MESSAGE_CONTENT_URI, "mailboxKey=?",
                new String[] {Long.toString(mMailbox.mId)});
    }
}
