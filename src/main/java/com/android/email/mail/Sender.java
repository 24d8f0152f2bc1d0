/*
 * Chooses the outgoing implementation for an account. getInstance checks its inputs and the send
 * settings' protocol, then builds a new SmtpSender on each call, with no caching. Subclasses
 * supply open, sendMessage and close.
 */
package com.android.email.mail;

import android.content.Context;

import com.android.email.mail.transport.SmtpSender;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.huawei.emailcommon.utility.MessageSendingListenerBridge;

/** The outgoing side of an account. */
public abstract class Sender {
    public static synchronized Sender getInstance(Context context, Account account)
            throws MessagingException {
        // A null input, or any protocol other than smtp in any letter case (for example "SMTP"
        // passes), ends in a MessagingException instead of a sender.
        if (context == null || account == null) {
            throw new MessagingException("context or account is null!");
        }
        HostAuth hostAuth = account.getOrCreateHostAuthSend(context);
        if (hostAuth == null || !"smtp".equalsIgnoreCase(hostAuth.mProtocol)) {
            throw new MessagingException("Unsupported outgoing protocol");
        }
        return new SmtpSender(context, account);
    }

    public abstract void open() throws MessagingException;

    /** Sends the stored message, telling the listener how far it got. */
    public abstract void sendMessage(long messageId, MessageSendingListenerBridge listener)
            throws MessagingException;

    public abstract void close() throws MessagingException;
}
