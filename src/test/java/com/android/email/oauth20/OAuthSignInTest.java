package com.android.email.oauth20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.huawei.work.email.MainScreenTestSupport.findView;
import static com.huawei.work.email.MainScreenTestSupport.runRequestedSyncs;
import static com.huawei.work.email.MainScreenTestSupport.shownSubjects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.email.activity.Welcome;
import com.android.email.activity.setup.AccountSetupFinal;
import com.android.email.mail.GreenMailTestRunner;
import com.android.email.oauth20.gmail.AuthStateManager;
import com.android.email.oauth20.gmail.GmailLoginActivity;
import com.android.email.oauth20.microsoft.LiveSessionManager;
import com.android.email.oauth20.microsoft.MsaLoginActivity;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Credential;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.huawei.email.R;
import com.huawei.email.activity.ChatGuideActivity;
import com.huawei.mail.utils.DoubleClickUtil;
import com.huawei.pluginresources.LanguageMgr;
import com.huawei.work.activity.AllInOneActivity;
import com.icegreen.greenmail.user.UserImpl;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import signin.SignInServer;

/**
 * OAuth sign-in from the set-up screen, against the sign-in stand-in on loopback (stubs/signin):
 * typing such an address opens the provider's sign-in screen; the user signs in on the provider's
 * page (the test acts as the browser), the screen exchanges the code for tokens, and the account,
 * checked against its mail servers (GreenMail, XOAUTH2), is saved and opens on its inbox.
 */
@RunWith(OAuthSignInTest.Runner.class)
// The JDK's TLS, whose server sockets take the cipher suites GreenMail's SSL servers ask for.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OAuthSignInTest {
    /**
     * GreenMail's runner with Apache HttpClient left to the test class path: LiveAuthClient is
     * written against HttpClient 4.x (the app's dependency), which the Android jar's older
     * org.apache.http classes would otherwise stand in for.
     */
    public static class Runner extends GreenMailTestRunner {
        public Runner(Class<?> testClass) throws org.junit.runners.model.InitializationError {
            super(testClass);
        }

        @Override
        protected org.robolectric.internal.bytecode.InstrumentationConfiguration createClassLoaderConfig(
                org.junit.runners.model.FrameworkMethod method) {
            return new org.robolectric.internal.bytecode.InstrumentationConfiguration.Builder(
                    super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.")
                    .doNotAcquireClass("org.apache.http.impl.client.DefaultHttpClient")
                    .build();
        }
    }

    private static final String[] USERS = {"ann@gmail.com", "cat@gmail.com", "bob@outlook.com",
        "dan@outlook.com"};
    private static File sTrustStore;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private SignInServer mSignIn;
    private GreenMail mMail;

    /**
     * The device's trusted certificates: the sign-in server's and GreenMail's (mailhosts.p12,
     * which names the mail hosts), for the mail servers on SSL.
     */
    private static synchronized File trustStore() throws Exception {
        if (sTrustStore == null) {
            char[] password = "changeit".toCharArray();
            KeyStore trust = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(SignInServer.trustStore())) {
                trust.load(in, password);
            }
            KeyStore greenMail = KeyStore.getInstance("PKCS12");
            try (InputStream in = OAuthSignInTest.class.getResourceAsStream("/mailhosts.p12")) {
                greenMail.load(in, password);
            }
            for (String alias : Collections.list(greenMail.aliases())) {
                trust.setCertificateEntry("greenmail-" + alias, greenMail.getCertificate(alias));
            }
            sTrustStore = File.createTempFile("oauth-trust", ".p12");
            sTrustStore.deleteOnExit();
            try (OutputStream out = new FileOutputStream(sTrustStore)) {
                trust.store(out, password);
            }
        }
        return sTrustStore;
    }

    @Before
    public void setUp() throws Exception {
        // The device trusts the sign-in and mail servers' certificates: they are in the host's
        // trust store, which the default trust manager (the JDK's, as TLS contexts made with no
        // trust managers take it) reads.
        System.setProperty("javax.net.ssl.trustStore", trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        java.security.Security.setProperty("ssl.TrustManagerFactory.algorithm", "SunX509");
        // ...and checks their host names, as a device does (Robolectric sets a verifier only with
        // Conscrypt on; the JDK's default one takes no name).
        javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(
                new org.apache.http.conn.ssl.DefaultHostnameVerifier());
        System.setProperty("greenmail.tls.keystore.file",
                new File(OAuthSignInTest.class.getResource("/mailhosts.p12").toURI()).getPath());
        mSignIn = new SignInServer()
                .addClient("email-gmail-client", "com.huawei.email:/oauth2redirect")
                .addClient("email-live-client", "https://localhost/desktop");
        // Gmail's servers (imap.gmail.com, smtp.gmail.com: this machine in the test runs' hosts
        // file) on SSL, and the provider list's Microsoft servers (localhost:3143/3025).
        mMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
                new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS),
                ServerSetupTest.IMAP, ServerSetupTest.SMTP});
        mMail.start();
        for (String address : USERS) {
            mSignIn.addUser(address, address.replaceFirst("@.*", "-secret"), address);
            // The mail server takes a bearer token that the sign-in service says is the user's.
            UserImpl user = (UserImpl) mMail.setUser(address, address, "-");
            user.setTokenValidator(token -> address.equals(userOfToken(token)));
            user.deliver(GreenMailUtil.newMimeMessage("From: Zoe <zoe@example.com>\r\nTo: " + address
                    + "\r\nSubject: Hello " + address + "\r\nDate: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\nhi\r\n"));
        }
        mSignIn.start();
        // A browser is installed: the Gmail sign-in needs one.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        PackageInfo browserPackage = new PackageInfo();
        browserPackage.packageName = browser.getPackageName();
        browserPackage.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        Shadows.shadowOf(mContext.getPackageManager()).installPackage(browserPackage);
        Shadows.shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(browser);
        Shadows.shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @After
    public void tearDown() {
        mMail.stop();
        mSignIn.stop();
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
        // Taps of the next test's screens are not repeats of this one's.
        ReflectionHelpers.setStaticField(DoubleClickUtil.class, "sClickedViewMap", new java.util.HashMap<>());
    }

    /** The user a bearer token belongs to, as the sign-in service's user info tells. */
    private String userOfToken(String token) {
        try {
            HttpURLConnection info = (HttpURLConnection) new URL(mSignIn.base() + "/userinfo").openConnection();
            info.setRequestProperty("Authorization", "Bearer " + token);
            if (info.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = info.getInputStream()) {
                return new org.json.JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getString("email");
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The next screen of the given class that activity starts. */
    private static Intent awaitStarted(Activity activity, Class<?> screen) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            settle(1);
            Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
            if (started != null && screen.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " did not start " + screen.getSimpleName());
    }

    /**
     * A new user's first start: launcher, guide, its log-in button: the intent of set-up (stacked
     * on the main screen with no account, which is left closed here).
     */
    private static Intent firstStartToSetup() {
        Activity welcome = Robolectric.buildActivity(Welcome.class).create().get();
        Intent toGuide = Shadows.shadowOf(welcome).getNextStartedActivity();
        Activity guide = Robolectric.buildActivity(ChatGuideActivity.class, toGuide).setup().get();
        guide.findViewById(R.id.btn_login).performClick();
        Intent toSetup = Shadows.shadowOf(guide).getNextStartedActivity();
        Shadows.shadowOf(guide).getNextStartedActivity();
        return toSetup;
    }

    /** The browser: signs in on the provider's page, returns where the page redirects. */
    private static String signInOnPage(Uri authorize, String login, String password) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(authorize.toString()).openConnection();
        assertEquals(200, page.getResponseCode());
        HttpURLConnection post = (HttpURLConnection) new URL(authorize.buildUpon().clearQuery().build()
                .toString()).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        String form = authorize.getEncodedQuery() + "&login=" + Uri.encode(login) + "&password="
                + Uri.encode(password);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    /** Set-up (started by toSetup) with a Gmail address: its sign-in screen, past the notice that a page opens. */
    private GmailLoginActivity openGmailSignIn(Intent toSetup, String address) throws Exception {
        AccountSetupFinal wizard = Robolectric.buildActivity(AccountSetupFinal.class, toSetup).setup().get();
        settle(2);
        ((TextView) wizard.findViewById(R.id.account_email)).setText(address);
        assertTrue(wizard.findViewById(R.id.login).isEnabled());
        wizard.findViewById(R.id.login).performClick();
        Intent toSignIn = Shadows.shadowOf(wizard).getNextStartedActivity();
        assertEquals(GmailLoginActivity.class.getName(), toSignIn.getComponent().getClassName());
        GmailLoginActivity signIn = Robolectric.buildActivity(GmailLoginActivity.class, toSignIn)
                .setup().get();
        assertNotNull(signIn.getActionBar());
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return signIn;
    }

    /** Runs the provider's page for the sign-in screen and hands its answer back, as AppAuth does. */
    private void completeAuthorization(GmailLoginActivity signIn, String address, boolean spoilCode)
            throws Exception {
        ShadowActivity.IntentForResult toAuth = null;
        for (int i = 0; i < 200 && (toAuth == null || toAuth.requestCode != 100); i++) {
            settle(1);
            toAuth = Shadows.shadowOf(signIn).getNextStartedActivityForResult();
        }
        assertNotNull("the authorization page was not started: "
                + ((TextView) signIn.findViewById(R.id.jump_text)).getText(), toAuth);
        ActivityController<AuthorizationManagementActivity> auth =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, toAuth.intent).setup();
        Uri page = Shadows.shadowOf(auth.get()).getNextStartedActivity().getData();
        String redirect = signInOnPage(page, address, address.replaceFirst("@.*", "-secret"));
        if (spoilCode) {
            redirect = redirect.replaceFirst("code=", "code=x");
        }
        auth.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(mContext,
                Uri.parse(redirect))).resume();
        Shadows.shadowOf(signIn).receiveResult(toAuth.intent, Shadows.shadowOf(auth.get()).getResultCode(),
                Shadows.shadowOf(auth.get()).getResultIntent());
    }

    private static String shownMessage(Activity signIn) throws InterruptedException {
        String text = "";
        for (int i = 0; i < 200; i++) {
            settle(1);
            text = ((TextView) signIn.findViewById(R.id.jump_text)).getText().toString();
            if (text.equals(signIn.getString(R.string.auth2_authorized_fail))) {
                break;
            }
        }
        return text;
    }

    @Test
    public void gmailRefusedCodeShowsTheSignInError() throws Exception {
        GmailLoginActivity signIn = openGmailSignIn(null, "ann@gmail.com");
        completeAuthorization(signIn, "ann@gmail.com", true);
        assertEquals(signIn.getString(R.string.auth2_authorized_fail), shownMessage(signIn));
        assertTrue(!AuthStateManager.getInstance(mContext).getCurrent().isAuthorized());
    }

    /**
     * Two Gmail users sign in one after the other (the second from the main screen's menu); the
     * sign-in screen hands each checked account to set-up, which saves it and opens its inbox.
     */
    @Test
    public void gmailSignInSavesAccountsThatOpenTheirInboxes() throws Exception {
        Intent toSetup = firstStartToSetup();
        for (String address : new String[] {"ann@gmail.com", "cat@gmail.com"}) {
            GmailLoginActivity signIn = openGmailSignIn(toSetup, address);
            completeAuthorization(signIn, address, false);
            Intent toFinal = awaitStarted(signIn, AccountSetupFinal.class);
            AccountSetupFinal setup = Robolectric.buildActivity(AccountSetupFinal.class, toFinal).setup().get();
            toSetup = addAccountFrom(openInbox(address, awaitStarted(setup, AllInOneActivity.class)));
        }
    }

    /** Set-up (started by toSetup) with a Microsoft address: its sign-in screen, whose page signs the user in. */
    private MsaLoginActivity signInToMicrosoft(Intent toSetup, String address, boolean spoilCode)
            throws Exception {
        AccountSetupFinal wizard = Robolectric.buildActivity(AccountSetupFinal.class, toSetup).setup().get();
        settle(2);
        ((TextView) wizard.findViewById(R.id.account_email)).setText(address);
        wizard.findViewById(R.id.login).performClick();
        Intent toSignIn = Shadows.shadowOf(wizard).getNextStartedActivity();
        assertEquals(MsaLoginActivity.class.getName(), toSignIn.getComponent().getClassName());
        MsaLoginActivity signIn = Robolectric.buildActivity(MsaLoginActivity.class, toSignIn).setup().get();
        WebView page = findView(signIn.getWindow().getDecorView(), WebView.class);
        String redirect = signInOnPage(Uri.parse(Shadows.shadowOf(page).getLastLoadedUrl()), address,
                address.replaceFirst("@.*", "-secret"));
        if (spoilCode) {
            redirect = redirect.replaceFirst("code=", "code=x");
        }
        // The page goes to the redirect address, which the screen's WebViewClient takes.
        assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        return signIn;
    }

    @Test
    public void microsoftRefusedCodeShowsTheSignInError() throws Exception {
        MsaLoginActivity signIn = signInToMicrosoft(null, "bob@outlook.com", true);
        assertEquals(signIn.getString(R.string.auth2_authorized_fail), shownMessage(signIn));
        assertEquals(null, LiveSessionManager.getInstance(mContext).readSession("bob@outlook.com").getAccessToken());
    }

    /**
     * Two Microsoft users sign in one after the other (the second from the main screen's menu);
     * the sign-in screen saves each checked account and opens the main screen on it.
     */
    @Test
    public void microsoftSignInSavesAccountsThatOpenTheirInboxes() throws Exception {
        Intent toSetup = firstStartToSetup();
        for (String address : new String[] {"bob@outlook.com", "dan@outlook.com"}) {
            MsaLoginActivity signIn = signInToMicrosoft(toSetup, address, false);
            toSetup = addAccountFrom(openInbox(address, awaitStarted(signIn, AllInOneActivity.class)));
        }
    }

    /**
     * The saved account: its sync, run as the sync framework does, signs in with the user's token,
     * which its credential then holds; the main screen (toMain) shows the account's inbox.
     */
    private AllInOneActivity openInbox(String address, Intent toMain) throws Exception {
        Account account = Account.restoreAccountWithAddress(mContext, address);
        assertNotNull(address + " was not saved", account);
        runRequestedSyncs(mContext, address);
        HostAuth recv = HostAuth.restoreHostAuthWithId(mContext, account.mHostAuthKeyRecv);
        Credential credential = EmailContent.restoreContentWithId(mContext, Credential.class,
                Credential.CONTENT_URI, null, recv.mCredentialKey);
        assertNotNull(credential);
        assertEquals(address, userOfToken(credential.mAccessToken));
        assertNotNull(credential.mRefreshToken);

        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class, toMain).setup().get();
        settle(20);
        assertEquals(List.of("Hello " + address), shownSubjects(main));
        return main;
    }

    /** The main screen's menu adds another account through set-up: the intent that starts it. */
    private static Intent addAccountFrom(AllInOneActivity main) {
        android.view.MenuItem add = Shadows.shadowOf(main).getOptionsMenu().findItem(R.id.add_new_account);
        assertTrue(main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, add));
        Intent toSetup = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(AccountSetupFinal.class.getName(), toSetup.getComponent().getClassName());
        return toSetup;
    }
}
