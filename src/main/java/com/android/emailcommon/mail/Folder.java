package com.android.emailcommon.mail;

import com.android.emailcommon.service.SearchParams;

/** A mailbox on a server, opened for reading or writing messages. */
public abstract class Folder {
    public enum OpenMode {
        READ_WRITE, READ_ONLY,
    }

    public enum FolderType {
        HOLDS_FOLDERS, HOLDS_MESSAGES,
    }

    /** The system role a folder plays, where the server says so. */
    public enum FolderRole {
        INBOX, TRASH, SENT, DRAFTS, OTHER, UNKNOWN,
    }

    /** Told of each message as it is fetched, and of attachment download progress. */
    public interface MessageRetrievalListener {
        void messageRetrieved(Message message);

        void loadAttachmentProgress(int progress);
    }

    /** Told when a copied or appended message gets its uid in the destination. */
    public interface MessageUpdateCallbacks {
        void onMessageUidChange(Message message, String newUid) throws MessagingException;
    }

    protected FolderRole mRole = FolderRole.UNKNOWN;

    public abstract void open(OpenMode mode) throws MessagingException;

    /** Closes the folder; expunge first when asked. */
    public abstract void close(boolean expunge);

    public abstract boolean isOpen();

    public abstract OpenMode getMode();

    public abstract boolean create(FolderType type) throws MessagingException;

    public abstract boolean exists() throws MessagingException;

    public abstract int getMessageCount();

    public abstract Message getMessage(String uid) throws MessagingException;

    /** Messages start..end (1-based, inclusive), fewest first. */
    public abstract Message[] getMessages(int start, int end, MessageRetrievalListener listener)
            throws MessagingException;

    public abstract Message[] getMessages(SearchParams params, MessageRetrievalListener listener)
            throws MessagingException;

    public abstract void fetch(Message[] messages, FetchProfile fp,
            MessageRetrievalListener listener) throws MessagingException;

    public abstract void appendMessages(Message[] messages) throws MessagingException;

    public abstract void copyMessages(Message[] msgs, Folder folder,
            MessageUpdateCallbacks callbacks) throws MessagingException;

    /** Moves by copy, mark deleted and expunge, unless the server can move. */
    public void moveMessages(Message[] msgs, Folder folder, MessageUpdateCallbacks callbacks)
            throws MessagingException {
        copyMessages(msgs, folder, callbacks);
        setFlags(msgs, new Flag[] {Flag.DELETED}, true);
        expunge(msgs);
    }

    public abstract void setFlags(Message[] messages, Flag[] flags, boolean value)
            throws MessagingException;

    public abstract Message[] expunge() throws MessagingException;

    /** Expunges only the given messages where the server can; else the whole folder. */
    public void expunge(Message[] messages) throws MessagingException {
        expunge();
    }

    public abstract Flag[] getPermanentFlags() throws MessagingException;

    public abstract Message createMessage(String uid) throws MessagingException;

    public abstract String getName();

    public void setRole(FolderRole role) {
        mRole = role;
    }

    @Override
    public String toString() {
        return getName();
    }
}
