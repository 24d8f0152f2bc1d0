package com.huawei.work.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.service.ImapService;
import com.android.email.service.PopImapSyncAdapterService;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.icegreen.greenmail.util.GreenMail;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

/** The IMAP account user@example.com on a GreenMail server, set up and synced as the app does. */
public final class ImapAccountSync {
    private static final android.accounts.Account AM_ACCOUNT =
            new android.accounts.Account("user@example.com", "com.android.email");

    private ImapAccountSync() {
    }

    /** Sets the account up as the setup screens do, then runs the syncs that setup asks for. */
    static void addAccountAndSync(GreenMail server) throws InterruptedException {
        addAccountAndSync(server, 1);
    }

    /** The same, with the account's mail sent to this SMTP port. */
    public static void addAccountAndSync(GreenMail server, int smtpPort)
            throws InterruptedException {
        addAccountAndSync(server.getImap().getPort(), smtpPort);
    }

    /** The same, with the account's mail read from this IMAP port. */
    static void addAccountAndSync(int imapPort, int smtpPort) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.mEmailAddress = "user@example.com";
        account.mDisplayName = "user@example.com";
        HostAuth recv = account.getOrCreateHostAuthRecv(context);
        recv.setConnection("imap", "localhost", imapPort, HostAuth.FLAG_NONE);
        recv.setLogin("user", "secret");
        HostAuth send = account.getOrCreateHostAuthSend(context);
        send.setConnection("smtp", "localhost", smtpPort, HostAuth.FLAG_NONE);
        send.setLogin("user", "secret");
        assertTrue(AccountSettingsUtils.createAccount(context, account));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ImapService.class),
                Robolectric.setupService(ImapService.class).onBind(null));
        Bundle extras = requestedSync();
        runSync(extras);
        runSync(requestedSync()); // the inbox sync asked for by the folder update
    }

    private static Bundle requestedSync() {
        return ShadowContentResolver.getStatus(AM_ACCOUNT, EmailContent.AUTHORITY).syncExtras;
    }

    /** Runs a requested sync as the sync framework does: on a thread of its own. */
    private static void runSync(Bundle extras) throws InterruptedException {
        SyncResult result = new SyncResult();
        Thread sync = new Thread(() -> PopImapSyncAdapterService.performSync(
                RuntimeEnvironment.getApplication(), AM_ACCOUNT, extras, result));
        sync.start();
        while (sync.isAlive()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            sync.join(20);
        }
        assertEquals(0, result.stats.numIoExceptions + result.stats.numAuthExceptions);
    }
}
