/*
 * Drives a web login inside a WebView and extracts what the SMS step needs. The start URL is
 * chosen from the address's domain. Every navigation passes through loadUrl, which sends listed
 * prefixes to an external browser and otherwise records the latest sid value and loads the page
 * itself. When a finished page carries sid= and a sid was captured, the cookies for that URL are
 * read, an address is pulled from the P_INFO cookie, and NetEaseLoginActivity is started with sid,
 * cookie and address. isSkiped keeps that hand-off to a single time, and pages without sid get a
 * login script injected.
 */
package com.huawei.email.activity.authcode.netease;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;
import com.huawei.android.content.IntentExEx;
import com.huawei.email.R;
import com.huawei.email.activity.authcode.BaseAuthcodeLoginGuideActivity;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.pluginresources.LanguageInstallHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetEaseLoginGuideActivity extends BaseAuthcodeLoginGuideActivity {
    private String mCode;

    private String mDomain;

    /**
     * Prefixes from config, separated by ';', whose URLs open outside the WebView.
     */
    private String[] mNetEaseOverrideUrlArray;

    /**
     * Set after the hand-off so later page loads don't start it again.
     */
    private boolean isSkiped;

    private String mEmail;

    private String mBaseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDomain = HwUtils.getPostFix(mEmailAddress);
        mNetEaseOverrideUrlArray = HwUtils.getConfigByKey(this,
                R.string.netease_override_url).split(";");
        // Only two domain postfixes select a configured start URL; any other is only logged.
        if ("126.com".equals(mDomain)) {
             mBaseUrl = HwUtils.getConfigByKey(this, R.string.base_url_126);
        } else if ("163.com".equals(mDomain)) {
            mBaseUrl = HwUtils.getConfigByKey(this, R.string.base_url_163);
        } else {
            LogUtils.warn("NetEaseLoginGuideActivity", "match error domain: " + mDomain);
        }
        initViews();
        initWebview();
        initWebviewSettings();
        // The waiting page stays up until the first onPageFinished.
        showWaitingPage();
        mWebView.loadUrl(mBaseUrl);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mHeader.setVisibility(View.GONE);
    }

    @Override
    protected void initWebview() {
        super.initWebview();
        mWebView.addJavascriptInterface(new NetEaseLoginJsInterface(), 
                "netEaseLogin");
        mWebView.setWebViewClient(new WebViewClient() {

            // Both overloads funnel into loadUrl. A true return means the WebView does not
            // navigate on its own, because loadUrl has already loaded the URL or handed it off.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return loadUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return loadUrl(url);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                dismissWaitingPage();
                if (isSkiped) {
                    LogUtils.warn("NetEaseLoginGuideActivity", "isSkiped");
                } else {
                    // A page without sid= gets the login script from the asset file run in it,
                    // each time such a page finishes.
                    if (!url.contains("sid=")) {
                        LogUtils.warn("NetEaseLoginGuideActivity", "is not contain sid");
                        String js = mPresenter.getJsFromFile("netease/netEaseLogin.js");
                        mWebView.loadUrl("javascript:" + js);
                    } else {
                        // sid= in the URL is not enough: mCode must also have been captured by
                        // loadUrl's pattern, which needs a trailing &.
                        if (TextUtils.isEmpty(mCode)) {
                            LogUtils.warn("NetEaseLoginGuideActivity", "sid is empty");
                            return;
                        }
                        String cookie = CookieManager.getInstance().getCookie(url);
                        mEmail = parsingCookies(cookie);
                        LogUtils.info("NetEaseLoginGuideActivity", "login success！");
                        startNetEaseLogin(cookie);
                        isSkiped = true;
                    }
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                showBadNetworkDialog();
            }
        });
    }

    @Override
    public void initWebviewSettings() {
        super.initWebviewSettings();
        // A fixed user-agent string replaces the WebView default for every request.
        mWebSettings.setUserAgentString("Mozilla/5.0 (Macintosh: Intrl Mac OS X 10_12_3) "
                + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
        // After resources are updated, the page's own onConfigurationChanged script function is
        // called.
        mWebView.loadUrl("javascript:onConfigurationChanged()");
    }

    private boolean loadUrl(String url) {
        // An empty URL returns false so the WebView handles it itself.
        if (TextUtils.isEmpty(url)) {
            LogUtils.warn("NetEaseLoginGuideActivity", "url is empty");
            return false;
        }
        LogUtils.debug("NetEaseLoginGuideActivity", url);
        LogUtils.debug("NetEaseLoginGuideActivity", mDomain);
        // The first matching prefix wins, and that URL never reaches the sid scan.
        for (String netEaseOverrideUrl : mNetEaseOverrideUrlArray) {
            if (url.startsWith(netEaseOverrideUrl)) {
                startBrowser(url);
                return true;
            }
        }
        // The lazy group runs up to the next &, and the loop keeps the last match. Example:
        // ?sid=a1&x=2&sid=b2&y=3 gives mCode b2. A sid at the end of the URL has no & after it and
        // is not captured, leaving any earlier mCode in place.
        Pattern p = Pattern.compile("sid=(.+?)&");
        Matcher m = p.matcher(url);
        while (m.find()) {
            mCode = m.group(1);
        }
        LogUtils.debug("NetEaseLoginGuideActivity", mCode);
        mWebView.loadUrl(url);
        return true;
    }

    private String parsingCookies(String cookies) {
        if (TextUtils.isEmpty(cookies)) {
            LogUtils.warn("NetEaseLoginGuideActivity", "cookie is null");
            return "";
        }
        // All whitespace is removed first so the ; split yields bare name=value pairs.
        cookies = cookies.replaceAll("\\s*", "");
        String[] arrCookies = cookies.split(";");
        for (String arrCookie : arrCookies) {
            if (arrCookie.contains("P_INFO")) {
                // P_INFO's value is split on |, and the first piece that contains the domain and
                // has a non-empty part before @ is returned without its P_INFO= prefix. Example:
                // P_INFO=name@D|1|2 with domain D returns name@D.
                String[] arrCookies1 = arrCookie.split("\\|");
                for (String arr : arrCookies1) {
                    if (arr.contains(mDomain)) {
                        arr = arr.replace("P_INFO=", "");
                        String account = arr.split("@")[0];
                        if (!TextUtils.isEmpty(account)) {
                            return arr;
                        }
                    }
                }
            } else {
                LogUtils.warn("NetEaseLoginGuideActivity", "not contain p info");
            }

        }
        // If no piece qualifies, an empty string is passed on as the email extra, which makes
        // NetEaseLoginActivity finish at once.
        return "";
    }

    /**
     * finish() drops the web screen, so going back from the SMS step doesn't return to the login
     * page.
     */
    private void startNetEaseLogin(String cookie) {
        Intent intent = new Intent(this, NetEaseLoginActivity.class);
        intent.putExtra("code_sid", mCode);
        intent.putExtra("cookie", cookie);
        intent.putExtra("email", mEmail);
        Utils.safeStartActivity(this, intent);
        finish();
    }

    /**
     * To opne netease authcode activity .
     *
     * @param context {@link Context}
     * @param emailAddress The mailbox address of the login
     *
     */
    public static void startNeteaseAuthCodeLoginGuide(Context context, String emailAddress) {
        // A null context or address logs and returns without starting anything; a missing target
        // activity is caught and logged.
        if (context == null || emailAddress == null) {
            LogUtils.warn("NetEaseLoginGuideActivity", "startNeteaseAuthCodeLoginGuide->invalid param");
            return;
        }
        Intent intent = new Intent(context, NetEaseLoginGuideActivity.class);
        intent.putExtra("email", emailAddress);
        IntentExEx.addHwFlags(intent, 16);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ae) {
            LogUtils.error("NetEaseLoginGuideActivity",
                    "getQqAuthCodeLogin ActivityNotFoundException ");
        }
    }

    /**
     * NetEaseLogin Js Interface.
     */
    static class NetEaseLoginJsInterface {
    }
}
