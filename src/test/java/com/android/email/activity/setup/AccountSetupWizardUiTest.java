package com.android.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.huawei.work.email.MainScreenTestSupport.runRequestedSyncs;
import static com.huawei.work.email.MainScreenTestSupport.shownSubjects;
import static com.huawei.work.email.MainScreenTestSupport.tapSetupItem;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.email.activity.Welcome;
import com.android.email.mail.GreenMailTestRunner;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.exchange.service.EasMailSyncTest;
import com.huawei.email.R;
import com.huawei.email.activity.ChatGuideActivity;
import com.huawei.hms.support.picker.AccountPickerActivity;
import com.huawei.hwidauth.ui.WebViewActivity;
import com.huawei.panshi.page.agreement.AgreementActivity;
import com.huawei.panshi.page.mailaddress.SetEmailAddressActivity;
import com.huawei.panshi.page.welcome.LoginActivity;
import com.huawei.pluginresources.LanguageMgr;
import com.huawei.work.activity.AllInOneActivity;
import com.icegreen.greenmail.user.UserImpl;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import activesync.ActiveSyncServer;
import activesync.Mail;
import petalmailserver.PetalMailServer;

/**
 * The set-up wizard from its screens to a saved account and the main screen on its inbox: IMAP and
 * POP3 on GreenMail (loopback), Exchange on the ActiveSync stand-in, the hosted-mail sign-up, and
 * the mistakes the wizard checks (no password, a password the server refuses).
 */
@RunWith(GreenMailTestRunner.class)
public class AccountSetupWizardUiTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private GreenMail mServer;

    @Before
    public void setUp() {
        mServer = new GreenMail(new ServerSetup[] {
                ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.IMAP.dynamicPort(),
                ServerSetupTest.POP3.dynamicPort()});
        mServer.start();
        mServer.setUser("me@example.com", "me", "right").deliver(GreenMailUtil.newMimeMessage(
                "From: Ann <ann@example.com>\r\nTo: me@example.com\r\nSubject: Welcome\r\n"
                + "Date: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\nhello\r\n"));
        mServer.setUser("dee@example.com", "dee", "pass").deliver(GreenMailUtil.newMimeMessage(
                "From: Bob <bob@example.com>\r\nTo: dee@example.com\r\nSubject: Hi Dee\r\n"
                + "Date: Mon, 7 Dec 2026 11:00:00 +0000\r\n\r\nhi\r\n"));
    }

    @After
    public void tearDown() {
        mServer.stop();
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void type(android.view.View screen, int id, String text) {
        TextView view = screen.findViewById(id);
        assertNotNull("no view " + screen.getResources().getResourceEntryName(id), view);
        view.setText(text);
    }

    /**
     * A new user's first start: launcher, guide, its log-in button, the set-up screen (first with
     * no password, which keeps log-in off), the server screen for an address no provider lists,
     * then the main screen on the new account's inbox.
     */
    @Test
    public void firstStartSetsUpAnAccountAndOpensItsInbox() throws Exception {
        Activity welcome = Robolectric.buildActivity(Welcome.class).create().get();
        Intent toGuide = Shadows.shadowOf(welcome).getNextStartedActivity();
        Activity guide = Robolectric.buildActivity(ChatGuideActivity.class, toGuide).setup().get();
        guide.findViewById(R.id.btn_login).performClick();
        // Set-up is stacked on the main screen, which opens with no account (latest first here).
        Intent toSetup = Shadows.shadowOf(guide).getNextStartedActivity();
        Intent toMain = Shadows.shadowOf(guide).getNextStartedActivity();
        assertEquals(AllInOneActivity.class.getName(), toMain.getComponent().getClassName());
        assertFalse(toMain.hasExtra("account"));
        AccountSetupFinal wizard = Robolectric.buildActivity(AccountSetupFinal.class, toSetup).setup().get();
        settle(2);

        android.view.View root = wizard.getWindow().getDecorView();
        type(root, R.id.account_email, "me@example.com");
        assertFalse(wizard.findViewById(R.id.login).isEnabled());
        type(root, R.id.account_password, "right");
        assertTrue(wizard.findViewById(R.id.login).isEnabled());
        wizard.findViewById(R.id.login).performClick();
        settle(4);

        // No provider lists example.com: the server screen opens with the sign-in just typed.
        Fragment content = wizard.getFragmentManager().findFragmentByTag("AccountSetupFinal.content");
        assertTrue(String.valueOf(content), content instanceof AccountSetupInOutSettingFragment);
        android.view.View screen = content.getView();
        assertEquals("right", ((TextView) screen.findViewById(R.id.account_password)).getText().toString());
        type(screen, R.id.account_username, "me");
        type(screen, R.id.account_incoming_server, "localhost");
        type(screen, R.id.account_incoming_port, String.valueOf(mServer.getImap().getPort()));
        type(screen, R.id.account_outgoing_server, "localhost");
        type(screen, R.id.account_outgoing_port, String.valueOf(mServer.getSmtp().getPort()));
        assertTrue(content.onOptionsItemSelected(new RoboMenuItem(R.id.save_setting)));

        Intent toInbox = awaitInbox(wizard);
        Account account = Account.restoreAccountWithAddress(mContext, "me@example.com");
        assertEquals("me", HostAuth.restoreHostAuthWithId(mContext, account.mHostAuthKeySend).mLogin);

        // The sync that set-up asked for, run as the sync framework does; then the main screen.
        runRequestedSyncs(mContext, "me@example.com");
        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class, toInbox).setup().get();
        settle(20);
        assertFalse(main.isFinishing());
        assertEquals(List.of("Welcome"), shownSubjects(main));
    }

    private static Intent awaitInbox(Activity wizard) throws InterruptedException {
        Intent toInbox = null;
        for (int i = 0; i < 200 && toInbox == null; i++) {
            settle(1);
            toInbox = Shadows.shadowOf(wizard).getNextStartedActivity();
        }
        assertNotNull("set-up did not open the inbox", toInbox);
        return toInbox;
    }

    /**
     * The hosted-mail item (first in the grid) starts the service's sign-in once the client
     * configuration with the picker rule has come from the service (stubs/petalmailserver). The
     * user backs out of the account picker first (set-up stays as it was), then signs in with it:
     * a new user of the service agrees to its agreements, chooses a mail address (the screen names
     * the signed-in identity, masked), and set-up makes the account on the mail servers the service
     * names (GreenMail on SSL), which take the access token the service issued (XOAUTH2): the main
     * screen lists the new inbox. A second user adds a hosted account from the main screen's menu
     * through the service's web sign-in (backing out of it first) and sees the second inbox.
     */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, whose server sockets take GreenMail's cipher suites
    public void hostedMailItemSignsUpThroughAgreementAndAddressScreens() throws Exception {
        GreenMail hosted = new GreenMail(new ServerSetup[] {
                ServerSetupTest.IMAPS.dynamicPort(), ServerSetupTest.SMTPS.dynamicPort()});
        hosted.start();
        PetalMailServer service = new PetalMailServer().mailServers("localhost:" + hosted.getImaps().getPort(),
                "localhost:" + hosted.getSmtps().getPort());
        // The service's mail servers take the access token that its sign-in issued for the address.
        UserImpl dee = (UserImpl) hosted.setUser("dee.mail@petalmail.com", "dee.mail@petalmail.com", "-");
        dee.setTokenValidator(token -> "dee.mail@petalmail.com".equals(service.mailAddressOf(token)));
        dee.deliver(GreenMailUtil.newMimeMessage("From: Petal <team@petalmail.com>\r\nTo: dee.mail@petalmail.com\r\n"
                + "Subject: Your new mailbox\r\nDate: Mon, 7 Dec 2026 12:00:00 +0000\r\n\r\nwelcome\r\n"));
        service.start();
        guideSeen();
        // The device is on a network with internet access.
        ConnectivityManager cm = mContext.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        try {
            AccountSetupFinal wizard = Robolectric.buildActivity(AccountSetupFinal.class).setup().get();
            settle(2);
            GridView grid = wizard.findViewById(R.id.logo_grid_view);
            grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
            ShadowActivity.IntentForResult toSignIn = awaitStarted(wizard);
            assertEquals(10000, toSignIn.requestCode);
            assertEquals(LoginActivity.class.getName(), toSignIn.intent.getComponent().getClassName());

            // The service's sign-in asks the account picker; the user backs out of it.
            LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class, toSignIn.intent).setup().get();
            ShadowActivity.IntentForResult toPicker = awaitStarted(signIn);
            assertEquals(AccountPickerActivity.class.getName(), mContext.getPackageManager()
                    .resolveActivity(toPicker.intent, 0).activityInfo.name);
            Shadows.shadowOf(signIn).receiveResult(toPicker.intent, Activity.RESULT_CANCELED, null);
            settle(4);
            assertTrue(signIn.isFinishing());
            Shadows.shadowOf(wizard).receiveResult(toSignIn.intent, Shadows.shadowOf(signIn).getResultCode(),
                    Shadows.shadowOf(signIn).getResultIntent());
            settle(2);
            assertFalse(wizard.isFinishing());

            // A moment later, again, and this time the picker signs in: the new user is shown the
            // agreements and chooses an address.
            Thread.sleep(1000);
            grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
            toSignIn = awaitStarted(wizard);
            signIn = Robolectric.buildActivity(LoginActivity.class, toSignIn.intent).setup().get();
            finishStarted(signIn, AccountPickerActivity.class, null);
            signUp(signIn, "t***r@example.com", "dee.mail");
            AllInOneActivity main = awaitHostedInbox(wizard, toSignIn, signIn, "dee.mail@petalmail.com", hosted);
            assertEquals(List.of("Your new mailbox"), shownSubjects(main));

            // A second user of the service adds an account from the main screen's menu: with a
            // hosted account present the service's web sign-in opens. Backing out of it leaves
            // set-up as it was (no message, nothing saved).
            UserImpl sam = (UserImpl) hosted.setUser("sam.mail@petalmail.com", "sam.mail@petalmail.com", "-");
            sam.setTokenValidator(token -> "sam.mail@petalmail.com".equals(service.mailAddressOf(token)));
            sam.deliver(GreenMailUtil.newMimeMessage("From: Petal <team@petalmail.com>\r\nTo: sam.mail@petalmail.com\r\n"
                    + "Subject: Hello Sam\r\nDate: Mon, 7 Dec 2026 13:00:00 +0000\r\n\r\nwelcome\r\n"));
            wizard = addAccount(main);
            grid = wizard.findViewById(R.id.logo_grid_view);
            grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
            toSignIn = awaitStarted(wizard);
            signIn = Robolectric.buildActivity(LoginActivity.class, toSignIn.intent).setup().get();
            int dialogs = ShadowDialog.getShownDialogs().size();
            ShadowActivity.IntentForResult toWeb = awaitStarted(signIn);
            assertEquals(WebViewActivity.class.getName(), toWeb.intent.getComponent().getClassName());
            Activity web = Robolectric.buildActivity(WebViewActivity.class, toWeb.intent).create().get();
            web.onBackPressed(); // the user backs out of the sign-in page
            Shadows.shadowOf(signIn).receiveResult(toWeb.intent, Shadows.shadowOf(web).getResultCode(),
                    Shadows.shadowOf(web).getResultIntent());
            settle(4);
            assertTrue(signIn.isFinishing());
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
            assertEquals(1, EmailContent.count(mContext, Account.CONTENT_URI));

            // Again: the user signs in on the web page as another identity.
            Thread.sleep(1000);
            grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
            toSignIn = awaitStarted(wizard);
            signIn = Robolectric.buildActivity(LoginActivity.class, toSignIn.intent).setup().get();
            toWeb = awaitStarted(signIn);
            web = Robolectric.buildActivity(WebViewActivity.class,
                    new Intent(toWeb.intent).putExtra("identity", "sam.user@example.com")).setup().get();
            Shadows.shadowOf(signIn).receiveResult(toWeb.intent, Shadows.shadowOf(web).getResultCode(),
                    Shadows.shadowOf(web).getResultIntent());
            signUp(signIn, "s***r@example.com", "sam.mail");
            main = awaitHostedInbox(wizard, toSignIn, signIn, "sam.mail@petalmail.com", hosted);
            assertEquals(List.of("Hello Sam"), shownSubjects(main));
            assertNotNull(Account.restoreAccountWithAddress(mContext, "dee.mail@petalmail.com"));
        } finally {
            service.stop();
            hosted.stop();
        }
    }

    /**
     * A new user of the hosted service, signed in: agrees to its two agreements, then chooses the
     * mail address NAME on the address screen (which names the signed-in identity, masked).
     */
    private static void signUp(Activity signIn, String maskedIdentity, String name) throws Exception {
        finishStarted(signIn, AgreementActivity.class, agreement -> {
            // Two pages, each agreed to.
            agreement.findViewById(R.id.agree_button).performClick();
            ShadowLooper.idleMainLooper();
            agreement.findViewById(R.id.agree_button).performClick();
        });
        Activity next = finishStarted(signIn, SetEmailAddressActivity.class, address -> {
            assertEquals("Choose a mail address for " + maskedIdentity + ".",
                    ((TextView) address.findViewById(R.id.register_petal_mail_tip)).getText().toString());
            type(address.getWindow().getDecorView(), R.id.register_petal_mail_name, name);
            address.findViewById(R.id.set_email_address_btn).performClick();
            android.app.AlertDialog confirm = null;
            for (int i = 0; i < 100 && (confirm == null || !confirm.isShowing()); i++) {
                settle(1);
                confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            }
            assertTrue("the address was not offered for confirmation", confirm.isShowing());
            confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            for (int i = 0; i < 100 && !address.isFinishing(); i++) {
                settle(1);
            }
        });
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(next).getResultCode());
        for (int i = 0; i < 100 && !signIn.isFinishing(); i++) {
            settle(1);
        }
        assertTrue(signIn.isFinishing());
    }

    /**
     * Hands the finished sign-in back to set-up, which saves the hosted account ADDRESS on the
     * service's mail servers; the main screen opens on its synced inbox.
     */
    private AllInOneActivity awaitHostedInbox(Activity wizard, ShadowActivity.IntentForResult toSignIn,
            Activity signIn, String address, GreenMail hosted) throws Exception {
        Shadows.shadowOf(wizard).receiveResult(toSignIn.intent, Shadows.shadowOf(signIn).getResultCode(),
                Shadows.shadowOf(signIn).getResultIntent());
        Account account = null;
        for (int i = 0; i < 200 && account == null; i++) {
            settle(1);
            account = Account.restoreAccountWithAddress(mContext, address);
        }
        assertNotNull("account not saved", account);
        HostAuth recv = HostAuth.restoreHostAuthWithId(mContext, account.mHostAuthKeyRecv);
        assertEquals(hosted.getImaps().getPort(), recv.mPort);
        assertEquals(address, recv.mLogin);

        Intent toInbox = awaitInbox(wizard);
        runRequestedSyncs(mContext, address);
        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class, toInbox).setup().get();
        settle(20);
        return main;
    }

    /** The main screen's menu: add account; set-up opens. */
    private static AccountSetupFinal addAccount(AllInOneActivity main) throws InterruptedException {
        android.view.MenuItem add = Shadows.shadowOf(main).getOptionsMenu().findItem(R.id.add_new_account);
        assertTrue(main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, add));
        Intent toSetup = Shadows.shadowOf(main).getNextStartedActivity();
        Shadows.shadowOf(main).clearNextStartedActivities(); // the screens started before are done with
        AccountSetupFinal wizard = Robolectric.buildActivity(AccountSetupFinal.class, toSetup).setup().get();
        settle(2);
        return wizard;
    }

    /** What the user does on a screen. */
    private interface UserSteps<T> {
        void on(T screen) throws Exception;
    }

    private static ShadowActivity.IntentForResult awaitStarted(Activity activity) throws InterruptedException {
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            settle(1);
            started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        }
        assertNotNull("nothing started from " + activity, started);
        return started;
    }

    /**
     * Waits for the caller to start the given screen, runs it (with what the user does there) and
     * hands its result back to the caller.
     */
    private static <T extends Activity> T finishStarted(Activity caller, Class<T> screen,
            UserSteps<T> user) throws Exception {
        ShadowActivity.IntentForResult started = awaitStarted(caller);
        assertEquals(screen.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(started.intent, 0).activityInfo.name);
        T activity = Robolectric.buildActivity(screen, new Intent(started.intent)).setup().get();
        if (user != null) {
            user.on(activity);
        }
        assertTrue(activity.isFinishing());
        Shadows.shadowOf(caller).receiveResult(started.intent, Shadows.shadowOf(activity).getResultCode(),
                Shadows.shadowOf(activity).getResultIntent());
        return activity;
    }

    @Test
    public void manualImapSetupSavesTheAccount() throws Exception {
        AccountSetupFinal wizard = Robolectric.buildActivity(AccountSetupFinal.class).setup().get();
        settle(2);
        type(wizard.getWindow().getDecorView(), R.id.account_email, "me@example.com");
        type(wizard.getWindow().getDecorView(), R.id.account_password, "right");
        wizard.findViewById(R.id.manual_setup).performClick();
        settle(4);

        Fragment content = wizard.getFragmentManager().findFragmentByTag("AccountSetupFinal.content");
        assertTrue(String.valueOf(content), content instanceof AccountSetupInOutSettingFragment);
        android.view.View screen = content.getView();
        // The address and password entered first are filled in; the server's user name is "me".
        assertEquals("right", ((TextView) screen.findViewById(R.id.account_password)).getText().toString());
        type(screen, R.id.account_username, "me");
        type(screen, R.id.account_incoming_server, "localhost");
        type(screen, R.id.account_incoming_port, String.valueOf(mServer.getImap().getPort()));
        type(screen, R.id.account_outgoing_server, "localhost");
        type(screen, R.id.account_outgoing_port, String.valueOf(mServer.getSmtp().getPort()));
        assertTrue(content.onOptionsItemSelected(new RoboMenuItem(R.id.save_setting)));

        awaitInbox(wizard);
        Account account = Account.restoreAccountWithAddress(mContext, "me@example.com");
        HostAuth recv = HostAuth.restoreHostAuthWithId(mContext, account.mHostAuthKeyRecv);
        assertEquals("imap", recv.mProtocol);
        assertEquals("localhost", recv.mAddress);
        assertEquals(mServer.getImap().getPort(), recv.mPort);
        assertEquals("me", recv.mLogin);
        HostAuth send = HostAuth.restoreHostAuthWithId(mContext, account.mHostAuthKeySend);
        assertEquals("smtp", send.mProtocol);
        assertEquals(mServer.getSmtp().getPort(), send.mPort);
    }

    /**
     * A second user, added from the main screen's menu, sets up a POP3 account: the server first
     * refuses the password mistyped on the set-up screen (the error shows, nothing is saved), then
     * takes the one typed again on the server screen, with "Sync deletions" set to delete here what
     * goes from the server; the main screen opens on the new inbox.
     */
    @Test
    public void secondUserAddedFromTheMenuSetsUpPop3AndSeesItsInbox() throws Exception {
        Account first = new Account();
        first.mEmailAddress = "me@example.com";
        first.mDisplayName = "me@example.com";
        first.getOrCreateHostAuthRecv(mContext).setConnection("imap", "localhost", mServer.getImap().getPort(), 0);
        first.mHostAuthRecv.setLogin("me", "right");
        first.getOrCreateHostAuthSend(mContext).setConnection("smtp", "localhost", mServer.getSmtp().getPort(), 0);
        first.mHostAuthSend.setLogin("me", "right");
        assertTrue(AccountSettingsUtils.createAccount(mContext, first));
        runRequestedSyncs(mContext, "me@example.com");
        // The first user has seen the guide; the launcher opens the main screen.
        guideSeen();
        AllInOneActivity main = (AllInOneActivity) Robolectric.buildActivity(Welcome.class).setup().get();
        settle(10);
        AccountSetupFinal wizard = addAccount(main);
        type(wizard.getWindow().getDecorView(), R.id.account_email, "dee@example.com");
        type(wizard.getWindow().getDecorView(), R.id.account_password, "wrong");
        wizard.findViewById(R.id.login).performClick();
        settle(4);

        Fragment content = wizard.getFragmentManager().findFragmentByTag("AccountSetupFinal.content");
        android.view.View screen = content.getView();
        clickTab(screen.findViewById(R.id.protocol_subTab), 1); // POP3
        settle(2);
        // "Sync deletions": mail deleted from the server goes from this device too.
        TextView syncRow = screen.findViewById(R.id.custom_common_sync_setting_preference);
        assertEquals("Sync deletions", syncRow.getText().toString());
        syncRow.performClick();
        Intent request = Shadows.shadowOf(wizard).getNextStartedActivity();
        Activity choices = Robolectric.buildActivity(Pop3ServerSyncSettings.class, request).setup().get();
        choices.findViewById(R.id.account_setup_sync_localsync_rb_group).performClick();
        choices.onBackPressed();
        Shadows.shadowOf(wizard).receiveResult(request, Activity.RESULT_OK, Shadows.shadowOf(choices).getResultIntent());
        type(screen, R.id.account_username, "dee");
        type(screen, R.id.account_incoming_server, "localhost");
        type(screen, R.id.account_incoming_port, String.valueOf(mServer.getPop3().getPort()));
        type(screen, R.id.account_outgoing_server, "localhost");
        type(screen, R.id.account_outgoing_port, String.valueOf(mServer.getSmtp().getPort()));
        save(wizard);
        android.app.DialogFragment error = null;
        for (int i = 0; i < 200 && error == null; i++) {
            settle(1);
            error = (android.app.DialogFragment) wizard.getFragmentManager().findFragmentByTag("CheckSettingsErrorDialog");
        }
        assertNotNull("the refused password gave no error", error);
        assertEquals(mContext.getString(R.string.account_setup_failed_dlg_auth_message),
                error.getArguments().getString("CheckSettingsErrorDialog.Message"));
        assertEquals(null, Account.restoreAccountWithAddress(mContext, "dee@example.com"));

        ((android.app.AlertDialog) error.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                .performClick();
        settle(2);
        type(screen, R.id.account_password, "pass");
        Thread.sleep(1000); // a second tap on save within a moment is taken as a double tap
        save(wizard);
        Intent toInbox = awaitInbox(wizard);
        Account dee = Account.restoreAccountWithAddress(mContext, "dee@example.com");
        assertEquals("pop3", HostAuth.restoreHostAuthWithId(mContext, dee.mHostAuthKeyRecv).mProtocol);
        assertTrue(dee.isLocalSyncDelete());

        runRequestedSyncs(mContext, "dee@example.com");
        main = Robolectric.buildActivity(AllInOneActivity.class, toInbox).setup().get();
        settle(20);
        assertEquals(List.of("Hi Dee"), shownSubjects(main));
    }

    /**
     * The set-up screen's Exchange item: address and password, then (Autodiscover finding
     * no server for example.com) the server screen pointing at the stand-in ActiveSync server; the account is saved,
     * synced by the Exchange sync adapter, and the main screen opens on its inbox.
     */
    @Test
    public void exchangeItemSetsUpAnAccountAndOpensItsInbox() throws Exception {
        ActiveSyncServer eas = ActiveSyncServer.start();
        try {
            eas.addAccount("eve@example.com", "eve", "secret").folder("Inbox")
                    .add(new Mail("Ann <ann@example.com>", "eve@example.com", "Agenda", "body"));
            EasMailSyncTest.bindEasService();
            guideSeen();
            AccountSetupFinal wizard = exchangeItemSignIn("eve@example.com", "secret");

            Fragment content = null;
            for (int i = 0; i < 200 && !(content instanceof AccountSetupInOutSettingFragment); i++) {
                settle(1);
                content = wizard.getFragmentManager().findFragmentByTag("AccountSetupFinal.content");
            }
            assertTrue(String.valueOf(content), content instanceof AccountSetupInOutSettingFragment);
            android.view.View screen = content.getView();
            assertEquals("eve@example.com", ((TextView) screen.findViewById(R.id.account_email)).getText().toString());
            type(screen, R.id.account_username, "eve");
            type(screen, R.id.account_incoming_server, "localhost");
            android.view.View security = screen.findViewById(R.id.custom_common_incoming_preference);
            (security.isShown() ? security : screen.findViewById(R.id.custom_common_incoming_preference_large_font))
                    .performClick();
            settle(2);
            android.app.DialogFragment options = (android.app.DialogFragment) wizard.getFragmentManager()
                    .findFragmentByTag("OptionsDialog");
            Shadows.shadowOf((android.app.AlertDialog) options.getDialog()).clickOnItem(0); // no encryption
            settle(2);
            type(screen, R.id.account_incoming_port, String.valueOf(eas.getPort()));
            save(wizard);
            Intent toInbox = awaitInbox(wizard);

            EasMailSyncTest.runSyncAdapter("eve@example.com");
            AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class, toInbox).setup().get();
            settle(20);
            assertEquals(List.of("Agenda"), shownSubjects(main));
        } finally {
            eas.stop();
        }
    }

    /**
     * The Exchange item with only an address and password: set-up finds each address's server by
     * Exchange Autodiscover (the stand-in, at autodiscover.DOMAIN: this machine in the test name
     * service, HTTPS on 443), saves the account on the server it names and opens its inbox; a password
     * the server refuses shows the sign-in error and saves nothing.
     */
    @Test
    public void exchangeItemDiscoversTheServerOfEachAddress() throws Exception {
        ActiveSyncServer eas = ActiveSyncServer.startTls("exchange.example.net", 443,
                "autodiscover.example.net", "autodiscover.example.org");
        javax.net.ssl.SSLContext deviceTls = javax.net.ssl.SSLContext.getDefault();
        javax.net.ssl.SSLSocketFactory deviceSockets = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            // The device trusts the server's certificate.
            java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("exchange", eas.certificate());
            javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
            tmf.init(trust);
            javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
            tls.init(null, tmf.getTrustManagers(), null);
            javax.net.ssl.SSLContext.setDefault(tls);
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            eas.addAccount("amy@example.net", "amy", "amy-secret").folder("Inbox")
                    .add(new Mail("Ann <ann@example.com>", "amy@example.net", "Budget", "body"));
            eas.addAccount("cal@example.org", "cal", "cal-secret").folder("Inbox")
                    .add(new Mail("Bob <bob@example.com>", "cal@example.org", "Roadmap", "body"));
            EasMailSyncTest.bindEasService();
            guideSeen();

            AccountSetupFinal wizard = exchangeItemSignIn("amy@example.net", "wrong");
            android.app.DialogFragment error = null;
            for (int i = 0; i < 200 && error == null; i++) {
                settle(1);
                error = (android.app.DialogFragment) wizard.getFragmentManager()
                        .findFragmentByTag("CheckSettingsErrorDialog");
            }
            assertNotNull("the refused password gave no error", error);
            assertEquals(mContext.getString(R.string.account_setup_failed_dlg_auth_message_ex),
                    error.getArguments().getString("CheckSettingsErrorDialog.Message"));
            assertTrue(eas.requests().toString(), eas.requests().toString().contains("Autodiscover 401"));
            assertEquals(null, Account.restoreAccountWithAddress(mContext, "amy@example.net"));

            for (String[] user : new String[][] {{"amy@example.net", "amy-secret", "Budget"},
                    {"cal@example.org", "cal-secret", "Roadmap"}}) {
                Thread.sleep(1000); // a second tap on log-in within a moment is taken as a double tap
                Intent toInbox = awaitInbox(exchangeItemSignIn(user[0], user[1]));
                assertEquals("exchange.example.net", HostAuth.restoreHostAuthWithId(mContext,
                        Account.restoreAccountWithAddress(mContext, user[0]).mHostAuthKeyRecv).mAddress);
                EasMailSyncTest.runSyncAdapter(user[0]);
                AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class, toInbox).setup().get();
                settle(20);
                assertEquals(List.of(user[2]), shownSubjects(main));
            }
        } finally {
            javax.net.ssl.SSLContext.setDefault(deviceTls);
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(deviceSockets);
            eas.stop();
        }
    }

    /** Set-up's Exchange item, the address and password typed in and log-in tapped. */
    private static AccountSetupFinal exchangeItemSignIn(String email, String password) throws InterruptedException {
        AccountSetupFinal wizard = Robolectric.buildActivity(AccountSetupFinal.class).setup().get();
        settle(2);
        tapSetupItem(wizard, "Exchange");
        settle(2);
        android.view.View basics = wizard.getFragmentManager()
                .findFragmentByTag("AccountSetupFinal.content").getView();
        type(basics, R.id.account_email, email);
        type(basics, R.id.account_password, password);
        basics.findViewById(R.id.login).performClick();
        return wizard;
    }

    /** Taps Save on the server screen. */
    private static void save(Activity wizard) {
        android.view.MenuItem save = Shadows.shadowOf(wizard).getOptionsMenu().findItem(R.id.save_setting);
        assertTrue(save.isEnabled());
        assertTrue(wizard.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, save));
    }

    /** Marks the guide seen, as the guide does. */
    private void guideSeen() {
        com.android.email.Preferences.getPreferences(mContext).setFirstEnterGuidePage(2);
    }

    /** Taps a tab of the framework's sub-tab widget. */
    private static void clickTab(android.view.View widget, int position) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) widget).getChildAt(0);
        tabs.getChildAt(position).performClick();
    }
}
