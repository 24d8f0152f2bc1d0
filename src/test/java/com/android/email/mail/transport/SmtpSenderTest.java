/*
 * Tests SMTP sending against a GreenMail server that is started once for the whole class and
 * emptied before each test. Each test stores rows through RowProvider, an in-memory content
 * provider registered under the email authority. It then builds a sender from a saved outgoing
 * HostAuth and checks one of five outcomes: delivery, a wrong password, a refused TLS request, a
 * cancelled send, or a missing message. RowProvider gives each row an id from its insert position.
 * Its queries match rows by table name plus either the id, a message key or a "column=" selection.
 */
package com.android.email.mail.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.android.email.mail.GreenMailTestRunner;
import com.android.email.mail.Sender;
import com.android.emailcommon.TempDirectory;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.huawei.emailcommon.utility.HwUtils;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Sending: Sender.getInstance's SMTP sender delivers a stored message to a GreenMail server. */
@RunWith(GreenMailTestRunner.class)
@Config(application = android.app.Application.class)
public class SmtpSenderTest {
    /**
     * Shared by every test, so per-test counts such as "0 received" depend on the purge in setUp.
     */
    private static GreenMail sServer;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        // The port is picked when the server starts, so sender() reads it back from getSmtp()
        // instead of using a fixed number.
        sServer = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        sServer.start();
        // The only mailbox user; a login succeeds with password "right", which is why passing
        // "wrong" to sender() must fail.
        sServer.setUser("me@example.com", "me", "right");
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Without this, deliveries from an earlier test would remain and break the zero-count
        // assertions.
        sServer.purgeEmailFromAllMailboxes();
        TempDirectory.setTempDirectory(mContext);
        HwUtils.setAppContext(mContext); // as EmailApplication does
        // EmailProvider is not in the build yet: rows are kept in memory under its authority.
        Robolectric.setupContentProvider(RowProvider.class, EmailContent.AUTHORITY);
    }

    /** A sender for an account whose outgoing settings (password encrypted) are stored. */
    private Sender sender(String password, int flags) throws MessagingException {
        // The HostAuth must be saved before its mId is read, because the account refers to it only
        // by that key; the Account itself is never saved.
        HostAuth send = new HostAuth();
        send.setConnection("smtp", "localhost", sServer.getSmtp().getPort(), flags);
        send.setLogin("me", password);
        send.save(mContext);
        Account account = new Account();
        account.mHostAuthKeySend = send.mId;
        return Sender.getInstance(mContext, account);
    }

    @Test
    public void storedMessageReachesEveryRecipientWithBccHidden() throws Exception {
        EmailContent.Message message = new EmailContent.Message();
        message.mTimeStamp = System.currentTimeMillis();
        message.mSubject = "Gr\u00fc\u00dfe";
        message.mFrom = "me@example.com";
        message.mTo = "Ann <ann@example.com>";
        message.mCc = "bob@example.com";
        message.mBcc = "cat@example.com";
        message.mText = "line one\nline two \u00e9";
        message.save(mContext);

        Sender sender = sender("right", HostAuth.FLAG_NONE);
        sender.sendMessage(message.mId, null);
        sender.close();

        // One delivery each to To, Cc and Bcc; no header names the Bcc recipient.
        assertTrue(sServer.waitForIncomingEmail(5000, 3));
        assertEquals(0, sServer.getReceivedMessagesForDomain("cat@example.com").length);
        MimeMessage received = sServer.getReceivedMessages()[0];
        // The subject holds non-ASCII letters, so this also checks that header encoding
        // round-trips.
        assertEquals("Gr\u00fc\u00dfe", received.getSubject());
        assertEquals("ann@example.com",
                ((InternetAddress) received.getRecipients(RecipientType.TO)[0]).getAddress());
        // The body has a newline and an accented letter, so both line breaks and charset must
        // survive the transfer unchanged.
        assertEquals(message.mText, received.getContent());
    }

    @Test
    public void wrongPasswordIsAnAuthenticationFailure() throws Exception {
        Sender sender = sender("wrong", HostAuth.FLAG_NONE);
        try {
            // Login happens in open; a bad password must surface as AuthenticationFailedException
            // with the AUTHENTICATION_FAILED type, not as a plain MessagingException.
            sender.open();
            fail("login with a wrong password succeeded");
        } catch (AuthenticationFailedException e) {
            assertEquals(MessagingException.AUTHENTICATION_FAILED, e.getExceptionType());
        } finally {
            sender.close();
        }
    }

    @Test
    public void serverWithoutStartTlsIsRefusedWhenTlsIsAsked() throws Exception {
        // GreenMail's plain SMTP server offers no STARTTLS, so a TLS request must fail with
        // TLS_REQUIRED before any login is sent in clear.
        Sender sender = sender("right", HostAuth.FLAG_TLS);
        try {
            sender.open();
            fail("logged in without TLS");
        } catch (MessagingException e) {
            assertEquals(MessagingException.TLS_REQUIRED, e.getExceptionType());
        } finally {
            sender.close();
        }
    }

    @Test
    public void cancelledMessageIsNotDelivered() throws Exception {
        EmailContent.Message message = new EmailContent.Message();
        message.mFrom = "me@example.com";
        message.mTo = "ann@example.com";
        message.mText = "one\ntwo\nthree";
        message.save(mContext);
        // The message is marked cancelled before sending starts; the finally block clears the mark
        // so it does not outlast this test.
        SmtpSender.cancelMessageSending(message.mId);
        Sender sender = sender("right", HostAuth.FLAG_NONE);
        try {
            sender.sendMessage(message.mId, null);
            fail("a cancelled message was sent");
        } catch (MessagingException expected) {
            // the DATA transfer stopped
        } finally {
            sender.close();
            SmtpSender.removeCancelingMsg(message.mId);
        }
        assertEquals(0, sServer.getReceivedMessages().length);
    }

    @Test
    public void missingMessageIsNotSent() throws Exception {
        Sender sender = sender("right", HostAuth.FLAG_NONE);
        try {
            // No row gets this id here, because ids are positions counted from 1, so the lookup
            // finds nothing and sendMessage must throw before any delivery.
            sender.sendMessage(12345L, null);
            fail("sent a message that is not stored");
        } catch (MessagingException e) {
            assertEquals(0, sServer.getReceivedMessages().length);
        } finally {
            sender.close();
        }
    }

    /** Rows by table, answering the queries EmailContent makes: by id, by message key. */
    public static class RowProvider extends ContentProvider {
        /**
         * The two lists run in parallel: entry i of mTables names the table that row i of mRows
         * was inserted into.
         */
        private final List<ContentValues> mRows = new ArrayList<>();
        private final List<String> mTables = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            for (String key : values.keySet()) {
                if (values.get(key) instanceof Boolean) {
                    // Stores true and false as 1 and 0, so later reads see numbers, as they would
                    // from SQLite.
                    row.put(key, values.getAsBoolean(key) ? 1 : 0); // as SQLite keeps it
                }
            }
            // The id is the insert position counted from 1 and is shared across tables; for
            // example, the third insert overall gets id 3 whatever its table. The returned URI
            // uses the same number.
            row.put(EmailContent.RECORD_ID, mRows.size() + 1L);
            mRows.add(row);
            // The first path segment is taken as the table name; query filters on it the same way.
            mTables.add(uri.getPathSegments().get(0));
            return ContentUris.withAppendedId(uri, mRows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            List<String> path = uri.getPathSegments();
            String key = null;
            String value = null;
            // For a path of table and id, rows match on RECORD_ID. For three segments, the last
            // one is a message key. Otherwise the column is the text before '=' in the selection
            // and the value is args[0]; for example, "messageKey=?" with {"7"} matches messageKey
            // 7.
            if (path.size() == 2) {
                key = EmailContent.RECORD_ID;
                value = path.get(1);
            } else if (path.size() == 3) {
                key = "messageKey";
                value = path.get(2);
            } else if (selection != null) {
                key = selection.substring(0, selection.indexOf('='));
                value = args[0];
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < mRows.size(); i++) {
                ContentValues row = mRows.get(i);
                if (mTables.get(i).equals(path.get(0))
                        && (key == null || value.equals(row.getAsString(key)))) {
                    Object[] columns = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        // A projected column that the row never had comes back as null.
                        columns[c] = row.get(projection[c]);
                    }
                    cursor.addRow(columns);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates change nothing and report zero rows; these tests rely on inserts
            // and queries alone.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
