/*
 * Holds one message's read and starred flags, sender name and address, priority, and its To, Cc
 * and Bcc strings. Every field is final and the constructor sets each one once.
 */
package com.android.mail.providers;

/** What a conversation row tells about one of its messages. */
public class MessageInfo {
    public final boolean read;
    public final boolean starred;
    public final String sender;
    public final String senderEmail;
    public final int priority;
    public final String mTo;
    public final String mCc;
    public final String mBcc;

    /**
     * Stores each argument as given, with no null checks or parsing; to, cc and bcc go into mTo,
     * mCc and mBcc.
     */
    public MessageInfo(boolean read, boolean starred, String sender, String senderEmail,
            int priority, String to, String cc, String bcc) {
        this.read = read;
        this.starred = starred;
        this.sender = sender;
        this.senderEmail = senderEmail;
        this.priority = priority;
        mTo = to;
        mCc = cc;
        mBcc = bcc;
    }
}
