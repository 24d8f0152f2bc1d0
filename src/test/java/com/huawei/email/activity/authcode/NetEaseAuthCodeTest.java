package com.huawei.email.activity.authcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.huawei.email.R;
import com.huawei.email.activity.authcode.netease.NetEaseLoginActivity;
import com.huawei.email.activity.authcode.netease.NetEaseLoginGuideActivity;
import com.huawei.pluginresources.LanguageMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import neteaseapi.NetEaseApiServer;

/**
 * The NetEase auth-code guide against the NetEase API stand-in (stubs/neteaseapi): the webmail
 * sign-in hands its session on, the screen shows the SMS to send, and once that SMS has arrived
 * it turns IMAP on and gets an auth code; asking before sending shows the SMS hint.
 */
@RunWith(RobolectricTestRunner.class)
public class NetEaseAuthCodeTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private NetEaseApiServer mApi;

    @Before
    public void setUp() throws Exception {
        mApi = new NetEaseApiServer();
        mApi.start();
    }

    @After
    public void tearDown() {
        mApi.stop();
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
    }

    private static WebView findWebView(android.view.View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView found = findWebView(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void smsCheckThenAuthCodeWithImapOn() throws Exception {
        Intent toGuide = new Intent(mContext, NetEaseLoginGuideActivity.class).putExtra("email", "carl@163.com");
        NetEaseLoginGuideActivity guide = Robolectric.buildActivity(NetEaseLoginGuideActivity.class, toGuide)
                .setup().get();
        // The webmail page signs the user in: its next address carries the session, its cookie the account.
        WebView web = findWebView(guide.getWindow().getDecorView());
        String signedIn = "http://localhost/base_url_163/main?sid=s42&df=mail163";
        CookieManager.getInstance().setCookie(signedIn, "P_INFO=carl@163.com|1700000000|0");
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signedIn);
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, signedIn);
        Intent toLogin = Shadows.shadowOf(guide).getNextStartedActivity();
        assertEquals(NetEaseLoginActivity.class.getName(), toLogin.getComponent().getClassName());

        NetEaseLoginActivity login = Robolectric.buildActivity(NetEaseLoginActivity.class, toLogin).setup().get();
        settle();
        String smsText = ((TextView) login.findViewById(R.id.sms_code)).getText().toString();
        assertTrue(smsText, smsText.startsWith("AC"));

        // Asking before the SMS is sent: the screen shows the SMS hint and stays.
        login.findViewById(R.id.had_send_message).performClick();
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertEquals(null, Shadows.shadowOf(login).getNextStartedActivity());

        // The user sends the SMS from the messaging app; the network delivers it.
        login.findViewById(R.id.send_message).performClick();
        Intent sms = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        mApi.deliverSms(sms.getData().getSchemeSpecificPart(), sms.getStringExtra("sms_body"));
        Thread.sleep(1100); // the screen ignores a second tap on the same button within a second
        login.findViewById(R.id.had_send_message).performClick();
        settle();
        Intent toCode = Shadows.shadowOf(login).getNextStartedActivity();
        assertNotNull("no auth code screen", toCode);
        List<String> codes = mApi.authCodes("carl@163.com");
        assertEquals(1, codes.size());
        assertEquals(codes.get(0), toCode.getStringExtra("auth_code"));
        assertEquals("carl@163.com", toCode.getStringExtra("email"));
    }
}
