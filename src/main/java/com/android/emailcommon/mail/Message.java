/*
 * An abstract message held by a store: it keeps a uid, an optional internal date, a folder
 * reference and a local set of flags. Subclasses supply the envelope headers (subject, dates,
 * recipients, sender, reply-to, message id) and the MIME-part behaviour that Part requires. The
 * flag set is created lazily, so a message that never touches flags allocates nothing. setFlags
 * passes each flag to setFlag, so a subclass that overrides setFlag also sees bulk changes.
 */
package com.android.emailcommon.mail;

import java.util.Date;
import java.util.HashSet;

/** A message held by a store folder: uid, flags and envelope on top of a MIME part. */
public abstract class Message implements Part {
    /**
     * Shared zero-length array that callers can return or pass to toArray without allocating a new
     * one each time.
     */
    public static final Message[] EMPTY_ARRAY = new Message[0];

    public enum RecipientType {
        TO, CC, BCC,
    }

    protected String mUid;
    /**
     * Stays null until getFlagSet first runs, so every read and write of flags goes through that
     * method instead of this field.
     */
    private HashSet<Flag> mFlags = null;
    protected Date mInternalDate;
    protected Folder mFolder;
    /** When set, addresses that fail validation are kept instead of dropped. */
    protected boolean mAllowIllegalAddress;

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public Folder getFolder() {
        return mFolder;
    }

    public abstract String getSubject() throws MessagingException;

    public abstract void setSubject(String subject) throws MessagingException;

    public Date getInternalDate() {
        return mInternalDate;
    }

    public void setInternalDate(Date internalDate) {
        mInternalDate = internalDate;
    }

    public abstract Date getReceivedDate() throws MessagingException;

    public abstract Date getSentDate() throws MessagingException;

    public abstract void setSentDate(Date sentDate) throws MessagingException;

    public abstract Address[] getRecipients(RecipientType type) throws MessagingException;

    public abstract void setRecipients(RecipientType type, Address[] addresses)
            throws MessagingException;

    public abstract Address[] getFrom() throws MessagingException;

    public abstract void setFrom(Address from) throws MessagingException;

    public abstract Address[] getReplyTo() throws MessagingException;

    public abstract void setReplyTo(Address[] from) throws MessagingException;

    public abstract String getMessageId() throws MessagingException;

    public abstract void setMessageId(String messageId) throws MessagingException;

    public void setAllowIllegalAddress(boolean allow) {
        mAllowIllegalAddress = allow;
    }

    /**
     * Creates the set on the first call and returns the same instance after that. Calling isSet on
     * an untouched message therefore allocates an empty set and returns false.
     */
    private HashSet<Flag> getFlagSet() {
        if (mFlags == null) {
            mFlags = new HashSet<Flag>();
        }
        return mFlags;
    }

    /** Sets or clears a flag locally; stores override this to tell the server too. */
    public void setFlag(Flag flag, boolean set) throws MessagingException {
        if (set) {
            getFlagSet().add(flag);
        } else {
            getFlagSet().remove(flag);
        }
    }

    public void setFlags(Flag[] flags, boolean set) throws MessagingException {
        // Calls the overridable setFlag once per element, in array order. Duplicates in the array
        // are harmless because the set ignores them.
        for (Flag flag : flags) {
            setFlag(flag, set);
        }
    }

    public boolean isSet(Flag flag) {
        return getFlagSet().contains(flag);
    }

    @Override
    public String toString() {
        // Example: a subclass named ImapMessage with uid 42 prints as ImapMessage:42, and a null
        // uid prints as ImapMessage:null.
        return getClass().getSimpleName() + ':' + mUid;
    }
}
