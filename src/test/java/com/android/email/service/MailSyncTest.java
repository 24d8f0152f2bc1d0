/*
 * Runs account setup, the sync adapter and provider reads end to end against one GreenMail server
 * that offers IMAP and POP3 on free ports and is seeded once for the whole class. For each test,
 * createAccountAndSync saves the account and points the app's bind requests at locally set up
 * ImapService and Pop3Service instances. It then runs the two syncs the app requests, one after
 * the other, each on a worker thread while the main looper is idled. The tests read the inbox rows
 * back through the content resolver, and for IMAP they also read the conversation list that the
 * folder row points to.
 */
package com.android.email.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.mail.GreenMailTestRunner;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.providers.UIProvider;
import com.huawei.pluginresources.LanguageMgr;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** IMAP and POP3 accounts made as setup makes them, their inbox synced by the sync adapter, read back. */
@RunWith(GreenMailTestRunner.class)
public class MailSyncTest {
    /**
     * The account-manager identity that every sync runs under and whose requested-sync status is
     * read, so each test's account must be given the same address.
     */
    private static final android.accounts.Account AM_ACCOUNT =
            new android.accounts.Account("me@example.com", "com.android.email");
    /**
     * Shared by every test in the class and started once before them, so the seeded mail is what
     * each test syncs; these tests only read it.
     */
    private static GreenMail sServer;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Dynamic ports let the system pick free ports, so the receive connection reads them back
        // through getImap() and getPort() instead of using fixed numbers.
        sServer = new GreenMail(new ServerSetup[] {ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.POP3.dynamicPort()});
        sServer.start();
        // Login "me" with password "right": createAccountAndSync passes "right" or "wrong" to get
        // a successful login or an authentication failure.
        GreenMailUser user = sServer.setUser("me@example.com", "me", "right");
        // A plain text mail with no priority header, which inboxSubjects expects to read back with
        // priority 3.
        user.deliver(GreenMailUtil.newMimeMessage("From: Ann <ann@example.com>\r\nTo: me@example.com\r\n"
                + "Subject: First\r\nDate: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\nfirst body\r\n"));
        // A high-priority mail over the size that IMAP loads whole: its header is the one fetched first.
        user.deliver(GreenMailUtil.newMimeMessage("From: Bob <bob@example.com>\r\nTo: me@example.com\r\n"
                + "Subject: Second\r\nDate: Tue, 8 Dec 2026 10:00:00 +0000\r\nX-Priority: 1 (Highest)\r\n"
                + "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\n\r\nsecond body\r\n--b\r\n"
                + "Content-Type: application/octet-stream; name=a.bin\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + ("QUJD".repeat(19) + "\r\n").repeat(400) + "--b--\r\n"));
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /** EmailApplication.onCreate runs once a process; each test here starts the application anew. */
    @After
    public void forgetApplication() {
        // Clears the static instance so that the next test's application builds its own rather
        // than keeping the one from this test's application.
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    /** Sets the account up as the setup screens do, then runs the sync that setup asked for. */
    private SyncResult createAccountAndSync(Account account, String protocol, String password)
            throws Exception {
        // The address and display name match AM_ACCOUNT's name, which is the identity the syncs
        // are run and looked up under.
        account.mEmailAddress = "me@example.com";
        account.mDisplayName = "me@example.com";
        HostAuth recv = account.getOrCreateHostAuthRecv(mContext);
        // "imap" gets the server's IMAP port; any other protocol string gets the POP3 port.
        recv.setConnection(protocol, "localhost", protocol.equals("imap") ? sServer.getImap().getPort()
                : sServer.getPop3().getPort(), HostAuth.FLAG_NONE);
        recv.setLogin("me", password);
        HostAuth send = account.getOrCreateHostAuthSend(mContext);
        // The send host is filled in so the account is complete, but these tests never send mail.
        send.setConnection("smtp", "localhost", 1, HostAuth.FLAG_NONE);
        send.setLogin("me", password);
        // createAccount returns false on failure, and the assert stops the test before any sync is
        // tried.
        assertTrue(AccountSettingsUtils.createAccount(mContext, account));
        // The app's own services answer its binds.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(mContext, ImapService.class),
                Robolectric.setupService(ImapService.class).onBind(null));
        // Both services are registered whatever the protocol, so a bind for either one resolves.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(mContext, Pop3Service.class),
                Robolectric.setupService(Pop3Service.class).onBind(null));

        // One SyncResult collects the stats of both syncs, so the error counts the tests check are
        // sums over the two runs.
        SyncResult result = new SyncResult();
        // The Bundle of the sync that account creation requested; idleUntil later compares by
        // identity, so a new request is seen as soon as it stores a different Bundle object.
        Bundle extras = requestedSync();
        runSync(extras, result);
        // The folder list update that the sync starts in the background asks for the new inbox's sync as it ends.
        idleUntil(() -> requestedSync() != extras);
        // Reads the extras again, because the second request replaced them, and runs that inbox
        // sync into the same result.
        runSync(requestedSync(), result);
        // That sync starts another update: it ends (unbinding the service) before the rows are read and the test ends.
        idleUntil(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        return result;
    }

    /** Idles the main looper, while the app's background work runs, until the condition holds. */
    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idling plus a 20 ms sleep, about 20 seconds, before the final
        // assert fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to make progress between idles of the main
            // looper.
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Bundle requestedSync() {
        // Returns the extras of the last sync recorded by the shadow resolver for this account and
        // authority.
        return ShadowContentResolver.getStatus(AM_ACCOUNT, EmailContent.AUTHORITY).syncExtras;
    }

    /** Runs a requested sync as the sync framework does: on a thread of its own. */
    private void runSync(Bundle extras, SyncResult result) throws InterruptedException {
        // performSync blocks, so it runs off the main thread; this lets the test keep idling the
        // main looper so that work posted there can run during the sync.
        Thread sync = new Thread(() -> PopImapSyncAdapterService.performSync(mContext, AM_ACCOUNT, extras, result));
        sync.start();
        // The loop alternates idling with a 20 ms join until the sync thread ends, so main-looper
        // work keeps flowing while it waits.
        while (sync.isAlive()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            sync.join(20);
        }
    }

    private List<String> inboxSubjects(Account account) {
        // Rows are filtered by mailboxKey, so the inbox's id is looked up first.
        long inboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
        List<String> subjects = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION, "mailboxKey=?",
                new String[] {Long.toString(inboxId)}, null)) {
            while (c.moveToNext()) {
                EmailContent.Message m = new EmailContent.Message();
                m.restore(c);
                subjects.add(m.mSubject);
                // Every row must be fully loaded, including the large multipart message.
                assertEquals(EmailContent.Message.FLAG_LOADED_COMPLETE, m.mFlagLoaded);
                assertEquals(m.mSubject.equals("Second") ? 1 : 3, m.mEmailPriority); // X-Priority: 1 is high
            }
        }
        return subjects;
    }

    @Test
    public void imapInboxMessagesReadBackAsRowsAndConversations() throws Exception {
        Account account = new Account();
        SyncResult result = createAccountAndSync(account, "imap", "right");
        // A sum of zero means neither sync recorded an I/O or authentication error.
        assertEquals(0, result.stats.numIoExceptions + result.stats.numAuthExceptions);
        List<String> subjects = inboxSubjects(account);
        // The list is passed as the failure message so that a failure shows what was read; order
        // is not checked because the query gives no sort order.
        assertTrue(subjects.toString(), subjects.size() == 2 && subjects.containsAll(List.of("First", "Second")));

        // The list screen: the inbox folder's conversation list, newest first.
        long inboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
        // Gets the conversation list URI the same way the list screen does, by querying the
        // inbox's uifolder row.
        Uri conversations;
        try (Cursor c = mContext.getContentResolver().query(Uri.parse("content://" + EmailContent.AUTHORITY
                + "/uifolder/" + inboxId), UIProvider.FOLDERS_PROJECTION, null, null, null)) {
            assertTrue(c.moveToFirst());
            conversations = Uri.parse(c.getString(c.getColumnIndexOrThrow(UIProvider.FolderColumns.CONVERSATION_LIST_URI)));
        }
        try (Cursor c = mContext.getContentResolver().query(conversations,
                UIProvider.CONVERSATION_PROJECTION, null, null, null)) {
            // Two messages give two conversations, one each.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // The second message's Date header is later, so in newest-first order it comes as the
            // first row.
            assertEquals("Second", c.getString(c.getColumnIndexOrThrow(UIProvider.ConversationColumns.SUBJECT)));
            assertEquals("bob@example.com", c.getString(c.getColumnIndexOrThrow(UIProvider.ConversationColumns.SENDER_ADDRESS)));
        }
    }

    @Test
    public void imapWrongPasswordIsReportedAsAnAuthenticationFailure() throws Exception {
        Account account = new Account();
        SyncResult result = createAccountAndSync(account, "imap", "wrong");
        // A wrong password must count at least one authentication exception, and nothing may reach
        // the inbox.
        assertTrue(result.stats.numAuthExceptions > 0);
        assertTrue(inboxSubjects(account).isEmpty());
    }

    @Test
    public void pop3InboxMessagesReadBackAsRows() throws Exception {
        Account account = new Account();
        SyncResult result = createAccountAndSync(account, "pop3", "right");
        // The POP3 test checks only the message rows, not the conversation list.
        assertEquals(0, result.stats.numIoExceptions + result.stats.numAuthExceptions);
        List<String> subjects = inboxSubjects(account);
        assertTrue(subjects.toString(), subjects.size() == 2 && subjects.containsAll(List.of("First", "Second")));
    }
}
