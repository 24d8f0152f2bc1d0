/*
 * Runs end-to-end Exchange scenarios under Robolectric against an in-process ActiveSync server,
 * which each test starts fresh with a seeded Inbox and a Work folder. The static helpers do the
 * system's part. bindEasService routes binds to a Robolectric-built EasService. runSyncAdapter
 * finds the adapter through the manifest's sync-adapter XML and calls it over its binder as the
 * sync manager would. settle pumps the main looper while background threads talk to the server. A
 * test creates an account (through the wizard or createAccount), syncs, acts in the app through
 * the provider or the UI, syncs again, then compares the server's folders with the local rows.
 */
package com.android.exchange.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;
import android.widget.TextView;

import com.android.email.Preferences;
import com.android.email.SecurityPolicy;
import com.android.email.activity.Welcome;
import com.android.email.activity.setup.AccountSecurity;
import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.activity.setup.AccountSetupFinal;
import com.android.email.provider.EmailProvider;
import com.android.email.security.SmimeSignVerifyTest;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.android.mail.providers.UIProvider;
import com.huawei.email.R;
import com.huawei.email.activity.ComposeSendTest;
import com.huawei.email.activity.MessageCompose;
import com.huawei.email.utils.ComposeUtil;
import com.huawei.mail.chips.ChipsContainer;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.compose.JavaScriptInterface;
import com.huawei.pluginresources.LanguageMgr;
import com.huawei.work.activity.AllInOneActivity;

import activesync.ActiveSyncServer;
import activesync.Mail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Exchange jobs against the stand-in ActiveSync server on loopback: an account set up and provisioned
 * through the wizard's screens, synced by the Exchange mail sync adapter as the sync framework runs it
 * (the adapter found through the manifest, started through its binder); changes and a draft made in
 * the app going up; an invitation opened from the main screen's list.
 */
@RunWith(RobolectricTestRunner.class)
public class EasMailSyncTest {
    /**
     * The one address used for both the server account and the local account; lookups by address
     * such as restoreAccountWithAddress depend on the two matching.
     */
    static final String EMAIL = "me@example.com";
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ActiveSyncServer mServer;
    private ActiveSyncServer.Account mServerAccount;

    /**
     * Seeds the server before each test so that the first sync has mail in two folders; tests add
     * further mails before syncing so those arrive in the same first sync.
     */
    @Before
    public void startServer() throws Exception {
        mServer = ActiveSyncServer.start();
        mServerAccount = mServer.addAccount(EMAIL, "me", "secret");
        // Inbox is reached without addFolder, and so are Deleted Items, Drafts and Sent Items
        // later, so these folders come with every account the server adds.
        mServerAccount.folder("Inbox").add(new Mail("Ann <ann@example.com>", EMAIL, "First", "first body"));
        mServerAccount.folder("Inbox").add(new Mail("Bob <bob@example.com>", EMAIL, "Second", "second body"));
        ActiveSyncServer.Folder work = mServerAccount.addFolder("Work", ActiveSyncServer.TYPE_MAIL);
        work.add(new Mail("Cid <cid@example.com>", EMAIL, "Third", "third body"));
        work.add(new Mail("Dan <dan@example.com>", EMAIL, "Fourth", "fourth body"));
    }

    /**
     * Clears LanguageMgr's static sInstance so that an instance built during this test's
     * application is not carried into the next test.
     */
    @After
    public void stop() {
        mServer.stop();
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    /**
     * Alternates draining the main looper with 50 ms real sleeps, giving background threads time
     * to post their results back. The last idle handles what arrived during the last sleep:
     * settle(2) sleeps about 100 ms and idles three times.
     */
    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fails with the resource entry name rather than a bare null, so a layout change shows which
     * id is gone.
     */
    private static void type(View screen, int id, String text) {
        TextView view = screen.findViewById(id);
        assertNotNull("no view " + screen.getResources().getResourceEntryName(id), view);
        view.setText(text);
    }

    /**
     * Types the address and password, opens the manual settings, picks Exchange, points the server at
     * the stand-in and saves; returns the wizard once the account is saved (or the check gave up).
     */
    static AccountSetupFinal setUpThroughWizard(ActiveSyncServer server, String password) throws Exception {
        // Must come before the wizard starts, because its server check binds to EasService and
        // would not connect otherwise.
        bindEasService();
        AccountSetupFinal wizard = Robolectric.buildActivity(AccountSetupFinal.class).setup().get();
        settle(2);
        type(wizard.getWindow().getDecorView(), R.id.account_email, EMAIL);
        type(wizard.getWindow().getDecorView(), R.id.account_password, password);
        // Manual setup opens the server settings screen inside the fragment tagged
        // AccountSetupFinal.content, which is read below once the looper has settled.
        wizard.findViewById(R.id.manual_setup).performClick();
        settle(4);
        Fragment content = wizard.getFragmentManager().findFragmentByTag("AccountSetupFinal.content");
        View screen = content.getView();
        clickTab(screen.findViewById(R.id.protocol_subTab), 2); // Exchange
        settle(2);
        type(screen, R.id.account_email, EMAIL);
        type(screen, R.id.account_username, "me");
        type(screen, R.id.account_incoming_server, "localhost");
        // The security row has two layouts; whichever one is not shown is skipped, so the click
        // lands on the visible row and opens the options dialog.
        View security = screen.findViewById(R.id.custom_common_incoming_preference);
        (security.isShown() ? security : screen.findViewById(R.id.custom_common_incoming_preference_large_font))
                .performClick();
        settle(2);
        android.app.DialogFragment options = (android.app.DialogFragment) wizard.getFragmentManager()
                .findFragmentByTag("OptionsDialog");
        Shadows.shadowOf((android.app.AlertDialog) options.getDialog()).clickOnItem(0); // no encryption
        settle(2);
        // The port comes from the running server rather than a fixed number.
        type(screen, R.id.account_incoming_port, String.valueOf(server.getPort()));
        // Saving starts the server check. The loop waits up to 100 settle rounds (about 5 s) for
        // the wizard to finish and asserts nothing itself, so callers must check that the account
        // was saved.
        assertTrue(content.onOptionsItemSelected(new RoboMenuItem(R.id.save_setting)));
        for (int i = 0; i < 100 && !wizard.isFinishing(); i++) {
            settle(1);
        }
        return wizard;
    }

    /** Lets binding EasService (by its manifest name) reach the service, as the system does. */
    public static void bindEasService() {
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, EasService.class),
                Robolectric.setupService(EasService.class).onBind(null));
    }

    /** Taps a tab of the framework's sub-tab widget. */
    private static void clickTab(View widget, int position) {
        android.view.ViewGroup tabs = (android.view.ViewGroup) ((android.view.ViewGroup) widget).getChildAt(0);
        tabs.getChildAt(position).performClick();
    }

    /**
     * Runs the Exchange mail sync as the sync framework does: finds the manifest's sync adapter for the
     * Exchange account type and the email authority, binds it and starts the sync that was requested.
     */
    public static SyncResult runSyncAdapter(String email) throws Exception {
        android.accounts.Account amAccount = new android.accounts.Account(email, "com.android.email.exchange");
        // Uses the extras of the last sync requested for this account and the email authority, as
        // recorded by ShadowContentResolver, so the app must already have requested that sync.
        return runSyncAdapter(email, ShadowContentResolver.getStatus(amAccount, EmailContent.AUTHORITY).syncExtras);
    }

    /** Runs the adapter with these extras, as the framework runs an upload after local changes. */
    static SyncResult runSyncAdapter(String email, Bundle extras) throws Exception {
        return runSyncAdapter(email, extras, EmailContent.AUTHORITY);
    }

    /** Runs the manifest's Exchange sync adapter of the authority (mail, or the Notepad's notes or tasks). */
    static SyncResult runSyncAdapter(String email, Bundle extras, String authority) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        android.accounts.Account amAccount = new android.accounts.Account(email, "com.android.email.exchange");
        ComponentName adapterComponent = null;
        PackageManager pm = context.getPackageManager();
        // Walks every service in this package that answers the SyncAdapter action, reads the XML
        // named by its metadata, and keeps the one whose contentAuthority and accountType both
        // match; if several match, the last one wins.
        for (ResolveInfo info : pm.queryIntentServices(new Intent("android.content.SyncAdapter")
                .setPackage(context.getPackageName()), PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = context.getResources().getXml(
                    info.serviceInfo.metaData.getInt("android.content.SyncAdapter"));
            // Skips the XML prolog up to the first start tag, the sync-adapter element whose
            // attributes are read next.
            while (xml.next() != XmlResourceParser.START_TAG) {
                continue;
            }
            String ns = "http://schemas.android.com/apk/res/android";
            if (authority.equals(xml.getAttributeValue(ns, "contentAuthority"))
                    && amAccount.type.equals(xml.getAttributeValue(ns, "accountType"))) {
                adapterComponent = new ComponentName(context, info.serviceInfo.name);
            }
        }
        assertNotNull("no Exchange mail sync adapter in the manifest", adapterComponent);
        // The class is loaded by name and built with Robolectric.setupService so that its onCreate
        // runs before onBind hands out the binder.
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Service> serviceClass =
                (Class<? extends android.app.Service>) Class.forName(adapterComponent.getClassName());
        IBinder binder = Robolectric.setupService(serviceClass).onBind(new Intent("android.content.SyncAdapter"));
        SyncResult[] finished = new SyncResult[1];
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID); // the sync manager calls from the system
        // The sync context only records the result; heartbeats are ignored, and the finished array
        // lets the anonymous class hand onFinished's result back to this method.
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished[0] = result;
            }
        }, authority, amAccount, extras == null ? new Bundle() : extras);
        // Resets the calling uid right after startSync, so later binder calls in the test are not
        // seen as coming from the system.
        ShadowBinder.reset();
        // Waits up to 400 settle rounds (about 20 s of sleeps) for onFinished, then fails with
        // "sync did not finish".
        for (int i = 0; i < 400 && finished[0] == null; i++) {
            settle(1);
        }
        assertNotNull("sync did not finish", finished[0]);
        return finished[0];
    }

    /** An Exchange account saved as set-up saves it, with the server settings of the stand-in. */
    static Account createAccount(ActiveSyncServer server, String password) {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.mEmailAddress = EMAIL;
        account.mDisplayName = EMAIL;
        HostAuth recv = account.getOrCreateHostAuthRecv(context);
        recv.setConnection("eas", "localhost", server.getPort(), HostAuth.FLAG_NONE);
        recv.setLogin("me", password);
        assertTrue(AccountSettingsUtils.createAccount(context, account));
        bindEasService();
        return account;
    }

    /**
     * Returns the local _id of the row carrying this server id, or -1 when no row does.
     */
    private long messageId(String serverId) {
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                new String[] {"_id"}, "syncServerId=?", new String[] {serverId}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** "serverId subject sender" of the mails of a mailbox. */
    static List<String> mails(Context context, long mailboxId) {
        List<String> messages = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION, "mailboxKey=?",
                new String[] {Long.toString(mailboxId)}, "syncServerId")) {
            while (c.moveToNext()) {
                EmailContent.Message m = new EmailContent.Message();
                m.restore(c);
                messages.add(m.mServerId + " " + m.mSubject + " " + m.mDisplayName);
            }
        }
        return messages;
    }

    @Test
    public void accountSetUpThroughTheWizardIsProvisionedAndSyncsThroughTheSyncAdapter() throws Exception {
        // Set before the account exists, so the raised importance, the reply and the password
        // policy all reach the app on provisioning and on the first sync.
        mServerAccount.folder("Inbox").mail("1:2").importance = 2; // high
        mServerAccount.folder("Inbox").add(new Mail("Ann <ann@example.com>", EMAIL, "Re: First", "again"));
        mServerAccount.requirePolicy(Map.of(ActiveSyncServer.POLICY_PASSWORD_ENABLED, "1",
                ActiveSyncServer.POLICY_MIN_PASSWORD_LENGTH, "4"));
        AccountSetupFinal wizard = setUpThroughWizard(mServer, "secret");
        Account account = Account.restoreAccountWithAddress(mContext, EMAIL);
        assertNotNull("account not saved", account);
        assertEquals("eas", account.getOrCreateHostAuthRecv(mContext).mProtocol);
        // The minimum length of 4 required by the server must already be stored in the account's
        // Policy row once set-up ends.
        assertEquals(4, Policy.restorePolicyWithId(mContext, account.mPolicyKey).mPasswordMinLength);

        // The policy needs a screen lock: set-up asks the user (AccountSecurity), who sets one.
        Intent security = null;
        // Drains every activity the wizard started and keeps the last AccountSecurity intent among
        // them.
        for (Intent started; (started = Shadows.shadowOf(wizard).getNextStartedActivity()) != null; ) {
            if (AccountSecurity.class.getName().equals(started.getComponent().getClassName())) {
                security = started;
            }
        }
        assertNotNull("AccountSecurity not shown", security);
        // Makes the admin active and the password sufficient before AccountSecurity runs, so the
        // device reports the policy as met.
        ShadowDevicePolicyManager dpm = Shadows.shadowOf(
                (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE));
        dpm.setActiveAdmin(new ComponentName(mContext, SecurityPolicy.PolicyAdmin.class));
        dpm.setActivePasswordSufficient(true);
        Robolectric.buildActivity(AccountSecurity.class, security).setup();

        // Uses the extras of the sync that set-up requested, so this is the sync the framework
        // would have run next.
        SyncResult result = runSyncAdapter(EMAIL);
        assertTrue(result.toDebugString(), !result.hasError());
        List<ActiveSyncServer.Request> requests = mServer.requests();
        String policyKey = Account.restoreAccountWithId(mContext, account.mId).mSecuritySyncKey;
        assertNotNull(policyKey);
        // The key saved on the account after provisioning must be the one sent with the latest
        // request.
        assertEquals(policyKey, requests.get(requests.size() - 1).policyKey); // sent as X-MS-PolicyKey
        long inboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
        // The reply added before set-up arrives as 1:5; rows are in syncServerId order.
        assertEquals(List.of("1:1 First Ann", "1:2 Second Bob", "1:5 Re: First Ann"), mails(mContext, inboxId));
        // The server's importance 2 arrives locally as mEmailPriority 1.
        assertEquals(1, EmailContent.Message.restoreMessageWithId(mContext, messageId("1:2")).mEmailPriority);
        // Each mail joins a conversation and a chat: Ann's chat lists both her mails, Bob's is apart.
        EmailContent.Message first = EmailContent.Message.restoreMessageWithId(mContext, messageId("1:1"));
        assertNotNull(first.mAggregationId);
        assertTrue(!first.chatId.equals(EmailContent.Message.restoreMessageWithId(mContext, messageId("1:2")).chatId));
        // Querying the members of the first mail's chat in the Inbox returns two rows: Ann's
        // "First" and "Re: First".
        try (Cursor chat = com.huawei.emailcommon.utility.ChatUtils.queryChatListMember(mContext.getContentResolver(),
                UIProvider.CONVERSATION_PROJECTION, Long.toString(inboxId), new String[] {first.chatId,
                Long.toString(account.mId)})) {
            assertEquals(2, chat.getCount());
        }
        // Work is found as the account's TYPE_MAIL folder; the Inbox sync alone does not fill it,
        // so the folder's own sync bundle is run.
        long workId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_MAIL);
        runSyncAdapter(EMAIL, Mailbox.createSyncBundle(workId)); // as opening the folder asks
        assertEquals(List.of("9:3 Third Cid", "9:4 Fourth Dan"), mails(mContext, workId));
    }

    @Test
    public void cancellingThePasswordScreenLeavesTheSecurityScreen() {
        // The policy asks for a simple password, and the admin is made active without marking any
        // password sufficient, so AccountSecurity goes on to ask for a new password.
        Policy policy = new Policy();
        policy.mPasswordMode = Policy.PASSWORD_MODE_SIMPLE;
        policy.save(mContext);
        Account account = new Account();
        account.mEmailAddress = EMAIL;
        account.mPolicyKey = policy.mId;
        account.save(mContext);
        Shadows.shadowOf((DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(mContext, SecurityPolicy.PolicyAdmin.class));
        AccountSecurity security = Robolectric.buildActivity(AccountSecurity.class,
                AccountSecurity.actionUpdateSecurityIntent(mContext, account.mId, false)).setup().get();
        Intent toPassword = Shadows.shadowOf(security).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, toPassword.getAction());
        // The user backs out of the password screen: the account stays held, the screen closes.
        Shadows.shadowOf(security).receiveResult(toPassword, Activity.RESULT_CANCELED, null);
        assertTrue(security.isFinishing());
        // After the cancel, no second password request is started.
        assertEquals(null, Shadows.shadowOf(security).getNextStartedActivityForResult());
    }

    @Test
    public void readStarDeleteAndMoveMadeInTheAppGoUpWithTheNextSync() throws Exception {
        ActiveSyncServer.Folder inbox = mServerAccount.folder("Inbox");
        inbox.add(new Mail("Eve <eve@example.com>", EMAIL, "Fifth", "fifth body"));
        Account account = createAccount(mServer, "secret");
        // The first sync brings down the Inbox, Fifth included, and creates the local Work folder
        // that the move below targets.
        runSyncAdapter(EMAIL);
        long workId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_MAIL);

        // What the list's actions do: mark read, star, delete (to the trash), move to a folder.
        ContentValues readAndStar = new ContentValues();
        readAndStar.put(UIProvider.ConversationColumns.READ, true);
        readAndStar.put(UIProvider.ConversationColumns.STARRED, true);
        // Goes through the ui URIs the list uses, so the provider records the changes for upload,
        // not just the row edits.
        mContext.getContentResolver().update(EmailProvider.uiUri("uimessage", messageId("1:1")), readAndStar, null, null);
        mContext.getContentResolver().delete(EmailProvider.uiUri("uimessage", messageId("1:2")), null, null);
        ContentValues move = new ContentValues();
        // FOLDERS_UPDATED carries the uifolder URI of Work, which moves the message there.
        move.put(UIProvider.ConversationOperations.FOLDERS_UPDATED, EmailProvider.uiUri("uifolder", workId).toString());
        mContext.getContentResolver().update(EmailProvider.uiUri("uimessage", messageId("1:5")), move, null, null);
        // The upload extra asks the adapter to send the recorded local changes.
        Bundle upload = new Bundle();
        upload.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_UPLOAD, true);
        runSyncAdapter(EMAIL, upload);
        assertTrue(inbox.mail("1:1").read && inbox.mail("1:1").flagged);
        // Only First stays in the server's Inbox: Second went to Deleted Items and Fifth went to
        // Work.
        assertEquals(List.of("First"), subjects(inbox));
        assertEquals(List.of("Second"), subjects(mServerAccount.folder("Deleted Items")));
        assertEquals(List.of("Third", "Fourth", "Fifth"), subjects(mServerAccount.folder("Work")));
        // the moved mail took the server id the server gave it: held once, under that id
        assertEquals(List.of("9:3 Third Cid", "9:4 Fourth Dan", "9:7 Fifth Eve"), mails(mContext, workId));
    }

    @Test
    public void savedDraftIsUploadedToTheDraftsFolder() throws Exception {
        Account account = createAccount(mServer, "secret");
        runSyncAdapter(EMAIL);
        // The draft is built as Compose builds it, with empty Cc and Bcc lists rather than null.
        EmailContent.Message draft = new EmailContent.Message();
        draft.mAccountKey = account.mId;
        draft.mToAddress = new ArrayList<>(List.of(new com.android.emailcommon.mail.Address("bob@example.com")));
        draft.mCcAddress = new ArrayList<>();
        draft.mBccAddress = new ArrayList<>();
        draft.mFrom = EMAIL;
        draft.mSubject = "Plans";
        draft.mText = "draft body";
        // Passing false saves instead of sends; the next sync uploads the saved draft, and
        // draft.mId afterwards names the saved row.
        ComposeUtil.sendOrSaveMessage(mContext, draft, "", false, new ArrayList<>()); // as Compose saves
        runSyncAdapter(EMAIL);

        List<Mail> drafts = mServerAccount.folder("Drafts").mails();
        assertEquals(1, drafts.size());
        assertEquals("Plans", drafts.get(0).subject);
        assertTrue(drafts.get(0).to, drafts.get(0).to.contains("bob@example.com"));
        // The local draft row now holds the server id the Drafts folder gave it.
        assertEquals(drafts.get(0).serverId, EmailContent.Message.restoreMessageWithId(mContext, draft.mId).mServerId);
    }

    /** A High mail sent as Compose sends it reaches its Exchange recipient, and Sent Items, as High. */
    @Test
    public void sentMailKeepsItsPriorityOnTheServer() throws Exception {
        // A second server account receives the mail, so delivery can be checked in its Inbox.
        ActiveSyncServer.Account ann = mServer.addAccount("ann@example.com", "ann", "secret");
        Account account = createAccount(mServer, "secret");
        runSyncAdapter(EMAIL);
        EmailContent.Message mail = new EmailContent.Message();
        mail.mAccountKey = account.mId;
        mail.mToAddress = new ArrayList<>(List.of(new com.android.emailcommon.mail.Address("ann@example.com")));
        mail.mCcAddress = new ArrayList<>();
        mail.mBccAddress = new ArrayList<>();
        mail.mFrom = EMAIL;
        mail.mSubject = "Urgent";
        mail.mText = "now";
        mail.mEmailPriority = 1; // High
        ComposeUtil.sendOrSaveMessage(mContext, mail, "", true, new ArrayList<>()); // as Compose sends
        runOutboxSync();
        // Ann's Inbox holds only this mail, so get(0) is it; local priority 1 must arrive as
        // importance 2.
        assertEquals(2, ann.folder("Inbox").mails().get(0).importance); // high
        assertEquals(2, mServerAccount.folder("Sent Items").mails().get(0).importance);
    }

    /**
     * Subjects in the server folder's own order, which the assertions compare as lists.
     */
    private static List<String> subjects(ActiveSyncServer.Folder folder) {
        List<String> subjects = new ArrayList<>();
        for (Mail mail : folder.mails()) {
            subjects.add(mail.subject);
        }
        return subjects;
    }

    @Test
    public void invitationOpensWithItsResponseButtons() throws Exception {
        // The meeting ends 3,600,000 ms, one hour, after its start.
        long start = 1800000000000L;
        // add returns the server id assigned to the invitation, used below to find its local row.
        String serverId = mServerAccount.folder("Inbox").add(Mail.meetingRequest("Org <org@example.com>", EMAIL,
                "Design review", start, start + 3600000L, "Room 4"));
        Account account = createAccount(mServer, "secret");
        runSyncAdapter(EMAIL);
        long inviteId = messageId(serverId);
        // The location is read from the packed meeting info under the key LOC.
        assertEquals("Room 4", new PackedString(
                EmailContent.Message.restoreMessageWithId(mContext, inviteId).mMeetingInfo).get("LOC"));

        // The main screen lists the inbox; tapping the invitation opens it with accept/tentative/decline.
        Preferences.getPreferences(mContext).setFirstEnterGuidePage(2); // the guide was seen
        AllInOneActivity main = Robolectric.buildActivity(Welcome.class).setup().get();
        // Forty rounds, about 2 s, let the main screen load its accounts and the inbox list.
        settle(40);
        ListView list = main.getEmailModule().getController().getEmailConversationListFragment().getView()
                .findViewById(android.R.id.list);
        // List item ids are message ids, so the invitation's row is found by comparing each one
        // with inviteId.
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == inviteId) {
                position = i;
            }
        }
        assertTrue("invitation not listed", position >= 0);
        // Child views exist only for visible rows, so the index is taken relative to the first
        // visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, inviteId);
        settle(40);
        // The opened message sits in the fragment tagged "conversation"; all three response
        // buttons must be in it and shown.
        View conversation = main.getFragmentManager().findFragmentByTag("conversation").getView();
        for (int id : new int[] {R.id.accept, R.id.tentative, R.id.decline}) {
            View button = conversation.findViewById(id);
            assertNotNull(button);
            assertTrue(button.isShown());
        }
    }

    /**
     * Writes a mail on the compose screen opened from the main screen: the S/MIME icons tapped,
     * the recipients typed (each looked up on the server as its chip is made), Send; returns the
     * screen.
     */
    private MessageCompose composeSecured(int[] icons, String to, String subject) throws Exception {
        // Marks the guide as seen so that the main screen opens straight away, as in the
        // invitation test.
        Preferences.getPreferences(mContext).setFirstEnterGuidePage(2);
        AllInOneActivity main = Robolectric.buildActivity(Welcome.class).setup().get();
        settle(20);
        assertTrue(main.findViewById(R.id.compose_button).performClick());
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().windowFocusChanged(true).get();
        settle(20);
        // Each icon must be shown and must take the click, in the order given.
        for (int icon : icons) {
            assertTrue(compose.findViewById(icon).isShown());
            assertTrue(compose.findViewById(icon).performClick());
        }
        TextView field = ((ChipsContainer) compose.findViewById(R.id.to_content)).getChipsEditText();
        field.requestFocus();
        // Characters go one at a time through the field's input connection, with the looper idled
        // after each, so the chips field handles every keystroke, commas included, as typing
        // would.
        InputConnection input = field.onCreateInputConnection(new EditorInfo());
        for (char c : to.toCharArray()) {
            input.commitText(String.valueOf(c), 1);
            ShadowLooper.idleMainLooper();
        }
        settle(20); // the certificate lookups
        TextView subjectField = compose.findViewById(R.id.subject);
        assertTrue(subjectField.requestFocus()); // the user moves on to the subject
        subjectField.setText(subject);
        View send = compose.findViewById(R.id.send_email_btn);
        // The && means Send is only clicked when it is shown.
        assertTrue(send.isShown() && send.performClick());
        settle(2);
        return compose;
    }

    /** Plays the editor page: answers the compose screen's request for the body the user typed. */
    private static void typedBody(MessageCompose compose, String body) {
        ShadowWebView page = Shadows.shadowOf((EditableWebView) compose.findViewById(R.id.message_compose_body_edit));
        ((JavaScriptInterface) page.getJavascriptInterface("aliasInHtml"))
                .getHtml("<html><body>" + body + "</body></html>");
    }

    /** Runs the outbox sync that Send asks for, through the sync adapter. */
    private static void runOutboxSync() throws Exception {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(
                new android.accounts.Account(EMAIL, "com.android.email.exchange"), EmailContent.AUTHORITY);
        for (int i = 0; i < 100 && !status.syncExtras.containsKey("__messageId__"); i++) {
            settle(1);
        }
        Bundle send = status.syncExtras;
        status.syncExtras = new Bundle();
        assertTrue("nothing was sent", send.containsKey("__messageId__"));
        assertTrue(!runSyncAdapter(EMAIL, send).hasError());
    }

    /** The signed part of a multipart/signed MIME message, its signature verified with the certificate. */
    private static jakarta.mail.BodyPart verifiedContent(jakarta.mail.internet.MimeMessage signed,
            X509Certificate signer) throws Exception {
        assertTrue(signed.getContentType(), signed.isMimeType("multipart/signed"));
        jakarta.mail.internet.MimeMultipart parts = (jakarta.mail.internet.MimeMultipart) signed.getContent();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        parts.getBodyPart(0).writeTo(content);
        CMSSignedData signature = new CMSSignedData(new CMSProcessableByteArray(content.toByteArray()),
                parts.getBodyPart(1).getInputStream());
        assertTrue(signature.getSignerInfos().getSigners().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().build(signer)));
        return parts.getBodyPart(0);
    }

    /**
     * Joins the text of nested multiparts depth-first; any other content is turned into text with
     * String.valueOf.
     */
    private static String text(jakarta.mail.Part part) throws Exception {
        Object content = part.getContent();
        if (content instanceof jakarta.mail.Multipart) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < ((jakarta.mail.Multipart) content).getCount(); i++) {
                text.append(text(((jakarta.mail.Multipart) content).getBodyPart(i)));
            }
            return text.toString();
        }
        return String.valueOf(content);
    }

    /**
     * Parses with a null Session, which is enough to read headers and content from bytes.
     */
    private static jakarta.mail.internet.MimeMessage mime(byte[] bytes) throws Exception {
        return new jakarta.mail.internet.MimeMessage(null, new ByteArrayInputStream(bytes));
    }

    @Test
    @Config(shadows = {SmimeSignVerifyTest.ShadowTestKeyChain.class, ComposeSendTest.ShadowPlainSpinner.class})
    public void signedAndEncryptedMailsReachTheServerAsSmime() throws Exception {
        // The device's key and certificate, picked as the account's signing and encryption
        // certificate in its security settings (the algorithms left at their defaults).
        KeyPair me = SmimeSignVerifyTest.newKeyPair();
        // The test keychain shadow hands out this static key and certificate for the alias set on
        // the account below.
        SmimeSignVerifyTest.ShadowTestKeyChain.sKey = me.getPrivate();
        SmimeSignVerifyTest.ShadowTestKeyChain.sCert = SmimeSignVerifyTest.certificate("CN=Me, E=" + EMAIL, me);
        KeyPair annKey = SmimeSignVerifyTest.newKeyPair();
        KeyPair carolKey = SmimeSignVerifyTest.newKeyPair();
        X509Certificate annCert = SmimeSignVerifyTest.certificate("CN=Ann, E=ann@example.com", annKey);
        X509Certificate carolCert = SmimeSignVerifyTest.certificate("CN=Carol, E=carol@example.com", carolKey);
        ActiveSyncServer.Account ann = mServer.addAccount("ann@example.com", "ann", "secret");
        ActiveSyncServer.Account carol = mServer.addAccount("carol@example.com", "carol", "secret");
        ActiveSyncServer.Account dave = mServer.addAccount("dave@example.com", "dave", "secret");
        // The server serves these encoded certificates when recipients are looked up; Dave gets
        // none, which leads to the dialog in the second send.
        ann.certificate = annCert.getEncoded();
        carol.certificate = carolCert.getEncoded();
        Account account = createAccount(mServer, "secret");
        // Both the signing and the encryption alias name the one key in the test keychain.
        ContentValues aliases = new ContentValues();
        aliases.put("signCertAlias", SmimeSignVerifyTest.ALIAS);
        aliases.put("encryptCertAlias", SmimeSignVerifyTest.ALIAS);
        mContext.getContentResolver().update(android.content.ContentUris.withAppendedId(Account.CONTENT_URI,
                account.mId), aliases, null, null);
        runSyncAdapter(EMAIL);

        typedBody(composeSecured(new int[] {R.id.sign_icon}, "ann@example.com,carol@example.com,", "Signed"),
                "See you at ten.");
        runOutboxSync();
        // The first mail in Ann's Inbox is the signed one; its signature must verify against the
        // device certificate.
        jakarta.mail.BodyPart signed = verifiedContent(mime(ann.folder("Inbox").mails().get(0).mime()),
                SmimeSignVerifyTest.ShadowTestKeyChain.sCert);
        assertTrue(text(signed), text(signed).contains("See you at ten."));

        // Signed and encrypted; Dave has no certificate: the app's dialog sends to the others.
        MessageCompose compose = composeSecured(new int[] {R.id.sign_icon, R.id.encrypt_icon},
                "ann@example.com,carol@example.com,dave@example.com,", "Secret");
        // Dave has no certificate, so Send raises the dialog about invalid certificates instead of
        // sending.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(mContext.getString(R.string.send_email_exist_invalid_certification),
                Shadows.shadowOf(dialog).getMessage().toString());
        // This button removes Dave and sends to the rest; the body is answered afterwards, when
        // the compose screen asks for it.
        assertTrue(dialog.findViewById(R.id.del_recipient_send).performClick());
        typedBody(compose, "The code is 42.");
        runOutboxSync();
        assertTrue(dave.folder("Inbox").mails().isEmpty());
        // Ann now has both mails, so the encrypted one is the second mail in Carol's Inbox, index
        // 1.
        assertEquals(2, ann.folder("Inbox").mails().size());
        byte[] sent = carol.folder("Inbox").mails().get(1).mime();
        // Each recipient opens the envelope with their own key, found by the recipient id built
        // from their certificate; the content inside must be signed by the device key and carry
        // the body.
        for (Object[] recipient : new Object[][] {{annCert, annKey}, {carolCert, carolKey}}) {
            jakarta.mail.internet.MimeMessage enveloped = mime(sent);
            assertTrue(enveloped.getContentType(), enveloped.isMimeType("application/pkcs7-mime"));
            byte[] opened = new CMSEnvelopedData(enveloped.getInputStream()).getRecipientInfos()
                    .get(new JceKeyTransRecipientId((X509Certificate) recipient[0]))
                    .getContent(new JceKeyTransEnvelopedRecipient(((KeyPair) recipient[1]).getPrivate()));
            jakarta.mail.BodyPart content = verifiedContent(mime(opened), SmimeSignVerifyTest.ShadowTestKeyChain.sCert);
            assertTrue(text(content), text(content).contains("The code is 42."));
        }
    }
}
