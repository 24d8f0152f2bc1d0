/*
 * Drives receiving and background work through the app's real screens, services and the sync
 * adapter. Where a test needs a server, it starts its own GreenMail server on a free port. It
 * creates the account as setup does, registers the protocol service's binder for bind requests,
 * and runs the app's last requested sync on a worker thread while idling the main looper. Settings
 * are changed by clicking preference rows or view ids in the real activities, and activity results
 * are handed back by hand. Calendar inserts land in the in-test CalendarProvider. tearDown resets
 * the per-test server, the static EVENTS list and LanguageMgr's static instance, so no test sees
 * another's state.
 */
package com.android.email.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.android.email.activity.setup.AccountSettingsDetailsActivity;
import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.activity.setup.Pop3ServerSyncSettings;
import com.android.email.mail.GreenMailTestRunner;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.IEmailServiceCallback;
import com.android.mail.providers.UIProvider;
import com.huawei.email.R;
import com.huawei.email.activity.setup.SyncScheduleActivity;
import com.huawei.email.activity.setup.snt.ValidateAccountActivity;
import com.huawei.email.service.AttAccountConfigurationService;
import com.huawei.pluginresources.LanguageMgr;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Flags;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * Receiving and the background jobs: the check frequency of the account's settings scheduling its
 * sync; a sync when the network comes back; POP3 "delete from server" set on the account's
 * settings and done by the next sync; POP3 mail deleted from the server deleted here or kept, as set
 * on the same screen; an account configuration request; a calendar attachment
 * imported into the device's calendar when it is loaded, or when it is synced with its mail.
 */
@RunWith(GreenMailTestRunner.class)
public class ReceiveAndBackgroundTest {
    /**
     * The account-manager identity the syncs run under; createAccountAndSync gives its account the
     * same address so that the recorded sync status matches.
     */
    private static final android.accounts.Account AM_ACCOUNT =
            new android.accounts.Account("me@example.com", "com.android.email");
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Created per test only by tests that need a server; it stays null otherwise, hence the null
     * check in tearDown.
     */
    private GreenMail mServer;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
        // EVENTS is static, so without this a later test's event count would include earlier
        // imports.
        CalendarProvider.EVENTS.clear();
        // Clears the static instance so the next test's application does not keep this one's.
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    /**
     * A fixed wait with no condition: 20 rounds of idling and a 25 ms sleep, about half a second,
     * for background work started by a screen or service.
     */
    private static void settle() {
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; after that each later sleep throws at once, so the
                // remaining rounds only idle.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the sync the app requested last, as the sync framework does: on a thread of its own. */
    private void sync() throws InterruptedException {
        // The extras of the app's most recent request; a second call without waiting runs whatever
        // request is latest by then.
        Bundle extras = ShadowContentResolver.getStatus(AM_ACCOUNT, EmailContent.AUTHORITY).syncExtras;
        // A fresh SyncResult each time, because these tests check rows and server state, not sync
        // stats.
        Thread sync = new Thread(() -> PopImapSyncAdapterService.performSync(mContext, AM_ACCOUNT, extras,
                new SyncResult()));
        sync.start();
        // Keeps idling the main looper while the sync thread runs, polling it every 20 ms.
        while (sync.isAlive()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            sync.join(20);
        }
    }

    /** Sets the account up as the setup screens do, its mail checked every syncInterval minutes. */
    private Account createAccount(String address, String protocol, int port, int syncInterval) {
        Account account = new Account();
        account.mEmailAddress = address;
        account.mDisplayName = address;
        // Interval in minutes; CHECK_INTERVAL_NEVER is used to make an account with no periodic
        // sync.
        account.setSyncInterval(syncInterval);
        account.getOrCreateHostAuthRecv(mContext).setConnection(protocol, "localhost", port, HostAuth.FLAG_NONE);
        // The login is the part of the address before '@', which for the syncing tests matches the
        // GreenMail user "me".
        account.getOrCreateHostAuthRecv(mContext).setLogin(address.substring(0, address.indexOf('@')), "right");
        // A send host so the account is complete; port 1, and nothing here sends.
        account.getOrCreateHostAuthSend(mContext).setConnection("smtp", "localhost", 1, HostAuth.FLAG_NONE);
        assertTrue(AccountSettingsUtils.createAccount(mContext, account));
        return account;
    }

    /** Sets the account up as the setup screens do, then runs the syncs that setup asks for. */
    private Account createAccountAndSync(String protocol, int port, Class<? extends Service> service)
            throws Exception {
        // A 15-minute check frequency, so the account gets a periodic sync like any set-up
        // account.
        Account account = createAccount("me@example.com", protocol, port, 15);
        // Only the given service class is registered, so the protocol must match the service
        // passed in.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(mContext, service), Robolectric.setupService(service).onBind(null));
        // The first sync is the one setup requested; the second runs the request that the first
        // one left behind.
        sync();
        sync();
        return account;
    }

    /**
     * Subjects in the order the provider returns them, since the query has no sort; the list
     * comparisons in the POP3 tests depend on that order.
     */
    private List<String> subjects(long mailboxId) {
        List<String> subjects = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                new String[] {"subject"}, "mailboxKey=?", new String[] {Long.toString(mailboxId)}, null)) {
            while (c.moveToNext()) {
                subjects.add(c.getString(0));
            }
        }
        return subjects;
    }

    /**
     * Asserts that at least one row matches and returns the id of the first one.
     */
    private long messageId(long mailboxId, String subject) {
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                new String[] {"_id"}, "mailboxKey=? AND subject=?",
                new String[] {Long.toString(mailboxId), subject}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /** Opens the account's settings screen and clicks the row of the setting. */
    private Activity clickAccountSetting(Account account, String key) {
        // setup() takes the activity through create, start and resume, so the preference
        // fragment's list view exists before any row is clicked.
        Activity details = Robolectric.buildActivity(AccountSettingsDetailsActivity.class,
                AccountSettingsDetailsActivity.createIntent(mContext, account.mId)).setup().get();
        PreferenceFragment fragment =
                (PreferenceFragment) details.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Compares each list item by identity with the preference for the key; if none matches,
        // nothing is clicked and the caller finds out only through its own asserts.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == fragment.findPreference(key)) {
                // The position is passed as both the position and the row id.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        return details;
    }

    /** The periods, in seconds, of the address's scheduled mail syncs. */
    private static List<Long> syncPeriods(String address) {
        // Empty when the account has no periodic sync, which is the case for a
        // CHECK_INTERVAL_NEVER account.
        List<Long> periods = new ArrayList<>();
        for (PeriodicSync sync : ContentResolver.getPeriodicSyncs(
                new android.accounts.Account(address, "com.android.email"), EmailContent.AUTHORITY)) {
            periods.add(sync.period);
        }
        return periods;
    }

    @Test
    public void checkFrequencyOfTheAccountSchedulesItsSync() throws Exception {
        // Port 1, because these accounts never sync here; only their schedules are read.
        Account often = createAccount("often@example.com", "imap", 1, 15);
        createAccount("never@example.com", "imap", 1, Account.CHECK_INTERVAL_NEVER);
        // 15 minutes become one period of 900 seconds.
        assertEquals(List.of(15 * 60L), syncPeriods("often@example.com"));
        assertEquals(List.of(), syncPeriods("never@example.com"));

        // Account settings: "Check frequency", 30 minutes picked, then back.
        Activity details = clickAccountSetting(often, "account_check_frequency");
        // The settings row starts the schedule screen for a result; its intent is used to build
        // that screen as the system would.
        ActivityController<SyncScheduleActivity> schedule = Robolectric.buildActivity(SyncScheduleActivity.class,
                Shadows.shadowOf(details).getNextStartedActivityForResult().intent).setup();
        // Lets the screen finish loading the account before the frequency row is clicked.
        settle();
        schedule.get().findViewById(R.id.account_sync_activity_sync_frequency).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The label is built from the same plural resource with quantity 30, so the match follows
        // whatever text the list shows.
        String thirty = mContext.getResources().getQuantityString(
                R.plurals.account_setup_options_mail_check_frequency_min, 30, 30);
        for (int i = 0; i < choices.getCount(); i++) {
            if (thirty.equals(choices.getItemAtPosition(i).toString())) {
                choices.performItemClick(choices.getChildAt(i), i, i);
            }
        }
        // Back, then pause: the period is checked only after pause has run and settle has let its
        // save finish.
        schedule.get().onBackPressed();
        schedule.pause();
        settle();
        // The new choice of 30 minutes is scheduled as 1800 seconds, and the never account is
        // still unscheduled.
        assertEquals(List.of(30 * 60L), syncPeriods("often@example.com"));
        assertEquals(List.of(), syncPeriods("never@example.com"));
    }

    @Test
    public void scheduleThatCannotLoadLeavesTheCheckFrequencyAlone() throws Exception {
        // An account from before peak-time sync has no peak days stored: the screen closes unloaded.
        Account account = createAccount("old@example.com", "imap", 1, 15);
        // Writes NULL into the account's peakSyncDays column so the schedule screen cannot load
        // it.
        ContentValues noPeakDays = new ContentValues();
        noPeakDays.putNull("peakSyncDays");
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(Account.CONTENT_URI, account.mId), noPeakDays, null, null);
        openAndLeaveSchedule(account);
        // The stored interval is still 15 after the screen opens and is left.
        assertEquals(15, Account.restoreAccountWithId(mContext, account.mId).getSyncInterval());
    }

    @Test
    public void scheduleOfAnIntervalTheListLacksOpensAndKeepsIt() throws Exception {
        // Every 5 minutes, a value that the IMAP check frequency list doesn't offer.
        Account account = createAccount("five@example.com", "imap", 1, 5);
        openAndLeaveSchedule(account);
        // A 5-minute interval survives opening and leaving the screen, even though the list has no
        // such entry.
        assertEquals(5, Account.restoreAccountWithId(mContext, account.mId).getSyncInterval());
    }

    /** Opens the IMAP account's sync schedule, lets it load, and leaves it (pause saves any change). */
    private void openAndLeaveSchedule(Account account) {
        // Built directly from protocol and accountId extras instead of through the settings
        // screen.
        ActivityController<SyncScheduleActivity> schedule = Robolectric.buildActivity(SyncScheduleActivity.class,
                new Intent(mContext, SyncScheduleActivity.class).putExtra("protocol", "imap")
                        .putExtra("accountId", account.mId)).setup();
        settle();
        schedule.pause();
        settle();
    }

    @Test
    public void mailThatCameWhileOfflineSyncsWhenTheNetworkReturns() throws Exception {
        mServer = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        mServer.start();
        GreenMailUser user = mServer.setUser("me@example.com", "me", "right");
        Account account = createAccountAndSync("imap", mServer.getImap().getPort(), ImapService.class);
        long inbox = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
        // Setup's syncs left the inbox empty, because nothing had been delivered yet.
        assertEquals(List.of(), subjects(inbox));
        user.deliver(GreenMailUtil.newMimeMessage("From: Ann <ann@example.com>\r\nTo: me@example.com\r\n"
                + "Subject: Sent while offline\r\n\r\nbody\r\n"));

        // The network comes back: the system calls the app's network callback.
        Bundle before = ShadowContentResolver.getStatus(AM_ACCOUNT, EmailContent.AUTHORITY).syncExtras;
        // Calls every network callback the app registered with the active network, standing in for
        // the system.
        ConnectivityManager connectivity = mContext.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        // Waits up to 100 rounds of 20 ms, about 2 seconds, for a new request to replace the
        // extras Bundle; this loop does not idle the main looper.
        for (int i = 0; i < 100 && ShadowContentResolver.getStatus(AM_ACCOUNT, EmailContent.AUTHORITY).syncExtras
                == before; i++) {
            Thread.sleep(20);
        }
        // assertNotSame compares by identity, so any new request passes, even one with equal
        // extras.
        assertNotSame(before, ShadowContentResolver.getStatus(AM_ACCOUNT, EmailContent.AUTHORITY).syncExtras);
        sync();
        assertEquals(List.of("Sent while offline"), subjects(inbox));
    }

    /** A mail whose attachment is larger than the sync's limit, so the sync leaves it on the server. */
    private static jakarta.mail.internet.MimeMessage mailWithFile(String subject, String file) {
        // Each attachment line is the file name plus " line\r\n" repeated 3000 times, so
        // before.txt is 17 × 3000 = 51,000 bytes and after.txt is 16 × 3000 = 48,000 bytes.
        return GreenMailUtil.newMimeMessage("From: Ann <ann@example.com>\r\nTo: me@example.com\r\n"
                + "Subject: " + subject + "\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b\"\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\n"
                + "see the file\r\n--b\r\nContent-Type: text/plain; name=" + file + "\r\n"
                + "Content-Disposition: attachment; filename=" + file + "\r\n\r\n"
                + (file + " line\r\n").repeat(3000) + "--b--\r\n");
    }

    /** Runs the attachment services that the app started, as the system does, until they are done. */
    private void runStartedAttachmentServices() throws InterruptedException {
        Intent started;
        // Drains every started service intent; only the ones for AttachmentService are run, and
        // the rest are dropped.
        while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (AttachmentService.class.getName().equals(started.getComponent().getClassName())) {
                // Creates the service and delivers the intent with flags 0 and start id 1, as the
                // system would.
                Robolectric.buildService(AttachmentService.class, started).create().startCommand(0, 1);
            }
        }
        settle();
    }

    /**
     * The uiState of the first attachment row with that file name; the assert fails if there is
     * none.
     */
    private int attachmentState(String file) {
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Attachment.ATT_CONTENT_URI,
                new String[] {"uiState"}, "fileName=?", new String[] {file}, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void downloadAttachmentsSetInSettingsFetchesThoseOfNewMail() throws Exception {
        mServer = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        mServer.start();
        GreenMailUser user = mServer.setUser("me@example.com", "me", "right");
        Account account = createAccountAndSync("imap", mServer.getImap().getPort(), ImapService.class);
        // Delivered after setup's syncs, so the next sync fetches it while attachment download is
        // still off.
        user.deliver(mailWithFile("Before", "before.txt"));
        sync();
        runStartedAttachmentServices();
        // With the setting off, the sync leaves the attachment unsaved.
        assertEquals(UIProvider.AttachmentState.NOT_SAVED, attachmentState("before.txt"));

        // Account settings: "Download attachments" on; new mail comes.
        clickAccountSetting(account, "account_background_attachments");
        // Gives the settings click time to store the new value before the next mail arrives.
        settle();
        user.deliver(mailWithFile("After", "after.txt"));
        sync();
        runStartedAttachmentServices();
        // Polls up to 100 settle rounds, at most about 50 seconds, for the attachment service to
        // save the file.
        for (int i = 0; i < 100 && attachmentState("after.txt") != UIProvider.AttachmentState.SAVED; i++) {
            settle();
        }
        assertEquals(UIProvider.AttachmentState.SAVED, attachmentState("after.txt"));
        // The setting applies only to mail synced after it was turned on, so the older attachment
        // stays unsaved.
        assertEquals(UIProvider.AttachmentState.NOT_SAVED, attachmentState("before.txt"));
    }

    @Test
    public void pop3DeleteFromServerSetInSettingsIsDoneBySync() throws Exception {
        mServer = new GreenMail(ServerSetupTest.POP3.dynamicPort());
        mServer.start();
        GreenMailUser user = mServer.setUser("me@example.com", "me", "right");
        // Two plain messages delivered before the account exists, so setup's syncs bring both into
        // the inbox.
        for (String subject : new String[] {"First", "Second"}) {
            user.deliver(GreenMailUtil.newMimeMessage("From: Ann <ann@example.com>\r\nTo: me@example.com\r\n"
                    + "Subject: " + subject + "\r\n\r\nbody\r\n"));
        }
        Account account = createAccountAndSync("pop3", mServer.getPop3().getPort(), Pop3Service.class);
        long inbox = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
        long trash = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_TRASH);
        assertEquals(2, subjects(inbox).size());

        // Account settings: "Delete from server" on, as the POP3 screen hands it back.
        pickPop3Choice(account, R.id.account_setup_sync_serversync_group);
        // The stored delete policy reads back as 2 once the settings screen has taken the choice
        // back.
        assertEquals(2, Account.restoreAccountWithId(mContext, account.mId).getDeletePolicy());

        // The user deletes "First" (to the trash), then from the trash.
        mContext.getContentResolver().delete(
                EmailProvider.uiUri("uimessage", messageId(inbox, "First")), null, null);
        sync();
        assertEquals(List.of("Second"), subjects(inbox));
        // Moving to the trash does not touch the server, so both messages are still there after
        // this sync.
        assertEquals(2, mServer.getReceivedMessagesForDomain("example.com").length);
        // Deleting from the trash is what makes the next sync remove the message on the server,
        // leaving 1.
        mContext.getContentResolver().delete(
                EmailProvider.uiUri("uimessage", messageId(trash, "First")), null, null);
        sync();
        assertEquals(List.of("Second"), subjects(inbox));
        assertEquals(1, mServer.getReceivedMessagesForDomain("example.com").length);
    }

    /** Account settings: "Delete from server", the choice's row tapped, then back. */
    private void pickPop3Choice(Account account, int row) {
        Activity details = clickAccountSetting(account, "account_pop3_delete");
        // The settings row started the POP3 screen for a result; the same intent builds that
        // screen and later matches the result.
        Intent request = Shadows.shadowOf(details).getNextStartedActivityForResult().intent;
        Pop3ServerSyncSettings pop3 = Robolectric.buildActivity(Pop3ServerSyncSettings.class, request).setup().get();
        pop3.findViewById(row).performClick();
        pop3.onBackPressed();
        // Hands the POP3 screen's result intent back to the settings screen as RESULT_OK, so it
        // can save the choice.
        Shadows.shadowOf(details).receiveResult(request, Activity.RESULT_OK,
                Shadows.shadowOf(pop3).getResultIntent());
        settle();
    }

    /** Another client deletes the mail from the server. */
    private void deleteOnServer(GreenMailUser user, String subject) throws Exception {
        // Reaches the mailbox through GreenMail's IMAP host manager, which holds the same messages
        // the POP3 server serves.
        MailFolder folder = mServer.getManagers().getImapHostManager().getInbox(user);
        for (StoredMessage m : folder.getMessages()) {
            if (subject.equals(m.getMimeMessage().getSubject())) {
                // Flags each message with a matching subject as deleted by its uid; the expunge
                // that follows removes it.
                folder.setFlags(new Flags(Flags.Flag.DELETED), true, m.getUid(), null, false);
            }
        }
        folder.expunge();
    }

    @Test
    public void pop3MailDeletedFromServerGoesOrStaysAsSet() throws Exception {
        mServer = new GreenMail(ServerSetupTest.POP3.dynamicPort());
        mServer.start();
        GreenMailUser user = mServer.setUser("me@example.com", "me", "right");
        for (String subject : new String[] {"First", "Second", "Third"}) {
            user.deliver(GreenMailUtil.newMimeMessage("From: Ann <ann@example.com>\r\nTo: me@example.com\r\n"
                    + "Subject: " + subject + "\r\n\r\nbody\r\n"));
        }
        Account account = createAccountAndSync("pop3", mServer.getPop3().getPort(), Pop3Service.class);
        long inbox = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);

        // With this choice, a message gone from the server is also removed here on the next sync.
        pickPop3Choice(account, R.id.account_setup_sync_localsync_rb_group);
        deleteOnServer(user, "First");
        sync();
        assertEquals(List.of("Second", "Third"), subjects(inbox));

        // With this choice, local rows stay even when the server no longer has the message.
        pickPop3Choice(account, R.id.account_setup_sync_localsync_rb_group_never);
        deleteOnServer(user, "Second");
        sync();
        // The inbox still lists the message that was removed from the server under this setting.
        assertEquals(List.of("Second", "Third"), subjects(inbox));
    }

    @Test
    public void accountConfigurationRequestMakesAnAccountToValidate() {
        // A complete request: protocol, user name, password, address and both server hosts.
        Intent request = new Intent(mContext, AttAccountConfigurationService.class)
                .putExtra("accountType", "imap").putExtra("username", "Carrier User")
                .putExtra("password", "secret").putExtra("address", "carrier@example.com")
                .putExtra("incomingServer", "localhost").putExtra("outgoingServer", "localhost");
        // handleIntent runs the service's work at once on the test thread.
        Robolectric.buildIntentService(AttAccountConfigurationService.class, request).create().handleIntent();
        settle();

        // Reads the account back from the list of accounts still waiting for validation.
        try (Cursor c = mContext.getContentResolver().query(ValidateAccountActivity.URI_ACCOUNTS_NOT_VALIDATED,
                new String[] {"emailAddress", "displayName"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("carrier@example.com", c.getString(0));
            assertEquals("Carrier User", c.getString(1));
        }
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast sent is taken to be the request's result.
        Intent result = sent.get(sent.size() - 1);
        // Checks the action and the extra that report whether the account was added.
        assertEquals("com.synchronoss.r2g.huawei.accounts_receiver", result.getAction());
        assertEquals("success", result.getStringExtra("hacct_add_result"));
    }

    @Test
    public void accountConfigurationRequestWithoutOutgoingServerFails() {
        // The same request without an outgoing server.
        Intent request = new Intent(mContext, AttAccountConfigurationService.class)
                .putExtra("accountType", "imap").putExtra("username", "Carrier User")
                .putExtra("password", "secret").putExtra("address", "carrier@example.com")
                .putExtra("incomingServer", "localhost");
        Robolectric.buildIntentService(AttAccountConfigurationService.class, request).create().handleIntent();
        settle();

        // No account may be saved under the address.
        assertEquals(null, Account.restoreAccountWithAddress(mContext, "carrier@example.com"));
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast reports failure through the same extra.
        assertEquals("fail", sent.get(sent.size() - 1).getStringExtra("hacct_add_result"));
    }

    /** The device's calendar: one calendar of the mail account, and the events put into it. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Synchronized because inserts can come from sync or attachment threads while the test
         * thread polls the list.
         */
        static final List<ContentValues> EVENTS = Collections.synchronizedList(new ArrayList<>());

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A cursor with only the _ID column.
            MatrixCursor c = new MatrixCursor(new String[] {CalendarContract.Calendars._ID});
            // A calendars query whose first selection argument is the account address gets one row
            // with id 5, which the attachment test expects in the event's CALENDAR_ID.
            if (uri.getPath().startsWith("/calendars") && "me@example.com".equals(args[0])) {
                c.addRow(new Object[] {5});
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy, so later changes to the caller's values do not alter what the tests
            // read.
            EVENTS.add(new ContentValues(values));
            // The returned id is the list size, so the first event gets 1.
            return ContentUris.withAppendedId(uri, EVENTS.size());
        }

        @Override
        public int bulkInsert(Uri uri, ContentValues[] values) {
            // Only counts the rows; bulk inserts are not recorded in EVENTS.
            return values.length;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A mail from the boss with an invitation (invite.ics) and the parts given after it. */
    private void deliverInvitation(String moreParts) {
        // The server is kept in mServer so that tearDown stops it.
        mServer = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        mServer.start();
        mServer.setUser("me@example.com", "me", "right").deliver(GreenMailUtil.newMimeMessage(
                "From: Boss <boss@example.com>\r\nTo: me@example.com\r\nSubject: Review\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n"
                + "--b\r\nContent-Type: text/plain\r\n\r\nSee the invitation.\r\n"
                + "--b\r\nContent-Type: text/calendar; name=invite.ics\r\n"
                + "Content-Disposition: attachment; filename=invite.ics\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString((
                "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:review-1@example.com\r\n"
                + "SUMMARY:Quarterly review\r\nDTSTART:20270310T140000Z\r\nDTEND:20270310T153000Z\r\n"
                + "END:VEVENT\r\nEND:VCALENDAR\r\n").getBytes(StandardCharsets.UTF_8)) + "\r\n"
                + moreParts + "--b--\r\n"));
        // Grants both calendar permissions before any sync so that the import can reach the
        // calendar provider.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Registers the in-test provider under the calendar authority, so calendar queries and
        // inserts reach it.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    @Test
    public void smallInvitationSyncedWithItsMailGetsItsCardAndIsImported() throws Exception {
        deliverInvitation("");
        Account account = createAccountAndSync("imap", mServer.getImap().getPort(), ImapService.class);
        // Polls up to 200 rounds of idling and 20 ms sleeps, about 4 seconds, for the import to
        // insert an event.
        for (int i = 0; i < 200 && CalendarProvider.EVENTS.isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Exactly one event, so syncing the mail does not import the invitation twice.
        assertEquals(1, CalendarProvider.EVENTS.size());
        assertEquals("Quarterly review", CalendarProvider.EVENTS.get(0).getAsString(CalendarContract.Events.TITLE));
        // The conversation's calendar card shows the meeting that the mail's row holds.
        long inbox = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
        EmailContent.Message mail = EmailContent.Message.restoreMessageWithId(mContext, messageId(inbox, "Review"));
        // The message row's meeting info is a PackedString whose TITLE is the invitation's
        // summary.
        assertEquals("Quarterly review", new PackedString(mail.mMeetingInfo).get("TITLE"));
    }

    @Test
    public void calendarAttachmentLoadedIntoInboxIsImported() throws Exception {
        // Larger than the sync's limit: the attachments stay on the server until loaded.
        deliverInvitation("--b\r\nContent-Type: text/plain; name=agenda.txt\r\n"
                + "Content-Disposition: attachment; filename=agenda.txt\r\n\r\n"
                + "Agenda line for the review\r\n".repeat(2000));
        // Setup's syncs leave the attachments on the server; only the attachment row is read
        // afterwards.
        Account account = createAccountAndSync("imap", mServer.getImap().getPort(), ImapService.class);
        long attachmentId;
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Attachment.ATT_CONTENT_URI,
                new String[] {"_id"}, "fileName=?", new String[] {"invite.ics"}, null)) {
            assertTrue(c.moveToFirst());
            attachmentId = c.getLong(0);
        }
        // The attachment service loads it on a thread of its own.
        EmailServiceStub imap = (EmailServiceStub) Robolectric.setupService(ImapService.class).onBind(null);
        // Runs loadAttachment on a worker thread while the test idles the main looper.
        Thread load = new Thread(() -> {
            try {
                imap.loadAttachment(new IEmailServiceCallback.Stub() {
                    @Override
                    public void loadAttachmentStatus(long messageId, long id, int status, int progress) {
                    }
                }, account.mId, attachmentId, false);
            } catch (RemoteException e) {
                // Wraps a remote failure so that it fails the load thread.
                throw new AssertionError(e);
            }
        });
        load.start();
        // Waits until the load thread has ended and an event is recorded, for at most 200 rounds.
        for (int i = 0; i < 200 && (load.isAlive() || CalendarProvider.EVENTS.isEmpty()); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, CalendarProvider.EVENTS.size());
        assertEquals("Quarterly review", CalendarProvider.EVENTS.get(0).getAsString(CalendarContract.Events.TITLE));
        // The event is placed in the calendar that CalendarProvider's query returned for the
        // account, id 5.
        assertEquals(Long.valueOf(5), CalendarProvider.EVENTS.get(0).getAsLong(CalendarContract.Events.CALENDAR_ID));
    }
}
