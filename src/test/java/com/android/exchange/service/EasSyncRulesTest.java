/*
 * Checks the Exchange sync rules and error paths against an ActiveSyncServer that each test starts
 * with one account whose Inbox holds two mails. Each test creates the device account through
 * EasMailSyncTest's helpers, runs the sync adapter, then checks the local provider and the
 * server's request log. commands() turns that log into "command status" strings, so a test can pin
 * the exact order of requests a scenario must cause. Between runs the tests change server state
 * (sync state reset, required policy, remote wipe) to drive each path. Tear-down stops the server
 * and clears the language manager singleton before the next test.
 */
package com.android.exchange.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SyncResult;

import com.android.email.activity.setup.AccountSetupFinal;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.huawei.email.R;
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
import java.util.Map;

/**
 * The rules and error paths Exchange sync rests on, against the stand-in ActiveSync server: a sync
 * key the server no longer knows, provisioning demanded by the server, refused credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class EasSyncRulesTest {
    /**
     * The Robolectric application; every provider query and resource lookup in these tests goes
     * through it.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ActiveSyncServer mServer;
    private ActiveSyncServer.Account mServerAccount;
    private ActiveSyncServer.Folder mInbox;

    /**
     * Runs before each test. The server account's login is "me" with password "secret", which
     * createAccount("secret") matches. The tests assume the two mails get the server ids "1:1" and
     * "1:2" in the order they are added, and their dates keep that order.
     */
    @Before
    public void startServer() throws Exception {
        mServer = ActiveSyncServer.start();
        mServerAccount = mServer.addAccount(EasMailSyncTest.EMAIL, "me", "secret");
        mInbox = mServerAccount.folder("Inbox");
        mInbox.add(mail("First", 1000000L));
        mInbox.add(mail("Second", 2000000L));
    }

    /**
     * Clearing LanguageMgr.sInstance makes the next test's app start build the language manager
     * again instead of reusing this one.
     */
    @After
    public void stop() {
        mServer.stop();
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    /**
     * The subject doubles as the body's first word, and the date is set explicitly so mails sort
     * in a known order.
     */
    private static Mail mail(String subject, long date) {
        Mail mail = new Mail("Ann <ann@example.com>", EasMailSyncTest.EMAIL, subject, subject + " body");
        mail.date = date;
        return mail;
    }

    private Account createAccount(String password) {
        return EasMailSyncTest.createAccount(mServer, password);
    }

    /**
     * Each request becomes its command and status joined by a space, so a request with an empty
     * command name reads " 200", as the first entry of several expected lists shows.
     */
    private List<String> commands() {
        List<String> commands = new ArrayList<>();
        for (ActiveSyncServer.Request r : mServer.requests()) {
            commands.add(r.command + " " + r.status);
        }
        return commands;
    }

    /**
     * Finds the local message row for a server id and returns its _id, or -1 when no row has that
     * id; try-with-resources closes the cursor on both paths.
     */
    private long messageId(String serverId) {
        try (android.database.Cursor c = mContext.getContentResolver().query(
                com.android.emailcommon.provider.EmailContent.Message.MESSAGE_CONTENT_URI, new String[] {"_id"},
                "syncServerId=?", new String[] {serverId}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /**
     * After a first full sync, the server forgets the device's sync state while 1:1 goes and Third
     * arrives as 1:3. The second sync must end with exactly Second and Third, and Second's row
     * keeps its _id.
     */
    @Test
    public void badSyncKeyResyncsTheMailboxKeepingItsMails() throws Exception {
        Account account = createAccount("secret");
        EasMailSyncTest.runSyncAdapter(EasMailSyncTest.EMAIL);
        long inboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
        assertEquals(List.of("1:1 First Ann", "1:2 Second Ann"), EasMailSyncTest.mails(mContext, inboxId));
        // Taken before the reset so the last assertions can show that the row survived the
        // recovery rather than being deleted and inserted again.
        long secondId = messageId("1:2");

        // The server loses the device's sync state; meanwhile a mail comes and one goes.
        mServerAccount.resetSyncState();
        mInbox.remove("1:1");
        mInbox.add(mail("Third", 3000000L));
        // The request count before the second sync; the check below looks only at requests made
        // after it.
        int before = mServer.requests().size();
        EasMailSyncTest.runSyncAdapter(EasMailSyncTest.EMAIL);

        assertEquals(List.of("1:2 Second Ann", "1:3 Third Ann"), EasMailSyncTest.mails(mContext, inboxId));
        assertEquals("the mail held before is kept, not wiped and fetched again", secondId, messageId("1:2"));
        // Sync answered 3 (bad key), the key starts over at 0, the estimate sizes the recovery.
        assertEquals(List.of("Sync 200", "Sync 200", "GetItemEstimate 200", "Sync 200"),
                commands().subList(before, mServer.requests().size()).subList(0, 4));
    }

    /**
     * Offering only protocol versions up to 12.1 makes the account use one of them. The server
     * then answers the first FolderSync with 449. The client provisions with two Provision
     * requests, repeats FolderSync and then syncs the mail, and the stored policy forbids
     * attachments.
     */
    @Test
    public void status449BeforeExchange2010ProvisionsAndRetries() throws Exception {
        mServer.setVersions("2.5,12.0,12.1");
        mServerAccount.requirePolicy(Map.of(ActiveSyncServer.POLICY_ATTACHMENTS_ENABLED, "0"));
        Account account = createAccount("secret");
        EasMailSyncTest.runSyncAdapter(EasMailSyncTest.EMAIL);

        assertEquals(List.of(" 200", "FolderSync 449", "Provision 200", "Provision 200", "FolderSync 200"),
                commands().subList(0, 5));
        // Provisioning writes the policy key to the stored row, so the account is read again; the
        // object from createAccount would carry the old key.
        account = Account.restoreAccountWithId(mContext, account.mId);
        assertTrue(Policy.restorePolicyWithId(mContext, account.mPolicyKey).mDontAllowAttachments);
        long inboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
        assertEquals(List.of("1:1 First Ann", "1:2 Second Ann"), EasMailSyncTest.mails(mContext, inboxId));
    }

    /**
     * The password policy is required only after the account exists, so the demand first shows up
     * during sync. The sync reports an error, the account gets flag 0x20, a security notification
     * is shown and the policy is stored.
     */
    @Test
    public void policyTheDeviceDoesNotMeetHoldsTheAccount() throws Exception {
        Account account = createAccount("secret");
        mServerAccount.requirePolicy(Map.of(ActiveSyncServer.POLICY_PASSWORD_ENABLED, "1"));
        // The result is kept because the held state has to show up as an error in the sync result.
        SyncResult result = EasMailSyncTest.runSyncAdapter(EasMailSyncTest.EMAIL);

        assertTrue(result.hasError());
        account = Account.restoreAccountWithId(mContext, account.mId);
        assertEquals(0x20, account.mFlags & 0x20); // held until the user meets the policy
        android.app.Notification shown = org.robolectric.Shadows.shadowOf((android.app.NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(mContext.getString(R.string.security_notification_content_title),
                shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals(Policy.PASSWORD_MODE_SIMPLE, Policy.restorePolicyWithId(mContext, account.mPolicyKey).mPasswordMode);
        assertEquals(List.of(" 200", "FolderSync 200", "Provision 200"), commands()); // no acknowledgement
        EasMailSyncTest.runSyncAdapter(EasMailSyncTest.EMAIL);
        assertEquals(3, commands().size()); // a held account doesn't sync
    }

    /**
     * The server orders a remote wipe. The sync ends in error, but first it sends a second
     * Provision, and the server records that as the wipe's acknowledgement.
     */
    @Test
    public void remoteWipeOrderIsAcknowledged() throws Exception {
        createAccount("secret");
        mServerAccount.remoteWipe();
        assertTrue(EasMailSyncTest.runSyncAdapter(EasMailSyncTest.EMAIL).hasError());

        assertTrue(mServerAccount.wipeAcknowledged());
        assertEquals(List.of(" 200", "FolderSync 200", "Provision 200", "Provision 200"), commands());
    }

    /** The message of the error dialog the set-up wizard shows. */
    private String setUpErrorMessage(String password) throws Exception {
        // Runs the set-up wizard against this server with the given password. The dialog is looked
        // up by its fragment tag and asserted to exist, so a missing dialog fails with a message
        // instead of a NullPointerException.
        AccountSetupFinal wizard = EasMailSyncTest.setUpThroughWizard(mServer, password);
        android.app.Fragment dialog = wizard.getFragmentManager().findFragmentByTag("CheckSettingsErrorDialog");
        assertTrue("no error dialog", dialog != null);
        return dialog.getArguments().getString("CheckSettingsErrorDialog.Message");
    }

    /**
     * A refused password must produce the authentication message, and set-up must not leave an
     * account behind.
     */
    @Test
    public void wrongPasswordGetsTheSetUpAuthenticationMessage() throws Exception {
        assertEquals(mContext.getString(R.string.account_setup_failed_dlg_auth_message), setUpErrorMessage("wrong"));
        assertEquals(null, Account.restoreAccountWithAddress(mContext, EasMailSyncTest.EMAIL));
    }

    /**
     * When the server requires storage card encryption, set-up fails with the unsupported-policies
     * message, and the policy's own name is formatted into that message.
     */
    @Test
    public void policyWithSettingsTheDeviceCannotApplyIsRefusedAtSetUp() throws Exception {
        mServerAccount.requirePolicy(Map.of(ActiveSyncServer.POLICY_REQUIRE_STORAGE_CARD_ENCRYPTION, "1"));
        assertEquals(mContext.getString(R.string.account_setup_failed_security_policies_unsupported,
                mContext.getString(R.string.policy_require_sd_encryption)), setUpErrorMessage("secret"));
        assertEquals(null, Account.restoreAccountWithAddress(mContext, EasMailSyncTest.EMAIL));
    }

    /**
     * An S/MIME enveloped mail must still get a Body row after sync. Without that row the message
     * list would hold a mail with nothing to open.
     */
    @Test
    public void encryptedMailIsStoredWithABodyToOpen() throws Exception {
        String mime = "From: Ann <ann@example.com>\r\nTo: " + EasMailSyncTest.EMAIL + "\r\nSubject: Secret\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: application/pkcs7-mime; smime-type=enveloped-data;"
                + " name=smime.p7m\r\nContent-Transfer-Encoding: base64\r\n\r\nMIAGCSqGSIb3DQEHA6CAMIACAQA=\r\n";
        // The id returned by add is the one messageId looks up after sync.
        String serverId = mInbox.add(Mail.fromMime(mime.getBytes(java.nio.charset.StandardCharsets.US_ASCII)));
        createAccount("secret");
        EasMailSyncTest.runSyncAdapter(EasMailSyncTest.EMAIL);

        assertTrue(com.android.emailcommon.provider.EmailContent.Body.restoreBodyWithMessageId(mContext,
                messageId(serverId)) != null);
    }
}
