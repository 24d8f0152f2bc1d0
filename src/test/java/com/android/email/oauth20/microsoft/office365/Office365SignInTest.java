package com.android.email.oauth20.microsoft.office365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.huawei.work.email.MainScreenTestSupport.findView;
import static com.huawei.work.email.MainScreenTestSupport.shownSubjects;
import static com.huawei.work.email.MainScreenTestSupport.tapSetupItem;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.email.Preferences;
import com.android.email.activity.setup.AccountSetupFinal;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Credential;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.exchange.service.EasMailSyncTest;
import com.huawei.email.R;
import com.huawei.mail.utils.DoubleClickUtil;
import com.huawei.pluginresources.LanguageMgr;
import com.huawei.work.activity.AllInOneActivity;
import com.microsoft.aad.adal.AuthenticationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;

import activesync.ActiveSyncServer;
import activesync.Mail;
import androidkeystore.AndroidKeyStoreProvider;
import signin.SignInServer;

/**
 * Office 365 sign-in from the set-up screen: the Exchange item, an Office 365 address, ADAL's
 * sign-in page (the test plays the page in ADAL's web view) against the sign-in stand-in, and the
 * Exchange server the account names (outlook.office365.com, the ActiveSync stand-in on this machine),
 * which takes the user's access token.
 */
@RunWith(RobolectricTestRunner.class)
public class Office365SignInTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private SignInServer mSignIn;
    private ActiveSyncServer mExchange;

    @Before
    public void setUp() throws Exception {
        mSignIn = new SignInServer()
                .addClient("email-o365-client", "msauth://" + mContext.getPackageName() + "/")
                .addUser("ann@genomics.cn", "ann-secret", "Ann")
                .addUser("bob@swisscom.com", "bob-secret", "Bob");
        mSignIn.start();
        mExchange = ActiveSyncServer.startTls("outlook.office365.com", 443);
        mExchange.acceptBearer(mSignIn::userOf);
        mExchange.addAccount("ann@genomics.cn", "ann@genomics.cn", "-").folder("Inbox")
                .add(new Mail("Cid <cid@example.com>", "ann@genomics.cn", "Lab results", "ready"));
        mExchange.addAccount("bob@swisscom.com", "bob@swisscom.com", "-").folder("Inbox")
                .add(new Mail("Dan <dan@example.com>", "bob@swisscom.com", "Roaming plans", "new"));
        // The device trusts both servers' certificates.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(SignInServer.trustStore())) {
            trust.load(in, "changeit".toCharArray());
        }
        trust.setCertificateEntry("exchange", mExchange.certificate());
        File trustFile = File.createTempFile("o365-trust", ".p12");
        trustFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        java.security.Security.setProperty("ssl.TrustManagerFactory.algorithm", "SunX509");
        // A device keeps ADAL's cache key in its AndroidKeyStore; the app, as installed, is signed
        // (ADAL's redirect URI names the signature).
        AndroidKeyStoreProvider.install();
        SigningInfo signing = ReflectionHelpers.callConstructor(SigningInfo.class);
        Shadows.shadowOf(signing).setSignatures(new Signature[] {new Signature(new byte[] {4, 5, 6})});
        Shadows.shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName())
                .signingInfo = signing;
        EasMailSyncTest.bindEasService();
    }

    @After
    public void tearDown() {
        mSignIn.stop();
        mExchange.stop();
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DoubleClickUtil.class, "sClickedViewMap", new java.util.HashMap<>());
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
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

    /**
     * Set-up's Exchange item, the address, log in: the Office 365 screen opens ADAL's page, where
     * the user signs in; the page's redirect goes back through ADAL to the screen.
     */
    private MsaO365Activity signIn(String address, String password, boolean spoilCode) throws Exception {
        Thread.sleep(1000); // a moment after any earlier tap: this one is not taken for a repeat
        AccountSetupFinal wizard = Robolectric.buildActivity(AccountSetupFinal.class).setup().get();
        settle(2);
        tapSetupItem(wizard, "Exchange");
        settle(2);
        View screen = wizard.getFragmentManager().findFragmentByTag("AccountSetupFinal.content").getView();
        ((TextView) screen.findViewById(R.id.account_email)).setText(address);
        assertTrue(screen.findViewById(R.id.login).isEnabled());
        screen.findViewById(R.id.login).performClick();
        Intent toSignIn = Shadows.shadowOf(wizard).getNextStartedActivity();
        assertEquals(MsaO365Activity.class.getName(), toSignIn.getComponent().getClassName());
        MsaO365Activity signIn = Robolectric.buildActivity(MsaO365Activity.class, toSignIn).setup().get();
        ShadowActivity.IntentForResult toPage = null;
        for (int i = 0; i < 100 && (toPage == null
                || !AuthenticationActivity.class.getName().equals(toPage.intent.getComponent().getClassName())); i++) {
            settle(1); // the started-for-result list is the app's: it may still hold set-up's start of this screen
            toPage = Shadows.shadowOf(signIn).getNextStartedActivityForResult();
        }
        assertNotNull("ADAL's page was not opened", toPage);
        AuthenticationActivity pageScreen = Robolectric.buildActivity(AuthenticationActivity.class,
                toPage.intent).setup().get();
        settle(2);
        WebView page = findView(pageScreen.getWindow().getDecorView(), WebView.class);
        // As a browser does, the address is taken without the line breaks of ADAL's state value.
        String url = Shadows.shadowOf(page).getLastLoadedUrl().replace("\n", "");
        String redirect = signInOnPage(Uri.parse(url), address, password);
        if (spoilCode) {
            redirect = redirect.replaceFirst("code=", "code=x");
        }
        // The page goes to the redirect address, which ADAL's web view client takes.
        assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        for (int i = 0; i < 100 && !pageScreen.isFinishing(); i++) {
            settle(1);
        }
        Shadows.shadowOf(signIn).receiveResult(toPage.intent, Shadows.shadowOf(pageScreen).getResultCode(),
                Shadows.shadowOf(pageScreen).getResultIntent());
        return signIn;
    }

    /**
     * After a sign-in: the saved account, and the main screen the sign-in screen opens, listing its
     * inbox (the subjects of its rows) once the sync that set-up asked for has run.
     */
    private List<String> signedInInbox(MsaO365Activity signIn, String address) throws Exception {
        ShadowActivity.PermissionsRequest asked = null;
        for (int i = 0; i < 200 && !signIn.isFinishing() && asked == null; i++) {
            settle(1);
            asked = Shadows.shadowOf(signIn).getLastRequestedPermission();
        }
        if (asked != null) {
            // The first Exchange account asks for contacts and calendar: the user allows them.
            Shadows.shadowOf(signIn.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            signIn.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        for (int i = 0; i < 200 && !signIn.isFinishing(); i++) {
            settle(1);
        }
        assertTrue("not signed in: " + ((TextView) signIn.findViewById(R.id.jump_text)).getText(),
                signIn.isFinishing());
        Account account = Account.restoreAccountWithAddress(mContext, address);
        assertNotNull("account not saved", account);
        assertEquals("outlook.office365.com", account.getOrCreateHostAuthRecv(mContext).mAddress);
        Intent toMain = Shadows.shadowOf(signIn).getNextStartedActivity();
        assertEquals(AllInOneActivity.class.getName(), toMain.getComponent().getClassName());
        EasMailSyncTest.runSyncAdapter(address);
        // The sync signed in with the user's token, which the account's credential now holds.
        HostAuth recv = HostAuth.restoreHostAuthWithId(mContext, account.mHostAuthKeyRecv);
        Credential credential = EmailContent.restoreContentWithId(mContext, Credential.class,
                Credential.CONTENT_URI, null, recv.mCredentialKey);
        assertEquals(address, mSignIn.userOf(credential.mAccessToken));
        Preferences.getPreferences(mContext).setFirstEnterGuidePage(2); // the guide, before set-up, was seen
        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class, toMain).setup().get();
        settle(40);
        return shownSubjects(main);
    }

    @Test
    public void refusedCodeShowsTheErrorThenTwoUsersSignInToAccountsWhoseInboxesTheMainScreenShows()
            throws Exception {
        // A code the server refuses: the screen shows the app's error, and no account is made.
        MsaO365Activity refused = signIn("ann@genomics.cn", "ann-secret", true);
        String shown = "";
        for (int i = 0; i < 200 && !shown.equals(refused.getString(R.string.auth2_authorized_fail)); i++) {
            settle(1);
            shown = ((TextView) refused.findViewById(R.id.jump_text)).getText().toString();
        }
        assertEquals(refused.getString(R.string.auth2_authorized_fail), shown);
        assertNull(Account.restoreAccountWithAddress(mContext, "ann@genomics.cn"));

        List<String> ann = signedInInbox(signIn("ann@genomics.cn", "ann-secret", false), "ann@genomics.cn");
        assertEquals(List.of("Lab results"), ann);
        List<String> bob = signedInInbox(signIn("bob@swisscom.com", "bob-secret", false), "bob@swisscom.com");
        assertEquals(List.of("Roaming plans"), bob);
    }
}
