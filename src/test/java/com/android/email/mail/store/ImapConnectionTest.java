/*
 * Talks IMAP to a GreenMail server directly through ImapConnection and reads the replies as
 * ImapList trees. The class-wide server holds one user whose INBOX gets the RAW message, plus an
 * empty Work folder. Each test opens a fresh connection with the right or wrong password and
 * closes it in finally. The tests cover LIST and a UID FETCH of envelope and body, an APPEND by
 * literal read back into a MimeMessage, a LOGIN refused for a wrong password, and a refused SELECT
 * after which the same connection still serves a command.
 */
package com.android.email.mail.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.email.mail.GreenMailTestRunner;
import com.android.email.mail.store.imap.ImapList;
import com.android.email.mail.store.imap.ImapResponse;
import com.android.emailcommon.TempDirectory;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.internet.TextBody;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.provider.HostAuth;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * IMAP against GreenMail through the connection ImapStore uses (ImapStore and ImapFolder are not
 * in the build yet): log in, list folders, fetch a message's envelope and body, append.
 */
@RunWith(GreenMailTestRunner.class)
@Config(application = android.app.Application.class)
public class ImapConnectionTest {
    /**
     * CRLF line ends as on the wire. The quoted subject must come back unescaped from the
     * envelope, and the body line starting with "(" must come back verbatim inside the BODY[]
     * literal.
     */
    private static final String RAW = "From: Ann Sender <ann@example.com>\r\n"
            + "To: me@example.com\r\n"
            + "Subject: Quarterly \"numbers\"\r\n"
            + "\r\n"
            + "body line 1\r\n"
            + "(body) line 2\r\n";
    private static GreenMail sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        sServer.start();
        GreenMailUser user = sServer.setUser("me@example.com", "me", "right");
        // Created through the host manager so LIST returns a second mailbox beside INBOX.
        sServer.getManagers().getImapHostManager().createMailbox(user, "Work");
        // deliver puts RAW into the user's INBOX, which the fetch test reads as its only message.
        user.deliver(GreenMailUtil.newMimeMessage(RAW));
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    private static ImapConnection connection(String password) {
        HostAuth hostAuth = new HostAuth();
        hostAuth.setConnection("imap", "localhost", sServer.getImap().getPort(), HostAuth.FLAG_NONE);
        hostAuth.setLogin("me", password);
        return new ImapConnection(hostAuth);
    }

    @Test
    public void listsFoldersAndFetchesEnvelopeAndBody() throws Exception {
        ImapConnection connection = connection("right");
        try {
            List<String> folders = new ArrayList<>();
            // Each reply has the form * LIST (flags) "delimiter" name, so element 0 is LIST and
            // element 3 is the mailbox name.
            for (ImapResponse r : connection.executeSimpleCommand("LIST \"\" \"*\"", false)) {
                if (r.isDataResponse(0, "LIST")) {
                    folders.add(r.getStringOrEmpty(3).getString());
                }
            }
            assertTrue(folders.toString(), folders.contains("INBOX") && folders.contains("Work"));

            connection.executeSimpleCommand("SELECT \"INBOX\"", false);
            ImapList fetch = null;
            // A reply such as * 1 FETCH (...) has the message number at 0, FETCH at 1 and the item
            // list at 2; INBOX holds one message, so the loop keeps that one.
            for (ImapResponse r : connection.executeSimpleCommand(
                    "UID FETCH 1:* (UID ENVELOPE BODY.PEEK[])", false)) {
                if (r.isDataResponse(1, "FETCH")) {
                    fetch = r.getListOrEmpty(2);
                }
            }
            // In an IMAP envelope, element 1 is the subject and element 2 the From list. Each
            // address is (name route mailbox host), so for Ann it gives "Ann Sender" at 0 and
            // "ann" at 2.
            ImapList envelope = fetch.getKeyedListOrEmpty("ENVELOPE");
            assertEquals("Quarterly \"numbers\"", envelope.getStringOrEmpty(1).getString());
            ImapList from = envelope.getListOrEmpty(2).getListOrEmpty(0);
            assertEquals("Ann Sender", from.getStringOrEmpty(0).getString());
            assertEquals("ann", from.getStringOrEmpty(2).getString());
            assertTrue(fetch.getKeyedStringOrEmpty("UID").getNumberOrZero() > 0);
            String body = IOUtils.toString(fetch.getKeyedStringOrEmpty("BODY[]").getAsStream(),
                    StandardCharsets.US_ASCII);
            // Only the end is compared, so the header block may vary, but the blank line and both
            // body lines must come back byte for byte.
            assertTrue(body, body.endsWith("\r\n\r\nbody line 1\r\n(body) line 2\r\n"));
        } finally {
            connection.close();
        }
    }

    @Test
    public void appendedMessageReadsBackAsWritten() throws Exception {
        TempDirectory.setTempDirectory(RuntimeEnvironment.getApplication());
        MimeMessage message = new MimeMessage();
        message.setFrom(new Address("me@example.com", "Me"));
        // The non-ASCII subject and body letters and the body line that starts with a dot make the
        // round trip undo whatever encoding writeTo applied.
        message.setSubject("Gesendet \u00fcber IMAP");
        message.setBody(new TextBody("h\u00e9llo\r\n.world"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serialising first gives the exact byte count that the literal announces in braces.
        message.writeTo(bytes);

        ImapConnection connection = connection("right");
        try {
            // As ImapFolder.appendMessages: the literal goes after the server's "+".
            connection.sendCommand("APPEND \"Work\" {" + bytes.size() + "}", false);
            // The server must answer "+" before the literal is sent; otherwise the message bytes
            // would be read as commands.
            assertTrue(connection.readResponse().isContinuationRequest());
            OutputStream out = connection.getOutputStream();
            bytes.writeTo(out);
            // The CRLF after the literal ends the APPEND command line.
            out.write(new byte[] {'\r', '\n'});
            out.flush();
            // The APPEND's responses are read here, before SELECT is sent on the same stream.
            connection.getCommandResponses();

            connection.executeSimpleCommand("SELECT \"Work\"", false);
            ImapList fetch = null;
            // Only this test adds to Work, which starts empty, so message 1 there is the appended
            // one.
            for (ImapResponse r : connection.executeSimpleCommand("FETCH 1 (BODY.PEEK[])", false)) {
                if (r.isDataResponse(1, "FETCH")) {
                    fetch = r.getListOrEmpty(2);
                }
            }
            // The stored bytes are parsed back into a message to compare decoded values rather
            // than raw text.
            MimeMessage stored = new MimeMessage(fetch.getKeyedStringOrEmpty("BODY[]").getAsStream());
            assertEquals("Gesendet \u00fcber IMAP", stored.getSubject());
            // getTextFromPart decodes the body, so the original string with the é must come back
            // unchanged.
            assertEquals("h\u00e9llo\r\n.world", MimeUtility.getTextFromPart(stored));
        } finally {
            connection.close();
        }
    }

    @Test
    public void wrongPasswordIsAnAuthenticationFailure() throws Exception {
        ImapConnection connection = connection("wrong");
        try {
            // Logging in happens here, so a wrong password fails at open, and close in finally
            // still runs after the failed open.
            connection.open();
            fail("login with a wrong password succeeded");
        } catch (AuthenticationFailedException expected) {
            // the server said NO to LOGIN
        } finally {
            connection.close();
        }
    }

    @Test
    public void refusedCommandFailsAndConnectionStaysUsable() throws Exception {
        ImapConnection connection = connection("right");
        try {
            try {
                // A NO reply to SELECT surfaces as ImapCommandException, not as a dropped
                // connection.
                connection.executeSimpleCommand("SELECT \"NoSuchFolder\"", false);
                fail("SELECT of a missing folder succeeded");
            } catch (ImapConnection.ImapCommandException expected) {
                // NO
            }
            // Succeeds on the same connection without reopening, which shows the refused command
            // left it usable.
            connection.executeSimpleCommand("SELECT \"Work\"", false);
        } finally {
            connection.close();
        }
    }
}
