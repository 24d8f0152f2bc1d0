package com.android.email.oauth20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.email.activity.setup.AccountSetupFinal;
import com.android.email.mail.GreenMailTestRunner;
import com.android.email.oauth20.gmail.AuthStateManager;
import com.android.email.oauth20.gmail.GmailLoginActivity;
import com.android.email.oauth20.microsoft.LiveSession;
import com.android.email.oauth20.microsoft.LiveSessionManager;
import com.android.email.oauth20.microsoft.MsaLoginActivity;
import com.huawei.email.R;
import com.huawei.mail.utils.DoubleClickUtil;
import com.huawei.pluginresources.LanguageMgr;

import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import signin.SignInServer;

/**
 * OAuth sign-in from the set-up screen, against the sign-in stand-in on loopback (stubs/signin):
 * typing such an address opens the provider's sign-in screen; the user signs in on the provider's
 * page (the test acts as the browser), and the screen exchanges the code for tokens.
 */
@RunWith(OAuthSignInTest.Runner.class)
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

    private final Context mContext = RuntimeEnvironment.getApplication();
    private SignInServer mSignIn;

    @Before
    public void setUp() throws Exception {
        // The device trusts the sign-in server's certificate: it is in the host's trust store,
        // which the default trust manager (the JDK's, as TLS contexts made with no trust
        // managers take it) reads.
        System.setProperty("javax.net.ssl.trustStore", SignInServer.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        java.security.Security.setProperty("ssl.TrustManagerFactory.algorithm", "SunX509");
        mSignIn = new SignInServer()
                .addClient("email-gmail-client", "com.huawei.email:/oauth2redirect")
                .addClient("email-live-client", "https://localhost/desktop")
                .addUser("ann@gmail.com", "ann-secret", "Ann")
                .addUser("bob@outlook.com", "bob-secret", "Bob");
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
        mSignIn.stop();
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
        // Taps of the next test's screens are not repeats of this one's.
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

    /** Set-up with a Gmail address: its sign-in screen, past the notice that a page opens. */
    private GmailLoginActivity openGmailSignIn(String address) throws Exception {
        AccountSetupFinal wizard = Robolectric.buildActivity(AccountSetupFinal.class).setup().get();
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
    private void completeAuthorization(GmailLoginActivity signIn, String password, boolean spoilCode)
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
        String redirect = signInOnPage(page, "ann@gmail.com", password);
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
        GmailLoginActivity signIn = openGmailSignIn("ann@gmail.com");
        completeAuthorization(signIn, "ann-secret", true);
        assertEquals(signIn.getString(R.string.auth2_authorized_fail), shownMessage(signIn));
        assertTrue(!AuthStateManager.getInstance(mContext).getCurrent().isAuthorized());
    }

    @Test
    public void gmailSignInKeepsTheTokensOfTheUser() throws Exception {
        GmailLoginActivity signIn = openGmailSignIn("ann@gmail.com");
        completeAuthorization(signIn, "ann-secret", false);
        AuthStateManager states = AuthStateManager.getInstance(mContext);
        for (int i = 0; i < 200 && !states.getCurrent("ann@gmail.com").isAuthorized(); i++) {
            settle(1);
        }
        assertTrue(states.getCurrent("ann@gmail.com").isAuthorized());
        assertNotNull(states.getCurrent("ann@gmail.com").getRefreshToken());
    }


    /** Set-up with a Microsoft address: its sign-in screen, whose page signs the user in. */
    private MsaLoginActivity signInToMicrosoft(String address, String password, boolean spoilCode)
            throws Exception {
        AccountSetupFinal wizard = Robolectric.buildActivity(AccountSetupFinal.class).setup().get();
        settle(2);
        ((TextView) wizard.findViewById(R.id.account_email)).setText(address);
        wizard.findViewById(R.id.login).performClick();
        Intent toSignIn = Shadows.shadowOf(wizard).getNextStartedActivity();
        assertEquals(MsaLoginActivity.class.getName(), toSignIn.getComponent().getClassName());
        MsaLoginActivity signIn = Robolectric.buildActivity(MsaLoginActivity.class, toSignIn).setup().get();
        WebView page = findWebView(signIn.getWindow().getDecorView());
        String redirect = signInOnPage(Uri.parse(Shadows.shadowOf(page).getLastLoadedUrl()), address, password);
        if (spoilCode) {
            redirect = redirect.replaceFirst("code=", "code=x");
        }
        // The page goes to the redirect address, which the screen's WebViewClient takes.
        assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        return signIn;
    }

    @Test
    public void microsoftRefusedCodeShowsTheSignInError() throws Exception {
        MsaLoginActivity signIn = signInToMicrosoft("bob@outlook.com", "bob-secret", true);
        assertEquals(signIn.getString(R.string.auth2_authorized_fail), shownMessage(signIn));
        assertEquals(null, LiveSessionManager.getInstance(mContext).readSession("bob@outlook.com").getAccessToken());
    }

    @Test
    public void microsoftSignInKeepsTheTokensOfTheUser() throws Exception {
        signInToMicrosoft("bob@outlook.com", "bob-secret", false);
        LiveSession session = null;
        for (int i = 0; i < 200 && (session == null || session.getAccessToken() == null); i++) {
            settle(1);
            session = LiveSessionManager.getInstance(mContext).readSession("bob@outlook.com");
        }
        assertNotNull(session.getAccessToken());
        assertNotNull(session.getRefreshToken());
    }

    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
