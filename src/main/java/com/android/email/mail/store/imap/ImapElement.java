package com.android.email.mail.store.imap;

/** One element of an IMAP response: a list or a string. */
public abstract class ImapElement {
    public abstract boolean isList();

    public abstract boolean isString();
}
