package com.android.email.mail.store;

import android.util.Base64;

import com.android.email.mail.store.imap.ImapList;
import com.android.email.mail.store.imap.ImapResponse;
import com.android.email.mail.store.imap.ImapResponseParser;
import com.android.email.mail.transport.MailTransport;
import com.android.email.oauth20.OAuth2Utils;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.HostAuth;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** One logged-in IMAP connection: sends tagged commands and collects their responses. */
class ImapConnection {
    private final HostAuth mHostAuth;
    private MailTransport mTransport;
    private ImapResponseParser mParser;
    private int mNextCommandTag;
    private String mCapabilities = "";

    ImapConnection(HostAuth hostAuth) {
        mHostAuth = hostAuth;
    }

    boolean isOpen() {
        return mTransport != null && mTransport.isOpen();
    }

    boolean hasCapability(String capability) {
        return mCapabilities.contains(" " + capability.toUpperCase(Locale.US) + " ");
    }

    /** Connects, upgrades to TLS when asked and logs in. */
    void open() throws IOException, MessagingException {
        if (isOpen()) {
            return;
        }
        mNextCommandTag = 1;
        mTransport = new MailTransport("IMAP", mHostAuth);
        mTransport.open();
        try {
            mParser = new ImapResponseParser(mTransport.getInputStream());
            ImapResponse greeting = mParser.readResponse();
            if (greeting.isBye()) {
                throw new MessagingException(MessagingException.IOERROR, "Server refused connection");
            }
            queryCapabilities();
            if (mTransport.canTryTlsSecurity()) {
                if (!hasCapability("STARTTLS")) {
                    throw new MessagingException(MessagingException.TLS_REQUIRED);
                }
                executeSimpleCommand("STARTTLS", false);
                mTransport.reopenTls();
                mParser = new ImapResponseParser(mTransport.getInputStream());
                queryCapabilities();
            }
            login();
            queryCapabilities();
        } catch (IOException | MessagingException | RuntimeException e) {
            // A connection that failed half way (e.g. on LOGIN) must not count as open.
            close();
            throw e;
        }
    }

    private void queryCapabilities() throws IOException, MessagingException {
        StringBuilder sb = new StringBuilder(" ");
        for (ImapResponse r : executeSimpleCommand("CAPABILITY", false)) {
            if (r.isDataResponse(0, "CAPABILITY")) {
                for (int i = 1; i < r.size(); i++) {
                    sb.append(r.getStringOrEmpty(i).getString().toUpperCase(Locale.US)).append(' ');
                }
            }
        }
        mCapabilities = sb.toString();
    }

    private void login() throws IOException, MessagingException {
        String login = mHostAuth.mLogin == null ? "" : mHostAuth.mLogin;
        try {
            if (OAuth2Utils.loadOAuthCredential(HwUtils.getAppContext(), mHostAuth)) {
                String token = "user=" + login + "\u0001auth=Bearer "
                        + mHostAuth.mCredential.mAccessToken + "\u0001\u0001";
                executeSimpleCommand("AUTHENTICATE XOAUTH2 " + Base64.encodeToString(
                        token.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), true);
            } else {
                String password = mHostAuth.mPassword == null ? "" : mHostAuth.mPassword;
                executeSimpleCommand("LOGIN " + quote(login) + " " + quote(password), true);
            }
        } catch (ImapCommandException e) {
            throw new AuthenticationFailedException(e.getMessage());
        }
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    void close() {
        if (mTransport != null) {
            mTransport.close();
            mTransport = null;
        }
        mParser = null;
    }

    /** Sends a command and returns its tag. */
    String sendCommand(String command, boolean sensitive) throws IOException, MessagingException {
        open();
        String tag = Integer.toString(mNextCommandTag++);
        mTransport.writeLine(tag + " " + command, sensitive ? "[IMAP command redacted]" : null);
        return tag;
    }

    /** Writes raw bytes, e.g. the literal of APPEND after the server's "+". */
    OutputStream getOutputStream() {
        return mTransport.getOutputStream();
    }

    ImapResponse readResponse() throws IOException, MessagingException {
        return mParser.readResponse();
    }

    /** Reads responses until the tagged one; a NO or BAD ends in ImapCommandException. */
    List<ImapResponse> getCommandResponses() throws IOException, MessagingException {
        ArrayList<ImapResponse> responses = new ArrayList<ImapResponse>();
        ImapResponse response;
        do {
            response = mParser.readResponse();
            responses.add(response);
        } while (!response.isTagged());
        if (!response.isOk()) {
            String text = response.getStatusResponseTextOrEmpty().getString();
            ImapList code = response.getResponseCodeOrEmpty();
            throw new ImapCommandException(code.getStringOrEmpty(0).getString(), text);
        }
        return responses;
    }

    List<ImapResponse> executeSimpleCommand(String command, boolean sensitive)
            throws IOException, MessagingException {
        sendCommand(command, sensitive);
        return getCommandResponses();
    }

    /** A command the server answered with NO or BAD. */
    static class ImapCommandException extends MessagingException {
        private static final long serialVersionUID = 1L;
        final String mResponseCode;

        ImapCommandException(String responseCode, String message) {
            super(message);
            mResponseCode = responseCode;
        }
    }
}
