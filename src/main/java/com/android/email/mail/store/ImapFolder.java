/*
 * Represents one IMAP mailbox on a connection borrowed from the owning store and turns folder
 * operations into IMAP commands: SELECT, STATUS, CREATE, UID SEARCH, UID FETCH, APPEND, UID COPY,
 * UID STORE and EXPUNGE. Most operations need a successful open first, and checkOpen enforces
 * that; exists and create instead borrow a connection and pool it again afterwards. Messages come
 * back as empty ImapMessage shells from a UID search, and fetch fills them in. parseBodyStructure
 * tags each leaf part with its IMAP section, and a later fetch uses that tag to download one part.
 * Any IOException goes through ioExceptionHandler, which drops the connection and closes the
 * folder.
 */
package com.android.email.mail.store;

import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.mail.store.ImapStore.ImapMessage;
import com.android.email.mail.store.imap.ImapElement;
import com.android.email.mail.store.imap.ImapList;
import com.android.email.mail.store.imap.ImapResponse;
import com.android.email.mail.store.imap.ImapString;
import com.android.emailcommon.internet.MimeBodyPart;
import com.android.emailcommon.internet.MimeHeader;
import com.android.emailcommon.internet.MimeMultipart;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.FetchProfile;
import com.android.emailcommon.mail.Flag;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.SearchParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A selected IMAP mailbox. */
public class ImapFolder extends Folder {
    private static final String TAG = "ImapFolder";
    /**
     * Multiline and case-insensitive, so it finds the header at the start of any line in a part's
     * fetched .MIME header block and captures a token such as base64 or quoted-printable.
     */
    private static final Pattern CONTENT_TRANSFER_ENCODING = Pattern.compile(
            "(?im)^Content-Transfer-Encoding:\\s*([\\w-]+)");
    /**
     * The same four flags that setFlags and handleFetchResponse translate to and from IMAP system
     * flags.
     */
    private static final Flag[] PERMANENT_FLAGS = {Flag.DELETED, Flag.SEEN, Flag.FLAGGED, Flag.ANSWERED};

    private final ImapStore mStore;
    private final String mName;
    /**
     * Null whenever the folder is closed; open and close swap it under synchronized(this).
     */
    private ImapConnection mConnection;
    private OpenMode mMode;
    /**
     * Stays -1 until a SELECT reports EXISTS, and goes back to -1 on every close.
     */
    private int mMessageCount = -1;
    /**
     * Set by a successful SELECT or STATUS and cleared when SELECT is rejected; isOpen also needs
     * it.
     */
    private boolean mExists;
    private boolean mKeepAlive = true;
    /**
     * Used only in the debug log written when a single part finishes loading.
     */
    private long mAttId = -1;
    /**
     * Separate from the listener passed to fetch: it gets attachment progress rather than
     * per-message callbacks.
     */
    private MessageRetrievalListener mListener;
    /** The mailbox row filled in by ImapStore.updateFolders. */
    Mailbox mMailbox;

    public ImapFolder(ImapStore store, String name) {
        mStore = store;
        mName = name;
    }

    /** Whether the connection goes back to the pool on close (true) or is closed. */
    public void setKeepAlive(boolean keepAlive) {
        mKeepAlive = keepAlive;
    }

    /** The attachment being downloaded, or -1. */
    public void setAttId(long attId) {
        mAttId = attId;
    }

    /** Told of download progress of single parts. */
    public void setListener(MessageRetrievalListener listener) {
        mListener = listener;
    }

    /**
     * The store's path prefix is applied before quoting; SELECT, STATUS, CREATE, APPEND and the
     * UID COPY target all use this form.
     */
    private String encodedName() {
        return ImapConnection.quote(ImapStore.encodeFolderName(mName, mStore.mPathPrefix));
    }

    @Override
    public void open(OpenMode mode) throws MessagingException {
        // mMode holds what the server granted, not what was asked for, so this shortcut is taken
        // only when the two agree. An IOException during NOOP closes the folder and falls through
        // to a fresh SELECT instead of failing.
        if (isOpen() && mMode == mode) {
            try {
                mConnection.executeSimpleCommand("NOOP", false);
                return;
            } catch (IOException ioe) {
                ioExceptionHandler(ioe);
            }
        }
        // Any previous connection is pooled or closed before a new one is taken, so the folder
        // never holds two.
        synchronized (this) {
            if (mConnection != null) {
                close(false);
            }
            mConnection = mStore.getConnection();
        }
        try {
            List<ImapResponse> responses = mConnection.executeSimpleCommand("SELECT " + encodedName(), false);
            // Starts as READ_WRITE and is lowered only when the tagged OK carries a READ-ONLY
            // response code.
            mMode = OpenMode.READ_WRITE;
            int messageCount = -1;
            for (ImapResponse response : responses) {
                // An untagged reply like "* 23 EXISTS" has the count at element 0 and the keyword
                // at element 1, giving 23.
                if (response.isDataResponse(1, "EXISTS")) {
                    messageCount = response.getStringOrEmpty(0).getNumberOrZero();
                } else if (response.isOk() && response.getResponseCodeOrEmpty().is(0, "READ-ONLY")) {
                    mMode = OpenMode.READ_ONLY;
                }
            }
            // A SELECT whose replies have no EXISTS line is rejected, so the count is never left
            // at -1 after a successful open.
            if (messageCount == -1) {
                throw new MessagingException("Did not find message count during select");
            }
            mMessageCount = messageCount;
            mExists = true;
        } catch (ImapConnection.ImapCommandException e) {
            // A NO or BAD reply, for example for a mailbox that is not on the server, marks the
            // folder missing and releases the connection before failing.
            mExists = false;
            close(false);
            throw new MessagingException("Can't open mailbox: " + e.getMessage());
        } catch (IOException ioe) {
            throw ioExceptionHandler(ioe);
        }
    }

    @Override
    public boolean isOpen() {
        // All three must hold: a successful SELECT, a connection, and a connection that is still
        // open.
        return mExists && mConnection != null && mConnection.isOpen();
    }

    @Override
    public OpenMode getMode() {
        return mMode;
    }

    @Override
    public void close(boolean expunge) {
        // An expunge failure is only logged, so the connection is still released below.
        if (expunge) {
            try {
                expunge();
            } catch (MessagingException e) {
                LogUtils.warn(TAG, "close: expunge failed " + e);
            }
        }
        mMessageCount = -1;
        synchronized (this) {
            if (mConnection != null) {
                // Keep-alive connections go back to the store's pool for reuse; otherwise the
                // socket is closed.
                if (mKeepAlive) {
                    mStore.poolConnection(mConnection);
                } else {
                    mConnection.close();
                }
                mConnection = null;
            }
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public boolean exists() throws MessagingException {
        // Only a positive answer is cached; a missing folder is asked about again on every call.
        if (mExists) {
            return true;
        }
        // When the folder is not open, a connection is borrowed from the store, and the finally
        // block pools it again only if the folder still has none of its own.
        ImapConnection connection = mConnection != null ? mConnection : mStore.getConnection();
        try {
            // STATUS serves only as an existence test: any NO or BAD reply means the mailbox is
            // absent.
            connection.executeSimpleCommand("STATUS " + encodedName() + " (UIDVALIDITY)", false);
            mExists = true;
            return true;
        } catch (ImapConnection.ImapCommandException e) {
            return false;
        } catch (IOException ioe) {
            throw ioExceptionHandler(ioe);
        } finally {
            if (mConnection == null) {
                mStore.poolConnection(connection);
            }
        }
    }

    @Override
    public boolean create(FolderType type) throws MessagingException {
        // Same borrow-and-return pattern as exists; a rejected CREATE returns false rather than
        // throwing.
        ImapConnection connection = mConnection != null ? mConnection : mStore.getConnection();
        try {
            connection.executeSimpleCommand("CREATE " + encodedName(), false);
            return true;
        } catch (ImapConnection.ImapCommandException e) {
            return false;
        } catch (IOException ioe) {
            throw ioExceptionHandler(ioe);
        } finally {
            if (mConnection == null) {
                mStore.poolConnection(connection);
            }
        }
    }

    @Override
    public int getMessageCount() {
        return mMessageCount;
    }

    private void checkOpen() throws MessagingException {
        if (!isOpen()) {
            throw new MessagingException("Folder " + mName + " is not open.");
        }
    }

    /** Runs a UID SEARCH and returns the UIDs found. */
    String[] searchForUids(String searchCriteria) throws MessagingException {
        // UIDs from every untagged "* SEARCH 4 9 12" line are collected in order, giving
        // ["4","9","12"]. Element 0 is the keyword and empty entries are skipped. A rejected
        // search yields an empty array instead of an exception.
        checkOpen();
        try {
            ArrayList<String> uids = new ArrayList<String>();
            for (ImapResponse response : mConnection.executeSimpleCommand("UID SEARCH " + searchCriteria, false)) {
                if (response.isDataResponse(0, "SEARCH")) {
                    for (int i = 1; i < response.size(); i++) {
                        ImapString s = response.getStringOrEmpty(i);
                        if (!s.isEmpty()) {
                            uids.add(s.getString());
                        }
                    }
                }
            }
            return uids.toArray(new String[0]);
        } catch (ImapConnection.ImapCommandException e) {
            return new String[0];
        } catch (IOException ioe) {
            throw ioExceptionHandler(ioe);
        }
    }

    @Override
    public Message getMessage(String uid) throws MessagingException {
        // Only the exact UID counts as a match. The returned shell holds no fetched data.
        for (String u : searchForUids("UID " + uid)) {
            if (u.equals(uid)) {
                return new ImapMessage(uid, this);
            }
        }
        return null;
    }

    @Override
    public Message[] getMessages(int start, int end, MessageRetrievalListener listener)
            throws MessagingException {
        // Both ends are 1-based and inclusive. "1:50" here is a message sequence set, not a UID
        // range, but the results are UIDs; for example getMessages(1, 50) sends "UID SEARCH 1:50
        // NOT DELETED".
        if (start < 1 || end < 1 || end < start) {
            throw new MessagingException(String.format(Locale.US, "Invalid range: %d %d", start, end));
        }
        return getMessagesInternal(searchForUids(start + ":" + end + " NOT DELETED"), listener);
    }

    /** Messages whose sender, recipients, subject or text contain the filter. */
    @Override
    public Message[] getMessages(SearchParams params, MessageRetrievalListener listener)
            throws MessagingException {
        // A null filter searches for the empty string. Three ORs join four keys, so an ASCII
        // filter matches sender, recipient, subject or body text in one quoted command.
        String filter = params.mFilter == null ? "" : params.mFilter;
        String criteria;
        if (StandardCharsets.US_ASCII.newEncoder().canEncode(filter)) {
            String q = ImapConnection.quote(filter);
            criteria = "OR OR OR FROM " + q + " TO " + q + " SUBJECT " + q + " TEXT " + q;
        } else {
            criteria = searchWithLiteral(filter);
        }
        return getMessagesInternal(searchForUids(criteria), listener);
    }

    /** UTF-8 search terms go as literals after CHARSET UTF-8. */
    private String searchWithLiteral(String filter) throws MessagingException {
        // Two round trips: the first sends each term as an IMAP literal, waits for the server's
        // "+" before every literal, and searches only SUBJECT or TEXT. It returns a criteria
        // string rather than UIDs, which getMessages passes back to searchForUids. For a 6-byte
        // UTF-8 filter it sends "...OR SUBJECT {6}", the bytes, " TEXT {6}" CRLF, the bytes, then
        // CRLF.
        byte[] bytes = filter.getBytes(StandardCharsets.UTF_8);
        try {
            mConnection.sendCommand("UID SEARCH CHARSET UTF-8 OR SUBJECT {" + bytes.length + "}", false);
            waitForContinuation();
            OutputStream out = mConnection.getOutputStream();
            out.write(bytes);
            out.write((" TEXT {" + bytes.length + "}\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            waitForContinuation();
            out.write(bytes);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            StringBuilder uids = new StringBuilder();
            for (ImapResponse response : mConnection.getCommandResponses()) {
                if (response.isDataResponse(0, "SEARCH")) {
                    for (int i = 1; i < response.size(); i++) {
                        uids.append(uids.length() == 0 ? "" : ",").append(response.getStringOrEmpty(i).getString());
                    }
                }
            }
            // No hits becomes "UID 0", which matches nothing because IMAP UIDs start at 1, so the
            // second search returns an empty result.
            return uids.length() == 0 ? "UID 0" : "UID " + uids;
        } catch (IOException ioe) {
            throw ioExceptionHandler(ioe);
        }
    }

    /**
     * Reads replies until a "+" continuation request, discarding untagged ones. A tagged reply
     * means the server ended the command before taking the literal, and its text becomes the
     * exception.
     */
    private void waitForContinuation() throws IOException, MessagingException {
        ImapResponse response;
        do {
            response = mConnection.readResponse();
            if (response.isTagged()) {
                throw new MessagingException(response.getStatusResponseTextOrEmpty().getString());
            }
        } while (!response.isContinuationRequest());
    }

    /**
     * Builds shells only and sends no command; the listener is told about each one in UID order.
     */
    private Message[] getMessagesInternal(String[] uids, MessageRetrievalListener listener) {
        Message[] messages = new Message[uids.length];
        for (int i = 0; i < uids.length; i++) {
            messages[i] = new ImapMessage(uids[i], this);
            if (listener != null) {
                listener.messageRetrieved(messages[i]);
            }
        }
        return messages;
    }

    @Override
    public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener)
            throws MessagingException {
        // Null entries are skipped, and the map keyed by UID lets each FETCH reply, in whatever
        // order it arrives, find its message.
        if (messages == null || messages.length == 0) {
            return;
        }
        checkOpen();
        HashMap<String, Message> messageMap = new HashMap<String, Message>();
        StringBuilder uids = new StringBuilder();
        for (Message m : messages) {
            if (m == null) {
                continue;
            }
            messageMap.put(m.getUid(), m);
            uids.append(uids.length() == 0 ? "" : ",").append(m.getUid());
        }
        if (uids.length() == 0) {
            return;
        }
        ArrayList<String> items = new ArrayList<String>();
        // UID is always requested because the reply loop matches messages by it.
        items.add("UID");
        if (fp.contains(FetchProfile.Item.FLAGS)) {
            items.add("FLAGS");
        }
        if (fp.contains(FetchProfile.Item.ENVELOPE)) {
            items.add("INTERNALDATE");
            items.add("RFC822.SIZE");
            // PEEK leaves \Seen untouched, and only the listed headers are downloaded.
            items.add("BODY.PEEK[HEADER.FIELDS (date subject from content-type to cc bcc"
                    + " reply-to message-id references in-reply-to x-priority)]");
        }
        if (fp.contains(FetchProfile.Item.STRUCTURE)) {
            items.add("BODYSTRUCTURE");
        }
        if (fp.contains(FetchProfile.Item.BODY)) {
            items.add("BODY.PEEK[]");
        }
        // partId is the section stored by parseBodyStructure, such as "2.1", or "TEXT" for a
        // single-part message. A MIME section exists only for numbered parts, so TEXT gets none.
        Part fetchPart = fp.getFirstPart();
        String partId = null;
        if (fetchPart != null) {
            String[] storeData = fetchPart.getHeader(MimeHeader.HEADER_ANDROID_ATTACHMENT_STORE_DATA);
            if (storeData != null) {
                partId = storeData[0];
                items.add("BODY.PEEK[" + partId + "]");
                if (!"TEXT".equals(partId)) {
                    // The part's own header tells how its data is encoded.
                    items.add("BODY.PEEK[" + partId + ".MIME]");
                }
            }
        }
        try {
            // For example, STRUCTURE plus FLAGS on two messages sends "UID FETCH 4,9 (UID FLAGS
            // BODYSTRUCTURE)".
            String tag = mConnection.sendCommand("UID FETCH " + uids + " (" + TextUtils.join(" ", items) + ")", false);
            ImapResponse response;
            // In a do-while, continue jumps to the loop test, so reading stops at this command's
            // tagged reply even when that reply is skipped. "* 3 FETCH (...)" has FETCH at element
            // 1 and its data list at element 2, and replies for unknown UIDs are ignored.
            do {
                response = mConnection.readResponse();
                if (!response.isDataResponse(1, "FETCH")) {
                    continue;
                }
                ImapList fetchList = response.getListOrEmpty(2);
                Message message = messageMap.get(fetchList.getKeyedStringOrEmpty("UID").getString());
                if (message == null) {
                    continue;
                }
                handleFetchResponse(message, fetchList, fp, fetchPart, partId);
                if (listener != null) {
                    listener.messageRetrieved(message);
                }
            } while (!response.isTagged() || !tag.equals(response.getTag()));
            // A NO or BAD completion throws only after the data replies that already arrived have
            // been applied.
            if (!response.isOk()) {
                throw new MessagingException(response.getStatusResponseTextOrEmpty().getString());
            }
        } catch (IOException ioe) {
            throw ioExceptionHandler(ioe);
        }
    }

    private void handleFetchResponse(Message message, ImapList fetchList, FetchProfile fp,
            Part fetchPart, String partId) throws IOException, MessagingException {
        // Messages that are not ImapMessage receive only the structure and single-part data.
        ImapMessage imapMessage = message instanceof ImapMessage ? (ImapMessage) message : null;
        if (fp.contains(FetchProfile.Item.FLAGS) && imapMessage != null) {
            ImapList flags = fetchList.getKeyedListOrEmpty("FLAGS");
            // Flags missing from the reply are cleared, so the local flags end up matching the
            // server's set.
            imapMessage.setFlagInternal(Flag.SEEN, flags.contains("\\Seen"));
            imapMessage.setFlagInternal(Flag.ANSWERED, flags.contains("\\Answered"));
            imapMessage.setFlagInternal(Flag.FLAGGED, flags.contains("\\Flagged"));
            imapMessage.setFlagInternal(Flag.DELETED, flags.contains("\\Deleted"));
        }
        if (fp.contains(FetchProfile.Item.ENVELOPE) && imapMessage != null) {
            imapMessage.setInternalDate(parseInternalDate(
                    fetchList.getKeyedStringOrEmpty("INTERNALDATE").getString()));
            imapMessage.setSize(fetchList.getKeyedStringOrEmpty("RFC822.SIZE").getNumberOrZero());
            // The reply key is "BODY[HEADER.FIELDS (...)]", so the lookup matches on the prefix.
            ImapString header = fetchList.getKeyedStringOrEmpty("BODY[HEADER", true);
            if (!header.isEmpty()) {
                imapMessage.parse(header.getAsStream());
            }
        }
        if (fp.contains(FetchProfile.Item.STRUCTURE)) {
            ImapList bs = fetchList.getKeyedListOrEmpty("BODYSTRUCTURE");
            if (!bs.isEmpty()) {
                parseBodyStructure(bs, message, "TEXT");
            }
        }
        if (fp.contains(FetchProfile.Item.BODY) && imapMessage != null) {
            ImapString body = fetchList.getKeyedStringOrEmpty("BODY[]", true);
            if (!body.isEmpty()) {
                // The size and internal date from the ENVELOPE items are saved before parsing the
                // full body and put back afterwards, so any values parse sets are replaced.
                int size = imapMessage.getSize();
                Date date = imapMessage.getInternalDate();
                imapMessage.parse(body.getAsStream());
                imapMessage.setSize(size);
                imapMessage.setInternalDate(date);
            }
        }
        if (fetchPart != null && partId != null) {
            ImapString data = fetchList.getKeyedStringOrEmpty("BODY[" + partId + "]", true);
            // The part's own Content-Transfer-Encoding header is used, falling back to 7bit. A
            // value found in the fetched .MIME block overrides it; for example
            // "Content-Transfer-Encoding: base64" there selects base64.
            String[] encodings = fetchPart.getHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING);
            String encoding = encodings == null ? "7bit" : encodings[0];
            Matcher m = CONTENT_TRANSFER_ENCODING.matcher(
                    fetchList.getKeyedStringOrEmpty("BODY[" + partId + ".MIME]", true).getString());
            if (m.find()) {
                encoding = m.group(1);
            }
            Body body = MimeUtility.decodeBody(data.getAsStream(), encoding);
            fetchPart.setBody(body);
            // Progress is reported once, as 100, after the part has been decoded and attached.
            if (mListener != null) {
                LogUtils.debug(TAG, "part loaded for attachment " + mAttId);
                mListener.loadAttachmentProgress(100);
            }
        }
    }

    /**
     * Locale.US keeps English month abbreviations regardless of the device locale. Text that
     * cannot be parsed gives a null date rather than an error.
     */
    private static Date parseInternalDate(String s) {
        try {
            return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US).parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Builds the part tree from a BODYSTRUCTURE list, giving each leaf its IMAP section in
     * X-Android-Attachment-StoreData.
     */
    private static void parseBodyStructure(ImapList bs, Part part, String id)
            throws MessagingException {
        // A list in the first element marks a multipart. Children are read until the first
        // non-list element, which is the subtype. Under the top level ("TEXT") children are
        // numbered "1", "2"; under child "2" they become "2.1", "2.2".
        if (bs.getElementOrNone(0) != null && bs.getElementOrNone(0).isList()) {
            MimeMultipart mp = new MimeMultipart();
            int i = 0;
            for (; i < bs.size(); i++) {
                ImapElement e = bs.getElementOrNone(i);
                if (!e.isList()) {
                    break;
                }
                MimeBodyPart bp = new MimeBodyPart();
                parseBodyStructure((ImapList) e, bp, "TEXT".equals(id) ? Integer.toString(i + 1)
                        : id + "." + (i + 1));
                mp.addBodyPart(bp);
            }
            mp.setSubType(bs.getStringOrEmpty(i).getString().toLowerCase(Locale.US));
            part.setBody(mp);
            return;
        }
        // Single-part fields by position: 0 type, 1 subtype, 2 parameter pairs, 3 content id, 5
        // encoding, 6 size. For example ("text" "plain" ("charset" "utf-8") NIL NIL "7bit" 120
        // ...) gives text/plain with charset="utf-8", encoding 7bit and size 120.
        String type = bs.getStringOrEmpty(0).getString().toLowerCase(Locale.US);
        String subType = bs.getStringOrEmpty(1).getString().toLowerCase(Locale.US);
        StringBuilder contentType = new StringBuilder(type + "/" + subType);
        ImapList params = bs.getListOrEmpty(2);
        // Parameters are read as name/value pairs; i + 1 < size drops a trailing name that has no
        // value.
        for (int i = 0; i + 1 < params.size(); i += 2) {
            contentType.append(";\n ").append(params.getStringOrEmpty(i).getString().toLowerCase(Locale.US))
                    .append("=\"").append(params.getStringOrEmpty(i + 1).getString()).append('"');
        }
        part.setHeader(MimeHeader.HEADER_CONTENT_TYPE, contentType.toString());
        ImapString cid = bs.getStringOrEmpty(3);
        if (!cid.isEmpty()) {
            part.setHeader(MimeHeader.HEADER_CONTENT_ID, cid.getString());
        }
        int size = bs.getStringOrEmpty(6).getNumberOrZero();
        ImapString encoding = bs.getStringOrEmpty(5);
        if (!encoding.isEmpty()) {
            part.setHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING, encoding.getString());
        }
        // The disposition follows the MD5 extension field: at 9 for text/* (after the line
        // count), at 11 for message/rfc822 (after envelope, body and lines) and at 8 otherwise.
        int dispIndex = "text".equals(type) ? 9 : ("message".equals(type) && "rfc822".equals(subType)) ? 11 : 8;
        ImapList disposition = bs.getListOrEmpty(dispIndex);
        if (!disposition.isEmpty()) {
            StringBuilder d = new StringBuilder(disposition.getStringOrEmpty(0).getString().toLowerCase(Locale.US));
            ImapList dparams = disposition.getListOrEmpty(1);
            for (int i = 0; i + 1 < dparams.size(); i += 2) {
                d.append(";\n ").append(dparams.getStringOrEmpty(i).getString().toLowerCase(Locale.US))
                        .append("=\"").append(dparams.getStringOrEmpty(i + 1).getString()).append('"');
            }
            // If the disposition has no size parameter, the byte count from field 6 is added.
            if (MimeUtility.getHeaderParameter(d.toString(), "size") == null) {
                d.append(";\n size=").append(size);
            }
            part.setHeader(MimeHeader.HEADER_CONTENT_DISPOSITION, d.toString());
        }
        // The size is stored only on body parts; a top-level message passed in here does not get
        // it.
        if (part instanceof MimeBodyPart) {
            ((MimeBodyPart) part).setSize(size);
        }
        // The section id goes into both the header and the extended header; fetch reads it back
        // with getHeader to build BODY.PEEK[id].
        part.setHeader(MimeHeader.HEADER_ANDROID_ATTACHMENT_STORE_DATA, id);
        part.setExtendedHeader(MimeHeader.HEADER_ANDROID_ATTACHMENT_STORE_DATA, id);
    }

    @Override
    public void appendMessages(Message[] messages) throws MessagingException {
        // Each message is serialized to memory first so the literal length is known before
        // sending; \Seen is the only flag carried over. For example, APPEND "INBOX" (\SEEN)
        // {1234}.
        checkOpen();
        try {
            for (Message message : messages) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                message.writeTo(bytes);
                String flags = message.isSet(Flag.SEEN) ? " (\\SEEN)" : "";
                mConnection.sendCommand("APPEND " + encodedName() + flags + " {" + bytes.size() + "}", false);
                waitForContinuation();
                OutputStream out = mConnection.getOutputStream();
                bytes.writeTo(out);
                out.write('\r');
                out.write('\n');
                out.flush();
                List<ImapResponse> responses = mConnection.getCommandResponses();
                // The last response is the tagged completion, and in an [APPENDUID validity uid]
                // code the new UID is element 2.
                ImapResponse tagged = responses.get(responses.size() - 1);
                ImapList code = tagged.getResponseCodeOrEmpty();
                if (code.is(0, "APPENDUID")) {
                    message.setUid(code.getStringOrEmpty(2).getString());
                    continue;
                }
                // Without APPENDUID, the new UID is recovered by searching on Message-ID and
                // taking the last hit. With no Message-ID or no hit, the UID stays unchanged.
                String messageId = message.getMessageId();
                if (!TextUtils.isEmpty(messageId)) {
                    String[] uids = searchForUids("HEADER MESSAGE-ID " + ImapConnection.quote(messageId));
                    if (uids.length > 0) {
                        message.setUid(uids[uids.length - 1]);
                    }
                }
            }
        } catch (IOException ioe) {
            throw ioExceptionHandler(ioe);
        }
    }

    /**
     * Skips null messages and null UIDs; the result may be empty.
     */
    private static String joinUids(Message[] messages) {
        StringBuilder sb = new StringBuilder();
        for (Message m : messages) {
            if (m != null && m.getUid() != null) {
                sb.append(sb.length() == 0 ? "" : ",").append(m.getUid());
            }
        }
        return sb.toString();
    }

    @Override
    public void copyMessages(Message[] messages, Folder folder, MessageUpdateCallbacks callbacks)
            throws MessagingException {
        checkOpen();
        try {
            // The target must be an ImapFolder, since the cast fails otherwise, and it is named by
            // its own encoded name.
            List<ImapResponse> responses = mConnection.executeSimpleCommand("UID COPY " + joinUids(messages)
                    + " " + ((ImapFolder) folder).encodedName(), false);
            ImapList code = responses.get(responses.size() - 1).getResponseCodeOrEmpty();
            if (callbacks == null || !code.is(0, "COPYUID")) {
                return;
            }
            // In [COPYUID validity src dst], elements 2 and 3 are matched by position after
            // expansion. For example, src "3,5:7" and dst "20:23" map UID 5 (index 1) to 21.
            List<String> src = expandUidSet(code.getStringOrEmpty(2).getString());
            List<String> dst = expandUidSet(code.getStringOrEmpty(3).getString());
            for (Message m : messages) {
                int i = src.indexOf(m.getUid());
                if (i >= 0 && i < dst.size()) {
                    callbacks.onMessageUidChange(m, dst.get(i));
                }
            }
        } catch (IOException ioe) {
            throw ioExceptionHandler(ioe);
        }
    }

    /** "3,5:7" becomes [3, 5, 6, 7]. */
    private static List<String> expandUidSet(String set) {
        ArrayList<String> uids = new ArrayList<String>();
        for (String range : set.split(",")) {
            String[] ends = range.split(":");
            if (ends.length == 2) {
                try {
                    long a = Long.parseLong(ends[0]);
                    long b = Long.parseLong(ends[1]);
                    // min and max make reversed ranges work, so "7:5" gives 5, 6, 7. If either end
                    // is not a number, such as "*", both ends are kept as plain strings.
                    for (long u = Math.min(a, b); u <= Math.max(a, b); u++) {
                        uids.add(Long.toString(u));
                    }
                } catch (NumberFormatException e) {
                    uids.addAll(Arrays.asList(ends));
                }
            } else {
                uids.add(range);
            }
        }
        return uids;
    }

    @Override
    public void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException {
        checkOpen();
        StringBuilder names = new StringBuilder();
        for (Flag flag : flags) {
            // Flags other than these four are dropped. For example, SEEN and FLAGGED set to true
            // on UIDs 4 and 9 sends "UID STORE 4,9 +FLAGS.SILENT (\SEEN \FLAGGED)"; SILENT tells
            // the server not to echo the new flags.
            String name = flag == Flag.SEEN ? "\\SEEN" : flag == Flag.DELETED ? "\\DELETED"
                    : flag == Flag.FLAGGED ? "\\FLAGGED" : flag == Flag.ANSWERED ? "\\ANSWERED" : null;
            if (name != null) {
                names.append(names.length() == 0 ? "" : " ").append(name);
            }
        }
        try {
            mConnection.executeSimpleCommand(String.format(Locale.US, "UID STORE %s %sFLAGS.SILENT (%s)",
                    joinUids(messages), value ? "+" : "-", names), false);
        } catch (IOException ioe) {
            throw ioExceptionHandler(ioe);
        }
    }

    @Override
    public Message[] expunge() throws MessagingException {
        checkOpen();
        try {
            mConnection.executeSimpleCommand("EXPUNGE", false);
        } catch (IOException ioe) {
            throw ioExceptionHandler(ioe);
        }
        // The expunged messages are not reported back, so callers always get null.
        return null;
    }

    /** With UIDPLUS only the given messages go; otherwise the whole folder is expunged. */
    @Override
    public void expunge(Message[] messages) throws MessagingException {
        checkOpen();
        try {
            // UID EXPUNGE needs the UIDPLUS extension; without it, EXPUNGE removes every message
            // marked \Deleted, not only the given ones.
            if (mConnection.hasCapability("UIDPLUS")) {
                mConnection.executeSimpleCommand("UID EXPUNGE " + joinUids(messages), false);
            } else {
                mConnection.executeSimpleCommand("EXPUNGE", false);
            }
        } catch (IOException ioe) {
            throw ioExceptionHandler(ioe);
        }
    }

    @Override
    public Flag[] getPermanentFlags() {
        return PERMANENT_FLAGS;
    }

    @Override
    public Message createMessage(String uid) {
        return new ImapMessage(uid, this);
    }

    /**
     * Closes the socket itself, then close(false) releases the folder's hold and resets the count,
     * so isOpen is false afterwards. It returns the exception rather than throwing it, so callers
     * can write throw ioExceptionHandler(ioe).
     */
    private MessagingException ioExceptionHandler(IOException ioe) {
        LogUtils.debug(TAG, "IO Exception detected: " + ioe);
        if (mConnection != null) {
            mConnection.close();
        }
        close(false);
        return new MessagingException(MessagingException.IOERROR, ioe.toString());
    }

    @Override
    public boolean equals(Object o) {
        // Folders are equal by name alone; the owning store is not compared, and hashCode matches
        // this.
        return o instanceof ImapFolder && ((ImapFolder) o).mName.equals(mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }
}
