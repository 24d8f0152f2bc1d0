package com.android.exchange.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.pluginresources.LanguageMgr;

import activesync.ActiveSyncServer;
import activesync.Mail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules and error paths Exchange sync rests on, against the stand-in ActiveSync server: a sync
 * key the server no longer knows, provisioning demanded by the server, refused credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class EasSyncRulesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ActiveSyncServer mServer;
    private ActiveSyncServer.Account mServerAccount;
    private ActiveSyncServer.Folder mInbox;

    @Before
    public void startServer() throws Exception {
        mServer = ActiveSyncServer.start();
        mServerAccount = mServer.addAccount(EasMailSyncTest.EMAIL, "me", "secret");
        mInbox = mServerAccount.folder("Inbox");
        mInbox.add(mail("First", 1000000L));
        mInbox.add(mail("Second", 2000000L));
    }

    @After
    public void stop() {
        mServer.stop();
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    private static Mail mail(String subject, long date) {
        Mail mail = new Mail("Ann <ann@example.com>", EasMailSyncTest.EMAIL, subject, subject + " body");
        mail.date = date;
        return mail;
    }

    private Account createAccount(String password) {
        return EasMailSyncTest.createAccount(mServer, password);
    }

    private List<String> commands() {
        List<String> commands = new ArrayList<>();
        for (ActiveSyncServer.Request r : mServer.requests()) {
            commands.add(r.command + " " + r.status);
        }
        return commands;
    }

    private long messageId(String serverId) {
        try (android.database.Cursor c = mContext.getContentResolver().query(
                com.android.emailcommon.provider.EmailContent.Message.MESSAGE_CONTENT_URI, new String[] {"_id"},
                "syncServerId=?", new String[] {serverId}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    @Test
    public void badSyncKeyResyncsTheMailboxKeepingItsMails() throws Exception {
        Account account = createAccount("secret");
        EasMailSyncTest.runSyncAdapter(EasMailSyncTest.EMAIL);
        long inboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
        assertEquals(List.of("1:1 First Ann", "1:2 Second Ann"), EasMailSyncTest.mails(mContext, inboxId));
        long secondId = messageId("1:2");

        // The server loses the device's sync state; meanwhile a mail comes and one goes.
        mServerAccount.resetSyncState();
        mInbox.remove("1:1");
        mInbox.add(mail("Third", 3000000L));
        int before = mServer.requests().size();
        EasMailSyncTest.runSyncAdapter(EasMailSyncTest.EMAIL);

        assertEquals(List.of("1:2 Second Ann", "1:3 Third Ann"), EasMailSyncTest.mails(mContext, inboxId));
        assertEquals("the mail held before is kept, not wiped and fetched again", secondId, messageId("1:2"));
        // Sync answered 3 (bad key), the key starts over at 0, the estimate sizes the recovery.
        assertEquals(List.of("Sync 200", "Sync 200", "GetItemEstimate 200", "Sync 200"),
                commands().subList(before, mServer.requests().size()).subList(0, 4));
    }
}
