/*
 * Connects the account to an IMAP server, keeps a queue of reusable connections, and turns the
 * server's folder list into saved mailbox rows. updateFolders takes a connection from
 * getConnection and sends LIST. It decodes each name with decodeFolderName, fills a Mailbox per
 * folder through openAddMailbox, writes the rows with saveMailboxes and hands the connection back
 * through poolConnection. mPathSeparator is shared state: LIST replies update it, and INBOX gets
 * the last value seen. Names going to the server pass through encodeFolderName, which adds
 * mPathPrefix and writes non-ASCII characters in modified UTF-7.
 */
package com.android.email.mail.store;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.email.LegacyConversions;
import com.android.email.mail.Store;
import com.android.email.mail.store.imap.ImapResponse;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.mail.Flag;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.cust.HwCustUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/** An IMAP4rev1 (RFC 3501) store with a small pool of logged-in connections. */
public class ImapStore extends Store {

    private final HostAuth mHostAuth;
    /** The path prefix from the settings, e.g. "INBOX." on some servers; may be empty. */
    final String mPathPrefix;
    /**
     * Stays '/' until a LIST reply names a delimiter; a reply with no delimiter leaves the
     * previous value in place.
     */
    char mPathSeparator = '/';
    /**
     * A concurrent queue, so several threads can take and return connections without locking;
     * poolConnection adds only open ones.
     */
    private final ConcurrentLinkedQueue<ImapConnection> mConnectionPool =
            new ConcurrentLinkedQueue<ImapConnection>();
    /**
     * May be null; each use checks it first.
     */
    private final HwCustImapStore mHwCust;

    public ImapStore(Context context, Account account) {
        super(context, account);
        mHostAuth = account.getOrCreateHostAuthRecv(context);
        // A null domain becomes "", so later length and startsWith calls need no null test.
        mPathPrefix = mHostAuth.mDomain == null ? "" : mHostAuth.mDomain;
        mHwCust = (HwCustImapStore) HwCustUtils.createObj(HwCustImapStore.class, this);
    }

    ImapConnection getConnection() {
        // Reuses a waiting connection, else builds a new one from mHostAuth; the caller owns it
        // until it passes it to poolConnection.
        ImapConnection connection = mConnectionPool.poll();
        return connection != null ? connection : new ImapConnection(mHostAuth);
    }

    /** Keeps an open connection for reuse; a closed one is dropped. */
    void poolConnection(ImapConnection connection) {
        if (connection != null && connection.isOpen()) {
            mConnectionPool.add(connection);
        }
    }

    @Override
    public void closeConnections() {
        ImapConnection connection;
        // Drains only pooled connections; ones currently taken through getConnection are not
        // reached.
        while ((connection = mConnectionPool.poll()) != null) {
            connection.close();
        }
    }

    @Override
    public Folder getFolder(String name) {
        return new ImapFolder(this, name);
    }

    @Override
    public Bundle checkSettings() throws MessagingException {
        Bundle bundle = new Bundle();
        // Built outside the pool so testing settings never leaves a connection queued; the finally
        // block closes it on every path.
        ImapConnection connection = new ImapConnection(mHostAuth);
        int result = MessagingException.NO_ERROR;
        try {
            connection.open();
        } catch (MessagingException e) {
            result = e.getExceptionType();
            bundle.putString("validate_error_message", e.getMessage());
            // Authentication failures go to the caller instead of into the bundle; the connection
            // is still closed, but no result code is put.
            if (e instanceof com.android.emailcommon.mail.AuthenticationFailedException) {
                throw e;
            }
        } catch (IOException ioe) {
            result = MessagingException.IOERROR;
            bundle.putString("validate_error_message", ioe.getMessage());
        } finally {
            connection.close();
        }
        bundle.putInt("validate_result_code", result);
        return bundle;
    }

    /** Lists the server's folders, saves them as mailboxes and returns them. */
    @Override
    public Folder[] updateFolders() throws MessagingException {
        ImapConnection connection = getConnection();
        LinkedHashMap<String, ImapFolder> mailboxes = new LinkedHashMap<String, ImapFolder>();
        try {
            // With prefix "INBOX." the pattern is "INBOX.*": encodeFolderName(prefix, "") returns
            // the prefix unchanged, since every string starts with "". With no prefix, "*" lists
            // all folders.
            String pattern = mPathPrefix.length() == 0 ? "*" : encodeFolderName(mPathPrefix, "") + "*";
            for (ImapResponse response : connection.executeSimpleCommand(
                    "LIST \"\" " + ImapConnection.quote(pattern), false)) {
                // In a LIST reply, element 1 is the attribute list, 2 the delimiter and 3 the
                // encoded name; other untagged replies are skipped.
                if (!response.isDataResponse(0, "LIST")) {
                    continue;
                }
                String delimiter = response.getStringOrEmpty(2).getString();
                // A NIL delimiter arrives as an empty string and becomes '\0', a flat name with no
                // hierarchy.
                char separator = delimiter.length() > 0 ? delimiter.charAt(0) : '\0';
                if (separator != '\0') {
                    mPathSeparator = separator;
                }
                String path = decodeFolderName(response.getStringOrEmpty(3).getString(), mPathPrefix);
                // INBOX in any letter case is skipped here and added once after the loop, so it is
                // not stored twice.
                if (TextUtils.isEmpty(path) || "INBOX".equalsIgnoreCase(path)) {
                    continue;
                }
                // When the customization handles the folder it returns true, and the default
                // handling below is skipped for that path.
                if (mHwCust != null && mHwCust.needInferMailboxTypeByCust(mAccount.mEmailAddress)
                        && mHwCust.updateMailboxs(mContext, mailboxes, response, mAccount.mId,
                                path, separator, true)) {
                    continue;
                }
                Mailbox mailbox = Mailbox.getMailboxForPath(mContext, mAccount.mId, path);
                ImapFolder folder = openAddMailbox(mContext, mAccount.mId, path, separator, true, mailbox);
                // \Noselect folders cannot hold mail, so the flags openAddMailbox just set are
                // cleared; this must follow that call.
                if (response.getListOrEmpty(1).contains("\\Noselect")) {
                    mailbox.mFlags &= ~(Mailbox.FLAG_HOLDS_MAIL | Mailbox.FLAG_ACCEPTS_MOVED_MAIL);
                }
                mailboxes.put(path, folder);
            }
            // INBOX gets its type forced and the separator last learned from LIST, even if the
            // server's reply did not list it.
            Mailbox inbox = Mailbox.getMailboxForPath(mContext, mAccount.mId, "INBOX");
            inbox.mType = Mailbox.TYPE_INBOX;
            mailboxes.put("INBOX", openAddMailbox(mContext, mAccount.mId, "INBOX", mPathSeparator,
                    true, inbox));
            saveMailboxes(mailboxes);
            return mailboxes.values().toArray(new Folder[0]);
        } catch (IOException ioe) {
            // Closing first makes poolConnection in the finally block drop the broken connection
            // rather than queue it.
            connection.close();
            throw new MessagingException(MessagingException.IOERROR, ioe.toString());
        } finally {
            poolConnection(connection);
        }
    }

    private void saveMailboxes(HashMap<String, ImapFolder> mailboxes) {
        // Two passes: the first saves or updates every mailbox so each has a row id, the second
        // maps each mParentServerId to that id by server path.
        HashMap<String, Mailbox> byPath = new HashMap<String, Mailbox>();
        for (ImapFolder folder : mailboxes.values()) {
            Mailbox mailbox = folder.mMailbox;
            if (mailbox.isSaved()) {
                mailbox.update(mContext, mailbox.toContentValues());
            } else {
                mailbox.save(mContext);
            }
            byPath.put(mailbox.mServerId, mailbox);
        }
        for (Mailbox mailbox : byPath.values()) {
            Mailbox parent = mailbox.mParentServerId == null ? null : byPath.get(mailbox.mParentServerId);
            // A parent path absent from this update, or none, yields NO_MAILBOX. Example:
            // "Work/Projects" takes the id saved for "Work". A row is rewritten only when its key
            // changed.
            long parentKey = parent == null ? Mailbox.NO_MAILBOX : parent.mId;
            if (mailbox.mParentKey != parentKey) {
                mailbox.mParentKey = parentKey;
                mailbox.update(mContext, mailbox.toContentValues());
            }
        }
    }

    /** Fills a mailbox row for a server folder and returns the folder holding it. */
    public ImapFolder openAddMailbox(Context context, long accountId, String mailboxPath,
            char pathSeparator, boolean computeHierarchyAndSyncKey, Mailbox mailbox) {
        ImapFolder folder = (ImapFolder) getFolder(mailboxPath);
        mailbox.mServerId = mailboxPath;
        mailbox.mAccountKey = accountId;
        mailbox.mDelimiter = pathSeparator;
        mailbox.mFlags |= Mailbox.FLAG_HOLDS_MAIL | Mailbox.FLAG_ACCEPTS_MOVED_MAIL;
        // Example: "Work/Projects" with '/' gives display name "Projects" and parent "Work"; with
        // '\0', or no separator in the path, the whole path is the display name and the parent is
        // null.
        int last = pathSeparator == '\0' ? -1 : mailboxPath.lastIndexOf(pathSeparator);
        mailbox.mDisplayName = last < 0 ? mailboxPath : mailboxPath.substring(last + 1);
        if (computeHierarchyAndSyncKey) {
            mailbox.mHierarchicalName = mailboxPath;
            mailbox.mParentServerId = last < 0 ? null : mailboxPath.substring(0, last);
        }
        // Only new rows or rows still of plain mail type get a type inferred, so an assigned type
        // is kept; the default branch leaves INBOX out so the type set by updateFolders stays.
        if (!mailbox.isSaved() || mailbox.mType == Mailbox.TYPE_MAIL) {
            if (mHwCust != null && mHwCust.needInferMailboxTypeByCust(mAccount.mEmailAddress)) {
                mailbox.mType = mHwCust.inferMailboxTypeFromNameEx(context, mailbox, mailboxPath);
            } else if (!"INBOX".equalsIgnoreCase(mailboxPath)) {
                mailbox.mType = LegacyConversions.inferMailboxTypeFromName(context, mailboxPath);
            }
        }
        folder.mMailbox = mailbox;
        return folder;
    }

    /** The server name of a folder: prefix added, non-ASCII in modified UTF-7 (RFC 3501 5.1.3). */
    static String encodeFolderName(String name, String prefix) {
        // INBOX is sent as given, with no prefix or encoding.
        if ("INBOX".equalsIgnoreCase(name)) {
            return name;
        }
        // The prefix is added only when missing: "Sent" with "INBOX." gives "INBOX.Sent", while
        // "INBOX.Sent" stays as it is.
        String full = prefix == null || name.startsWith(prefix) ? name : prefix + name;
        StringBuilder sb = new StringBuilder();
        StringBuilder pending = new StringBuilder();
        // Runs one step past the end so a trailing run of non-ASCII characters is still flushed.
        for (int i = 0; i <= full.length(); i++) {
            char c = i < full.length() ? full.charAt(i) : 0;
            // Printable ASCII 0x20..0x7e passes through; other characters are gathered and written
            // as one base64 block of UTF-16BE between '&' and '-', with ',' for '/'. Example: "é"
            // (U+00E9) gives bytes 00 E9, base64 "AOk", so "&AOk-".
            boolean plain = i == full.length() || (c >= 0x20 && c <= 0x7e);
            if (plain && pending.length() > 0) {
                byte[] b = pending.toString().getBytes(StandardCharsets.UTF_16BE);
                String enc = android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP
                        | android.util.Base64.NO_PADDING).replace('/', ',');
                sb.append('&').append(enc).append('-');
                pending.setLength(0);
            }
            if (i == full.length()) {
                break;
            }
            if (!plain) {
                pending.append(c);
            } else if (c == '&') {
                // A literal '&' becomes "&-" so it is not read as the start of an encoded run.
                sb.append("&-");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The folder name from its server name: modified UTF-7 decoded, prefix removed. */
    static String decodeFolderName(String encoded, String prefix) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < encoded.length()) {
            char c = encoded.charAt(i);
            // Only an '&' with a later '-' starts an encoded run; an '&' without one is copied as
            // is.
            int end = c == '&' ? encoded.indexOf('-', i) : -1;
            if (end < 0) {
                sb.append(c);
                i++;
            } else if (end == i + 1) {
                sb.append('&');
                i = end + 1;
            } else {
                // ',' is turned back into '/' before base64 decoding of the UTF-16BE bytes;
                // "&AOk-" gives "é".
                byte[] b = android.util.Base64.decode(encoded.substring(i + 1, end).replace(',', '/'),
                        android.util.Base64.DEFAULT);
                sb.append(new String(b, StandardCharsets.UTF_16BE));
                i = end + 1;
            }
        }
        String name = sb.toString();
        // The prefix is stripped only when something follows it: with "INBOX.", "INBOX.Sent"
        // becomes "Sent", but "INBOX." itself stays.
        if (!TextUtils.isEmpty(prefix) && name.startsWith(prefix) && name.length() > prefix.length()) {
            name = name.substring(prefix.length());
        }
        return name;
    }

    /** A message of an IMAP folder, known by its UID. */
    public static class ImapMessage extends MimeMessage {
        public ImapMessage(String uid, ImapFolder folder) {
            mUid = uid;
            mFolder = folder;
        }

        public void setSize(int size) {
            mSize = size;
        }

        @Override
        public void parse(InputStream in) throws IOException, MessagingException {
            super.parse(in);
        }

        /** Sets a flag read from the server, without telling the server. */
        public void setFlagInternal(Flag flag, boolean set) throws MessagingException {
            super.setFlag(flag, set);
        }

        @Override
        public void setFlag(Flag flag, boolean set) throws MessagingException {
            // Records the flag locally, then sends it to the server through the folder;
            // setFlagInternal does only the first step.
            super.setFlag(flag, set);
            mFolder.setFlags(new com.android.emailcommon.mail.Message[] {this}, new Flag[] {flag}, set);
        }
    }
}
