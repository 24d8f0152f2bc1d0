package com.huawei.email.activity.authcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.huawei.work.email.MainScreenTestSupport.findView;
import static com.huawei.work.email.MainScreenTestSupport.runRequestedSyncs;
import static com.huawei.work.email.MainScreenTestSupport.shownSubjects;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.email.Preferences;
import com.android.email.activity.setup.AccountSetupFinal;
import com.android.email.mail.GreenMailTestRunner;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.huawei.email.R;
import com.huawei.email.activity.authcode.netease.NetEaseAuthCodeActivity;
import com.huawei.email.activity.authcode.netease.NetEaseLoginActivity;
import com.huawei.email.activity.authcode.netease.NetEaseLoginGuideActivity;
import com.huawei.mail.utils.DoubleClickUtil;
import com.huawei.pluginresources.LanguageMgr;
import com.huawei.work.activity.AllInOneActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import neteaseapi.NetEaseApiServer;

/**
 * The auth-code sign-ins (QQ, Sina, NetEase) from the set-up screen: typing such an address opens
 * the provider's guide, whose page (played by the test, as the injected script calls the screen's
 * JavaScript interface; Robolectric's WebView runs no script) gives an auth code; the code signs
 * in to the provider's mail servers (GreenMail on their real names and ports, src/test/resources/hosts)
 * and the main screen shows the new account's inbox.
 */
@RunWith(GreenMailTestRunner.class)
public class AuthCodeSignInTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private GreenMail mMail;
    private java.security.Provider mConscrypt;

    @Before
    public void setUp() throws Exception {
        // GreenMail serves, and the device trusts, a certificate that names the mail hosts
        // (mailhosts.p12; GreenMail reads the property once a test JVM).
        File trust = File.createTempFile("greenmail", ".p12");
        try (InputStream in = AuthCodeSignInTest.class.getResourceAsStream("/mailhosts.p12")) {
            Files.copy(in, trust.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("greenmail.tls.keystore.file", trust.getPath());
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        java.security.Security.setProperty("ssl.TrustManagerFactory.algorithm", "SunX509");
        mMail = new GreenMail(new ServerSetup[] {new ServerSetup(993, "127.0.0.1", "imaps"),
                new ServerSetup(465, "127.0.0.1", "smtps")});
        // The mail connections (GreenMail's and the app's) take the JDK's TLS: the sandbox puts
        // Conscrypt first, which refuses the cipher list GreenMail sets.
        mConscrypt = java.security.Security.getProvider("Conscrypt");
        java.security.Security.removeProvider("Conscrypt");
        mMail.start();
        // The user is past the first start's guide.
        Preferences.getPreferences(mContext).setFirstEnterGuidePage(2);
    }

    @After
    public void tearDown() {
        mMail.stop();
        if (mConscrypt != null) {
            java.security.Security.insertProviderAt(mConscrypt, 1);
        }
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
        // Taps of the next screens are not repeats of this one's.
        ReflectionHelpers.setStaticField(DoubleClickUtil.class, "sClickedViewMap", new java.util.HashMap<>());
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** A user of the provider whose password is the auth code, with one mail in the inbox. */
    private void mailUser(String address, String authCode) {
        mMail.setUser(address, address, authCode).deliver(GreenMailUtil.newMimeMessage(
                "From: Ann <ann@example.com>\r\nTo: " + address + "\r\nSubject: Hello " + address
                + "\r\nDate: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\nhello\r\n"));
    }

    /** The set-up screen with the address typed, and the button the user taps. */
    private Intent setUp(String address, int button) throws InterruptedException {
        // A new screen, a moment after the last tap.
        ReflectionHelpers.setStaticField(DoubleClickUtil.class, "sClickedViewMap", new java.util.HashMap<>());
        AccountSetupFinal wizard = Robolectric.buildActivity(AccountSetupFinal.class).setup().get();
        settle(2);
        ((TextView) wizard.findViewById(R.id.account_email)).setText(address);
        View tap = wizard.findViewById(button);
        assertTrue(tap.isShown() && tap.isEnabled());
        tap.performClick();
        Intent next = Shadows.shadowOf(wizard).getNextStartedActivity();
        assertNotNull("set-up started nothing", next);
        return next;
    }

    /** Waits until the screen opens the main screen, runs the account's sync and shows the main screen. */
    private List<String> inboxShown(android.app.Activity signIn, String address) throws Exception {
        Intent toMain = null;
        for (int i = 0; i < 200 && toMain == null; i++) {
            settle(1);
            toMain = Shadows.shadowOf(signIn).getNextStartedActivity();
        }
        assertNotNull("the sign-in did not open the main screen", toMain);
        assertEquals(AllInOneActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(signIn.isFinishing());
        Account account = Account.restoreAccountWithAddress(mContext, address);
        assertNotNull("account not saved", account);
        runRequestedSyncs(mContext, address);
        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class, toMain).setup().get();
        settle(20);
        assertFalse(main.isFinishing());
        return shownSubjects(main);
    }

    private HostAuth recvAuth(String address) {
        return HostAuth.restoreHostAuthWithId(mContext,
                Account.restoreAccountWithAddress(mContext, address).mHostAuthKeyRecv);
    }

    @Test
    public void qqGuideGivesTheAuthCodeThatSignsIn() throws Exception {
        for (String user : new String[] {"ann", "bob"}) {
            String address = user + "@qq.com";
            String code = user.equals("ann") ? "annauthcodeqqabc" : "bobauthcodeqqxyz";
            mailUser(address, code);
            Intent toGuide = setUp(address, R.id.login);
            assertEquals(QqLoginGuideActivity.class.getName(), toGuide.getComponent().getClassName());
            QqLoginGuideActivity guide = Robolectric.buildActivity(QqLoginGuideActivity.class, toGuide)
                    .setup().get();
            WebView web = findView(guide.getWindow().getDecorView(), WebView.class);
            ShadowWebView page = Shadows.shadowOf(web);
            WebViewClient client = page.getWebViewClient();
            String signInPage = guide.getString(R.string.qq_login_base_url);
            assertEquals(signInPage, page.getLastLoadedUrl());
            // The sign-in page: the screen injects its check (qq/checkQqMailPage.js).
            client.onPageFinished(web, signInPage);
            assertTrue(page.getLastLoadedUrl().startsWith("javascript:"));
            assertTrue(page.getLastLoadedUrl().contains("setCheckSettingPageOpenedTimerId"));
            QqAuthJsInterface script = (QqAuthJsInterface) page.getJavascriptInterface("authcode");
            assertEquals(address, script.getEmailAddress());
            script.setCheckSettingPageOpenedTimerId(7);
            // The user signs in: the page goes to the mail home page, which the screen turns to
            // its settings page.
            assertTrue(client.shouldOverrideUrlLoading(web, guide.getString(R.string.qq_home_url) + "?sid=s1"));
            String settings = page.getLastLoadedUrl();
            assertTrue(settings, settings.startsWith(guide.getString(R.string.qq_home_settings_url) + "?sid=s1"));
            client.onPageFinished(web, settings);
            assertTrue(page.getLastLoadedUrl().contains("clickGenerateAuthLink"));
            // IMAP is off there: the script asks the screen; the user agrees.
            script.setEnabledProtocol("imap");
            script.updateHeader(0);
            script.showStartServiceDialog();
            script.setGeneratedAuthCodeTimerId(8);
            settle(1);
            android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            settle(1);
            assertEquals("javascript:clickGenerateAuthLink()", page.getLastLoadedUrl());
            // The page turns IMAP on, asks for a code, and shows it.
            script.updateHeader(1);
            client.onLoadResource(web, guide.getString(R.string.qq_get_auth_code_url) + "?sid=s1");
            assertEquals("javascript:checkGeneratedAuthCodeDialogStatus(8)", page.getLastLoadedUrl());
            script.setGeneratedAuthCodeTimerId(9);
            if (user.equals("ann")) {
                // The first code the page shows is one the server refuses: the screen says so and
                // shows the page again, where the user gets another code.
                script.setAuthCode("refusedcodeqqxyz");
                script.updateHeader(2);
                script.updateBottom(2);
                settle(1);
                guide.findViewById(R.id.login).performClick();
                for (int i = 0; i < 200 && !guide.getString(R.string.email_signin_faild)
                        .equals(ShadowToast.getTextOfLatestToast()); i++) {
                    settle(1);
                }
                assertEquals(guide.getString(R.string.email_signin_faild), ShadowToast.getTextOfLatestToast());
                assertTrue(web.isShown());
                assertFalse(guide.isFinishing());
                assertEquals(null, Account.restoreAccountWithAddress(mContext, address));
                client.onLoadResource(web, guide.getString(R.string.qq_get_auth_code_url) + "?sid=s1");
            }
            script.setAuthCode(code);
            script.updateHeader(2);
            script.updateBottom(2);
            settle(1);
            View login = guide.findViewById(R.id.login);
            assertTrue(login.isShown());
            login.performClick();

            assertEquals(List.of("Hello " + address), inboxShown(guide, address));
            HostAuth recv = recvAuth(address);
            assertEquals("imap.qq.com", recv.mAddress);
            assertEquals(code, recv.mPassword);
        }
    }

    /**
     * Sina: the guide's page signs the user in, turns IMAP on once the user agrees, and asks for
     * an SMS check (the screen opens the messaging app with its number and text); then it shows
     * the auth code.
     */
    @Test
    public void sinaGuideGivesTheAuthCodeThatSignsIn() throws Exception {
        // The messaging app is there: the screen offers to send the SMS with it.
        android.content.pm.PackageInfo mms = new android.content.pm.PackageInfo();
        mms.packageName = "com.android.mms";
        mms.applicationInfo = new android.content.pm.ApplicationInfo();
        mms.applicationInfo.packageName = mms.packageName;
        mms.applicationInfo.enabled = true;
        Shadows.shadowOf(mContext.getPackageManager()).installPackage(mms);
        for (String user : new String[] {"eve", "fay"}) {
            String address = user + "@sina.com";
            String code = user.equals("eve") ? "e0e1a2b3c4d5e6f7" : "fa0b1c2d3e4f5a6b";
            mailUser(address, code);
            Intent toGuide = setUp(address, R.id.get_authorization_code);
            assertEquals(SinaLoginGuideActivity.class.getName(), toGuide.getComponent().getClassName());
            SinaLoginGuideActivity guide = Robolectric.buildActivity(SinaLoginGuideActivity.class, toGuide)
                    .setup().get();
            WebView web = findView(guide.getWindow().getDecorView(), WebView.class);
            ShadowWebView page = Shadows.shadowOf(web);
            WebViewClient client = page.getWebViewClient();
            String signInPage = guide.getString(R.string.sina_login_base_url);
            assertEquals(signInPage, page.getLastLoadedUrl());
            // Each page that finishes gets the screen's script (checkSinaMailPage.js), which fills
            // in the address on the sign-in page.
            client.onPageFinished(web, signInPage);
            assertTrue(page.getLastLoadedUrl().contains("checkDialog"));
            SinaAuthJsInterface script = (SinaAuthJsInterface) page.getJavascriptInterface("authcode");
            assertEquals(address, script.getEmailAddress());
            // The user signs in; the page goes on to its client settings, where IMAP is off.
            String settings = signInPage + "/setting/client";
            assertTrue(client.shouldOverrideUrlLoading(web, request(settings)));
            assertEquals(settings, page.getLastLoadedUrl());
            client.onPageFinished(web, settings);
            assertTrue(page.getLastLoadedUrl().contains("showStartServiceDialog"));
            script.updateHeader(0);
            script.showStartServiceDialog();
            settle(1);
            android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            settle(1);
            // The screen's OK runs startSinaProtocol.js: IMAP on, and the page asks for an SMS.
            assertTrue(page.getLastLoadedUrl().contains("setEnabledProtocol"));
            script.setMsgVerifyNumber("10690000123");
            script.setMsgVerifyContent("KQ7Z2M");
            script.updateHeader(1);
            script.updateBottom(1);
            script.showPopup(300f, 400f, 360f);
            settle(1);
            View send = guide.findViewById(R.id.send_message);
            assertTrue(send.isShown());
            send.performClick();
            Intent sms = Shadows.shadowOf(guide).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, sms.getAction());
            assertEquals("smsto:10690000123", sms.getDataString());
            assertEquals("KQ7Z2M", sms.getStringExtra("sms_body"));
            // Once the SMS has come, the page goes on and shows the auth code.
            String done = settings + "?step=authcode";
            assertTrue(client.shouldOverrideUrlLoading(web, request(done)));
            client.onPageFinished(web, done);
            assertTrue(page.getLastLoadedUrl().contains("checkDialog"));
            script.setAuthCode(code);
            script.updateHeader(2);
            script.updateBottom(2);
            settle(1);
            View login = guide.findViewById(R.id.login);
            assertTrue(login.isShown());
            login.performClick();

            assertEquals(List.of("Hello " + address), inboxShown(guide, address));
            HostAuth recv = recvAuth(address);
            assertEquals("imap.sina.com", recv.mAddress);
            assertEquals(code, recv.mPassword);
        }
    }

    /** The request of a page the web view goes to. */
    private static android.webkit.WebResourceRequest request(String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        return new android.webkit.WebResourceRequest() {
            @Override
            public android.net.Uri getUrl() {
                return uri;
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public java.util.Map<String, String> getRequestHeaders() {
                return java.util.Collections.emptyMap();
            }
        };
    }

    /**
     * NetEase: the webmail sign-in hands its session on, the screen shows the SMS to send; asked
     * before the SMS is sent it shows the SMS hint, after that it turns IMAP on and gets an auth
     * code (the NetEase API stand-in, stubs/neteaseapi), with which the account signs in.
     */
    @Test
    public void netEaseSmsCheckGivesTheAuthCodeThatSignsIn() throws Exception {
        NetEaseApiServer api = new NetEaseApiServer();
        api.start();
        try {
            for (String address : new String[] {"carl@163.com", "dora@163.com"}) {
                Intent toGuide = setUp(address, R.id.get_authorization_code);
                assertEquals(NetEaseLoginGuideActivity.class.getName(), toGuide.getComponent().getClassName());
                NetEaseLoginGuideActivity guide = Robolectric.buildActivity(NetEaseLoginGuideActivity.class,
                        toGuide).setup().get();
                // The webmail page signs the user in: its next address carries the session, its
                // cookie the account.
                WebView web = findView(guide.getWindow().getDecorView(), WebView.class);
                assertEquals(guide.getString(R.string.base_url_163), Shadows.shadowOf(web).getLastLoadedUrl());
                String signedIn = "http://localhost/base_url_163/main?sid=s-" + address + "&df=mail163";
                CookieManager.getInstance().setCookie(signedIn, "P_INFO=" + address + "|1700000000|0");
                Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signedIn);
                Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, signedIn);
                Intent toLogin = Shadows.shadowOf(guide).getNextStartedActivity();
                assertEquals(NetEaseLoginActivity.class.getName(), toLogin.getComponent().getClassName());

                NetEaseLoginActivity login = Robolectric.buildActivity(NetEaseLoginActivity.class, toLogin)
                        .setup().get();
                settle(10);
                String smsText = ((TextView) login.findViewById(R.id.sms_code)).getText().toString();
                assertTrue(smsText, smsText.startsWith("AC"));
                if (address.startsWith("carl")) {
                    // Asking before the SMS is sent: the screen shows the SMS hint and stays.
                    login.findViewById(R.id.had_send_message).performClick();
                    settle(10);
                    assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
                    assertEquals(null, Shadows.shadowOf(login).getNextStartedActivity());
                    ReflectionHelpers.setStaticField(DoubleClickUtil.class, "sClickedViewMap",
                            new java.util.HashMap<>());
                }
                // The user sends the SMS from the messaging app; the network delivers it.
                login.findViewById(R.id.send_message).performClick();
                Intent sms = Shadows.shadowOf(login).getNextStartedActivity();
                assertEquals(Intent.ACTION_SENDTO, sms.getAction());
                api.deliverSms(sms.getData().getSchemeSpecificPart(), sms.getStringExtra("sms_body"));
                login.findViewById(R.id.had_send_message).performClick();
                settle(10);
                Intent toCode = Shadows.shadowOf(login).getNextStartedActivity();
                assertNotNull("no auth code screen", toCode);
                List<String> codes = api.authCodes(address);
                assertEquals(1, codes.size());
                mailUser(address, codes.get(0));

                NetEaseAuthCodeActivity code = Robolectric.buildActivity(NetEaseAuthCodeActivity.class, toCode)
                        .setup().get();
                assertEquals(codes.get(0), ((TextView) code.findViewById(R.id.auth_code)).getText().toString());
                code.findViewById(R.id.login).performClick();
                assertEquals(List.of("Hello " + address), inboxShown(code, address));
                HostAuth recv = recvAuth(address);
                assertEquals("imap.163.com", recv.mAddress);
                assertEquals(codes.get(0), recv.mPassword);
            }
        } finally {
            api.stop();
        }
    }
}
