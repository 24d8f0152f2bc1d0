package com.android.email.mail.transport;

import android.content.Context;
import android.os.RemoteException;
import android.util.Base64;

import com.android.email.mail.Sender;
import com.android.email.oauth20.OAuth2Utils;
import com.android.email.security.SmimeWriter;
import com.android.emailcommon.internet.Rfc822Output;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.utility.EOLConvertingOutputStream;
import com.huawei.emailcommon.utility.MessageSendingListenerBridge;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Sends stored messages over SMTP (RFC 5321) with STARTTLS and AUTH when the settings ask. */
public class SmtpSender extends Sender {
    /** Messages whose sending the user cancelled; their DATA transfer stops. */
    private static final Set<Long> sCanceling = ConcurrentHashMap.newKeySet();

    private final Context mContext;
    private final Account mAccount;
    private final HostAuth mHostAuth;
    private MailTransport mTransport;

    public SmtpSender(Context context, Account account) {
        mContext = context;
        mAccount = account;
        mHostAuth = account.getOrCreateHostAuthSend(context);
    }

    @Override
    public void open() throws MessagingException {
        try {
            mTransport = new MailTransport("SMTP", mHostAuth);
            mTransport.open();
            executeSimpleCommand(null, false);
            String localHost = "localhost";
            String result = executeSimpleCommand("EHLO " + localHost, false);
            if (mTransport.canTryTlsSecurity()) {
                if (!result.contains("STARTTLS")) {
                    throw new MessagingException(MessagingException.TLS_REQUIRED);
                }
                executeSimpleCommand("STARTTLS", false);
                mTransport.reopenTls();
                result = executeSimpleCommand("EHLO " + localHost, false);
            }
            String login = mHostAuth.mLogin;
            if (login != null && login.length() > 0 && result.contains("AUTH")) {
                authenticate(result, login);
            }
        } catch (IOException ioe) {
            close();
            throw new MessagingException(MessagingException.IOERROR, ioe.toString());
        }
    }

    private void authenticate(String capabilities, String login) throws IOException, MessagingException {
        try {
            if (OAuth2Utils.loadOAuthCredential(mContext, mHostAuth)) {
                String token = "user=" + login + "\u0001auth=Bearer "
                        + mHostAuth.mCredential.mAccessToken + "\u0001\u0001";
                executeSimpleCommand("AUTH XOAUTH2 " + base64(token), true);
            } else if (capabilities.matches("(?s).*AUTH.*PLAIN.*") || !capabilities.contains("LOGIN")) {
                String password = mHostAuth.mPassword == null ? "" : mHostAuth.mPassword;
                executeSimpleCommand("AUTH PLAIN " + base64("\0" + login + "\0" + password), true);
            } else {
                executeSimpleCommand("AUTH LOGIN", false);
                executeSimpleCommand(base64(login), true);
                executeSimpleCommand(base64(mHostAuth.mPassword == null ? "" : mHostAuth.mPassword), true);
            }
        } catch (MessagingException me) {
            if (me.getMessage() != null && me.getMessage().startsWith("53")) {
                throw new AuthenticationFailedException(me.getMessage());
            }
            throw me;
        }
    }

    private static String base64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Stops the sending of a message (from the sending notification). */
    public static void cancelMessageSending(long messageId) throws RemoteException {
        sCanceling.add(messageId);
    }

    public static boolean isCanceling(long messageId) {
        return sCanceling.contains(messageId);
    }

    public static void removeCancelingMsg(long messageId) {
        sCanceling.remove(messageId);
    }

    @Override
    public void sendMessage(long messageId, MessageSendingListenerBridge listener)
            throws MessagingException {
        close();
        open();
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext, messageId);
        if (message == null) {
            throw new MessagingException(105, "Trying to send non-existent message id=" + messageId);
        }
        Address from = Address.firstAddress(message.mFrom);
        try {
            executeSimpleCommand("MAIL FROM:<" + (from == null ? "" : from.getAddress()) + ">", false);
            for (String header : new String[] {message.mTo, message.mCc, message.mBcc}) {
                for (Address address : Address.fromHeader(header)) {
                    executeSimpleCommand("RCPT TO:<" + address.getAddress().trim() + ">", false);
                }
            }
            executeSimpleCommand("DATA", false);
            OutputStream out = new DotStuffingOutputStream(new EOLConvertingOutputStream(
                    mTransport.getOutputStream()), messageId);
            if (message.isSigned() || message.isEncrypted()) {
                SmimeWriter.writeSecured(mContext, message, mAccount, out, listener);
            } else {
                Rfc822Output.writeTo(mContext, message, out, false, false, null, listener);
            }
            out.flush();
            executeSimpleCommand("\r\n.", false);
        } catch (IOException ioe) {
            throw new MessagingException(MessagingException.IOERROR, ioe.toString());
        }
    }

    @Override
    public void close() {
        if (mTransport != null) {
            mTransport.close();
            mTransport = null;
        }
    }

    /** Sends a command (unless null) and reads the reply; a 4xx or 5xx reply throws. */
    private String executeSimpleCommand(String command, boolean sensitive)
            throws IOException, MessagingException {
        if (command != null) {
            mTransport.writeLine(command, sensitive ? "[SMTP command redacted]" : null);
        }
        String line = mTransport.readLine(true);
        StringBuilder result = new StringBuilder(line);
        while (line.length() >= 4 && line.charAt(3) == '-') {
            line = mTransport.readLine(true);
            result.append(line.substring(3));
        }
        if (line.length() > 0) {
            char c = line.charAt(0);
            if (c == '4' || c == '5') {
                throw new MessagingException(result.toString().toUpperCase(Locale.US).startsWith("535")
                        ? MessagingException.AUTHENTICATION_FAILED : MessagingException.UNSPECIFIED_EXCEPTION,
                        result.toString());
            }
        }
        return result.toString();
    }

    /** Doubles a '.' that starts a line, as DATA requires; stops once sending is cancelled. */
    private static class DotStuffingOutputStream extends FilterOutputStream {
        private final long mMessageId;
        private int mLast = '\n';

        DotStuffingOutputStream(OutputStream out, long messageId) {
            super(out);
            mMessageId = messageId;
        }

        @Override
        public void write(int b) throws IOException {
            if (b == '\n' && isCanceling(mMessageId)) {
                throw new IOException("Sending cancelled");
            }
            if (b == '.' && mLast == '\n') {
                out.write('.');
            }
            out.write(b);
            mLast = b;
        }
    }
}
