package com.android.email.mail.store;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.android.email.mail.Store;
import com.android.email.mail.transport.MailTransport;
import com.android.email.oauth20.OAuth2Utils;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.FetchProfile;
import com.android.emailcommon.mail.Flag;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.SearchParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** A POP3 (RFC 1939) store: one folder, the inbox. */
public class Pop3Store extends Store {
    private final HostAuth mHostAuth;
    private final Pop3Folder mFolder;

    public Pop3Store(Context context, Account account) {
        super(context, account);
        mHostAuth = account.getOrCreateHostAuthRecv(context);
        mFolder = new Pop3Folder();
    }

    @Override
    public Folder getFolder(String name) {
        return mFolder;
    }

    @Override
    public Bundle checkSettings() throws MessagingException {
        Bundle bundle = new Bundle();
        int result = MessagingException.NO_ERROR;
        Pop3Folder folder = new Pop3Folder();
        try {
            folder.open(Folder.OpenMode.READ_WRITE);
            folder.executeSimpleCommand("UIDL", false);
            folder.readMultiLine();
        } catch (AuthenticationFailedException e) {
            throw e;
        } catch (MessagingException e) {
            result = e.getExceptionType();
            bundle.putString("validate_error_message", e.getMessage());
        } catch (IOException e) {
            result = MessagingException.IOERROR;
            bundle.putString("validate_error_message", e.getMessage());
        } finally {
            folder.close(false);
        }
        bundle.putInt("validate_result_code", result);
        return bundle;
    }

    @Override
    public boolean requireCopyMessageToSentFolder() {
        return false;
    }

    @Override
    public void closeConnections() {
        mFolder.close(false);
    }

    /** The inbox over one POP3 session. */
    public class Pop3Folder extends Folder {
        private final HashMap<String, Integer> mUidToMsgNum = new HashMap<String, Integer>();
        private MailTransport mTransport;
        private int mMessageCount;

        @Override
        public synchronized void open(OpenMode mode) throws MessagingException {
            if (isOpen()) {
                return;
            }
            mTransport = new MailTransport("POP3", mHostAuth);
            try {
                mTransport.open();
                checkOk(mTransport.readLine(true));
                if (mTransport.canTryTlsSecurity()) {
                    executeSimpleCommand("STLS", false);
                    mTransport.reopenTls();
                }
                login();
                String stat = executeSimpleCommand("STAT", false);
                String[] parts = stat.split(" ");
                mMessageCount = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                mUidToMsgNum.clear();
            } catch (IOException | NumberFormatException e) {
                close(false);
                throw new MessagingException(MessagingException.IOERROR, e.toString());
            } catch (MessagingException e) {
                close(false);
                throw e;
            }
        }

        private void login() throws IOException, MessagingException {
            String login = mHostAuth.mLogin == null ? "" : mHostAuth.mLogin;
            try {
                if (OAuth2Utils.loadOAuthCredential(mContext, mHostAuth)) {
                    String token = "user=" + login + "\u0001auth=Bearer "
                            + mHostAuth.mCredential.mAccessToken + "\u0001\u0001";
                    executeSimpleCommand("AUTH XOAUTH2 " + Base64.encodeToString(
                            token.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), true);
                } else {
                    executeSimpleCommand("USER " + login, true);
                    executeSimpleCommand("PASS " + (mHostAuth.mPassword == null ? "" : mHostAuth.mPassword), true);
                }
            } catch (MessagingException e) {
                throw new AuthenticationFailedException(e.getMessage());
            }
        }

        private void checkOk(String response) throws MessagingException {
            if (!response.startsWith("+OK")) {
                throw new MessagingException(response);
            }
        }

        /** Sends a command; the "+OK" line is returned, "-ERR" ends in an exception. */
        String executeSimpleCommand(String command, boolean sensitive)
                throws IOException, MessagingException {
            mTransport.writeLine(command, sensitive ? "[POP3 command redacted]" : null);
            String response = mTransport.readLine(true);
            checkOk(response);
            return response;
        }

        /** The lines of a multi-line response up to ".", dot-unstuffed, with CRLFs. */
        byte[] readMultiLine() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = mTransport.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b != '\n') {
                    line.write(b);
                    continue;
                }
                byte[] l = line.toByteArray();
                line.reset();
                int len = l.length > 0 && l[l.length - 1] == '\r' ? l.length - 1 : l.length;
                if (len == 1 && l[0] == '.') {
                    break;
                }
                int start = len > 0 && l[0] == '.' ? 1 : 0;
                out.write(l, start, len - start);
                out.write('\r');
                out.write('\n');
            }
            return out.toByteArray();
        }

        private void indexUids() throws IOException, MessagingException {
            if (!mUidToMsgNum.isEmpty() || mMessageCount == 0) {
                return;
            }
            executeSimpleCommand("UIDL", false);
            for (String line : new String(readMultiLine(), StandardCharsets.US_ASCII).split("\r\n")) {
                String[] parts = line.trim().split(" +");
                if (parts.length == 2) {
                    mUidToMsgNum.put(parts[1], Integer.parseInt(parts[0]));
                }
            }
        }

        @Override
        public synchronized boolean isOpen() {
            return mTransport != null && mTransport.isOpen();
        }

        @Override
        public OpenMode getMode() {
            return OpenMode.READ_WRITE;
        }

        @Override
        public synchronized void close(boolean expunge) {
            if (mTransport != null) {
                try {
                    mTransport.writeLine("QUIT", null);
                } catch (IOException e) {
                    // closing anyway
                }
                mTransport.close();
                mTransport = null;
            }
        }

        @Override
        public String getName() {
            return "INBOX";
        }

        @Override
        public boolean create(FolderType type) {
            return false;
        }

        @Override
        public boolean exists() {
            return true;
        }

        @Override
        public int getMessageCount() {
            return mMessageCount;
        }

        @Override
        public Message getMessage(String uid) throws MessagingException {
            try {
                indexUids();
            } catch (IOException e) {
                throw ioException(e);
            }
            return mUidToMsgNum.containsKey(uid) ? new Pop3Message(uid, this) : null;
        }

        /** Messages by number start..end (1-based). */
        @Override
        public Message[] getMessages(int start, int end, MessageRetrievalListener listener)
                throws MessagingException {
            try {
                indexUids();
            } catch (IOException e) {
                throw ioException(e);
            }
            java.util.ArrayList<Message> messages = new java.util.ArrayList<Message>();
            for (java.util.Map.Entry<String, Integer> e : mUidToMsgNum.entrySet()) {
                if (e.getValue() >= start && e.getValue() <= end) {
                    Pop3Message m = new Pop3Message(e.getKey(), this);
                    messages.add(m);
                    if (listener != null) {
                        listener.messageRetrieved(m);
                    }
                }
            }
            messages.sort((a, b) -> mUidToMsgNum.get(a.getUid()) - mUidToMsgNum.get(b.getUid()));
            return messages.toArray(new Message[0]);
        }

        @Override
        public Message[] getMessages(SearchParams params, MessageRetrievalListener listener)
                throws MessagingException {
            throw new MessagingException("POP3 cannot search");
        }

        private int msgNum(Message message) throws MessagingException {
            Integer messageNumber = mUidToMsgNum.get(message.getUid());
            if (messageNumber == null) {
                throw new MessagingException(105, "Message " + message.getUid() + " is gone");
            }
            return messageNumber;
        }

        /**
         * ENVELOPE fetches the headers and size; BODY the whole message; a part is served from the
         * whole message (POP3 sends only whole mails).
         */
        @Override
        public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener)
                throws MessagingException {
            for (Message message : messages) {
                if (!(message instanceof Pop3Message)) {
                    continue;
                }
                Pop3Message m = (Pop3Message) message;
                try {
                    if (fp.contains(FetchProfile.Item.BODY)) {
                        fetchBody(m, -1, null);
                    } else if (fp.getFirstPart() != null) {
                        Pop3Message whole = new Pop3Message(m.getUid(), this);
                        fetchBody(whole, -1, null);
                        fp.getFirstPart().setBody(partOf(whole, fp.getFirstPart()).getBody());
                    } else if (fp.contains(FetchProfile.Item.ENVELOPE)) {
                        fetchBody(m, 0, null);
                    }
                } catch (IOException e) {
                    throw ioException(e);
                }
                if (listener != null) {
                    listener.messageRetrieved(m);
                }
            }
        }

        /** The attachment of the whole message named as the part, else the whole message. */
        private Part partOf(Pop3Message whole, Part part) throws MessagingException {
            String name = MimeUtility.getHeaderParameter(
                    MimeUtility.unfoldAndDecode(part.getContentType()), "name");
            java.util.ArrayList<Part> viewables = new java.util.ArrayList<Part>();
            java.util.ArrayList<Part> attachments = new java.util.ArrayList<Part>();
            MimeUtility.collectParts(whole, viewables, attachments);
            for (Part p : attachments) {
                if (name != null && name.equals(MimeUtility.getHeaderParameter(
                        MimeUtility.unfoldAndDecode(p.getContentType()), "name"))) {
                    return p;
                }
            }
            return whole;
        }

        /** Reads the headers and the first lines of the body (TOP), or all of it (-1, RETR). */
        public void fetchBody(Pop3Message message, int lines, MessageRetrievalListener listener)
                throws IOException, MessagingException {
            indexUids();
            int messageNumber = msgNum(message);
            String list = executeSimpleCommand("LIST " + messageNumber, false);
            String[] parts = list.split(" ");
            if (parts.length > 2) {
                message.setSize(Integer.parseInt(parts[2].trim()));
            }
            executeSimpleCommand(lines < 0 ? "RETR " + messageNumber : "TOP " + messageNumber + " " + lines, false);
            int size = message.getSize();
            message.parse(new java.io.ByteArrayInputStream(readMultiLine()));
            message.setSize(size);
            if (listener != null) {
                listener.messageRetrieved(message);
            }
        }

        /** Reads just the headers of a message about to be stored in the given mailbox. */
        public void fetchHeader(Pop3Message message, Mailbox mailbox) throws IOException, MessagingException {
            fetchBody(message, 0, null);
        }

        @Override
        public void appendMessages(Message[] messages) throws MessagingException {
        }

        @Override
        public void copyMessages(Message[] msgs, Folder folder, MessageUpdateCallbacks callbacks) {
        }

        /** Only DELETED means something: the messages are deleted (DELE) on the server. */
        @Override
        public void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException {
            if (!value || !java.util.Arrays.asList(flags).contains(Flag.DELETED)) {
                return;
            }
            try {
                indexUids();
                for (Message message : messages) {
                    executeSimpleCommand("DELE " + msgNum(message), false);
                }
            } catch (IOException e) {
                throw ioException(e);
            }
        }

        @Override
        public Message[] expunge() {
            return null;
        }

        @Override
        public Flag[] getPermanentFlags() {
            return new Flag[] {Flag.DELETED};
        }

        @Override
        public Message createMessage(String uid) {
            return new Pop3Message(uid, this);
        }

        private MessagingException ioException(IOException e) {
            close(false);
            return new MessagingException(MessagingException.IOERROR, e.toString());
        }
    }

    /** A POP3 message, known by its UIDL. */
    public static class Pop3Message extends MimeMessage {
        public Pop3Message(String uid, Pop3Folder folder) {
            mUid = uid;
            mFolder = folder;
            mSize = -1;
        }

        public void setSize(int size) {
            mSize = size;
        }

        @Override
        public void parse(InputStream in) throws IOException, MessagingException {
            super.parse(in);
        }
    }
}
