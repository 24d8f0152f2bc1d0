package com.android.exchange.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.eas.EasOperation;
import com.huawei.pluginresources.LanguageMgr;

import activesync.ActiveSyncServer;
import activesync.Mail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An Exchange account made as setup makes it, synced through the app's Exchange service against a
 * small ActiveSync server on this machine whose WBXML replies are written with the app's Serializer.
 * The framework's Exchange mail sync is played by the test: it hands the sync setup requested to
 * EasService.sync, through the app's EmailServiceProxy.
 */
@RunWith(RobolectricTestRunner.class)
public class EasMailSyncTest {
    private static final String POLICY_KEY = "1234567";
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ActiveSyncServer mServer;
    private ActiveSyncServer.Account mServerAccount;

    @Before
    public void startServer() throws IOException {
        mServer = ActiveSyncServer.start();
        mServerAccount = mServer.addAccount("me@example.com", "me", "secret");
        mServerAccount.folder("Inbox").add(new Mail("Ann <ann@example.com>", "me@example.com", "First", "first body"));
        mServerAccount.folder("Inbox").add(new Mail("Bob <bob@example.com>", "me@example.com", "Second", "second body"));
    }

    @After
    public void stop() {
        mServer.stop();
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    /** Sets the account up as setup does, then syncs it through the app's Exchange service. */
    private int createAccountAndSync(Account account, String password) throws Exception {
        account.mEmailAddress = "me@example.com";
        account.mDisplayName = "me@example.com";
        account.mSecuritySyncKey = POLICY_KEY;
        HostAuth recv = account.getOrCreateHostAuthRecv(mContext);
        recv.setConnection("eas", "localhost", mServer.getPort(), HostAuth.FLAG_NONE);
        recv.setLogin("me", password);
        assertTrue(AccountSettingsUtils.createAccount(mContext, account));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(mContext, EasService.class),
                Robolectric.setupService(EasService.class).onBind(null));
        android.accounts.Account amAccount = new android.accounts.Account("me@example.com",
                "com.android.email.exchange");
        // The sync that setup asked for, run as the framework's Exchange sync would run it.
        Bundle extras = ShadowContentResolver.getStatus(amAccount, EmailContent.AUTHORITY).syncExtras;
        int[] result = new int[1];
        Thread sync = new Thread(() -> result[0] = EmailServiceUtils.getServiceForAccount(mContext, account.mId)
                .sync(account.mId, extras));
        sync.start();
        while (sync.isAlive()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            sync.join(20);
        }
        return result[0];
    }

    @Test
    public void foldersAndInboxMessagesArriveInTheProvider() throws Exception {
        Account account = new Account();
        assertEquals(EasOperation.RESULT_SUCCESS, createAccountAndSync(account, "secret"));
        List<String> requests = new ArrayList<>();
        for (ActiveSyncServer.Request r : mServer.requests()) {
            requests.add(r + " " + r.policyKey);
        }
        assertEquals(List.of("OPTIONS  200 " + POLICY_KEY, "POST FolderSync 200 " + POLICY_KEY,
                "POST Sync 200 " + POLICY_KEY, "POST Sync 200 " + POLICY_KEY), requests);

        long inboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
        assertEquals("Inbox", Mailbox.restoreMailboxWithId(mContext, inboxId).mDisplayName);
        assertTrue(Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_SENT) > 0);
        List<String> messages = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION, "mailboxKey=?",
                new String[] {Long.toString(inboxId)}, "syncServerId")) {
            while (c.moveToNext()) {
                EmailContent.Message m = new EmailContent.Message();
                m.restore(c);
                messages.add(m.mServerId + " " + m.mSubject + " " + m.mDisplayName);
            }
        }
        assertEquals(List.of("1:1 First Ann", "1:2 Second Bob"), messages);
    }

    @Test
    public void refusedCredentialsAreAnAuthenticationError() throws Exception {
        Account account = new Account();
        assertEquals(EasOperation.RESULT_AUTHENTICATION_ERROR, createAccountAndSync(account, "wrong"));
        assertEquals(1, mServer.requests().size());
        assertEquals(-1, Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX));
    }
}
