/*
 * Shows one web page in a web view under a custom bar whose back icon closes the activity.
 * onCreate takes the title and URL extras, appends the bgmode parameter from the current theme,
 * builds the bar and then the web view. A pool thread reads the area codes, and the UI thread then
 * sets them as the web view's path whitelist and loads the URL. webViewClient decides what happens
 * on each navigation. The loading indicator is hidden when a page finishes.
 */
package com.huawei.panshi.page.agreement;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.huawei.hms.network.networkkit.api.PetalMailBaseActivity;
import com.huawei.hms.network.networkkit.api.AppContextHolder;
import com.huawei.hms.network.networkkit.api.UiUtil;
import com.huawei.hms.network.networkkit.api.PetalMailCorePool;
import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.hms.network.networkkit.api.StringUtil;
import com.huawei.hms.network.networkkit.api.GlobalCfgCacheManager;
import com.huawei.petalmail.R;
import com.huawei.pluginresources.LanguageInstallHelper;
import com.huawei.secure.android.common.ssl.WebViewSSLCheckThread;
import com.huawei.secure.android.common.webview.SafeWebView;

import java.util.Locale;

public class MailWebViewActivity extends PetalMailBaseActivity {
    private static final String TAG = "MailWebViewActivity";

    /**
     * Set in initWebView. It is used later by loadUrlWithWhitelist on the UI thread.
     */
    private SafeWebView webView;

    private WebSettings webSettings;

    /**
     * Full URL built in onCreate, loaded only after the whitelist is set.
     */
    private String url;

    private String title;

    public static final String INTENT_KEY_TITLE = "mail_intent_key_title";

    /**
     * AgreementActivity supplies this key and not the title key.
     */
    public static final String INTENT_KEY_URL = "mail_intent_key_url";

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.toLowerCase(Locale.getDefault()).startsWith("mailto:")
                    && !url.toLowerCase(Locale.getDefault()).startsWith("tel:")
                    && !url.toLowerCase(Locale.getDefault()).startsWith("https:")
                    && !url.toLowerCase(Locale.getDefault()).startsWith("http:")) {
                if (url.equals("hwpps://privacy")) {
                    Uri uri = Uri.parse("hwpps://privacy");
                    Intent intent = buildIntentFromUri(uri);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        NetworkLogger.logInfo(TAG, "startAboutAdsPrivacyStatementUrl failed" + e.getMessage(), true);
                    }
                    // Returns true even when starting the activity failed, so the web view never
                    // tries to load this scheme itself.
                    return true;
                }

                NetworkLogger.logInfo(TAG, "shouldOverrideUrlLoading view load ", true);
                // false lets the web view load any other scheme on its own.
                return false;
            } else {
                // 限定scheme 使其可以唤起其它应用或拨号、邮箱
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK starts the handler in its own task. Returning true keeps the web view
                // on its current page.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    NetworkLogger.logError(TAG, "no useable browser " + e.getClass().getSimpleName(), true);
                }

                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the loading indicator once loading finishes.
            hideLoading();
            NetworkLogger.logInfo(TAG, "onPageFinished", true);
        }

        @SuppressLint("WebViewClientOnReceivedSslError")
        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler,
                                       SslError sslError) {
            NetworkLogger.logInfo(TAG, "onReceivedSslError", true);
            // super is not called, because the default WebViewClient cancels the load. The handler
            // is passed to a WebViewSSLCheckThread on its own thread. If creating or starting that
            // thread throws, the load is cancelled here.
            try {
                WebViewSSLCheckThread webViewSslCheckThread = new WebViewSSLCheckThread(sslErrorHandler,
                        sslError.getUrl(), getApplicationContext());
                webViewSslCheckThread.start();

            } catch (Exception e) {
                sslErrorHandler.cancel();
                NetworkLogger.logError(TAG, "onReceivedSslError Exception" + e.getMessage(), true);
            }
        }
    };

    private void initWebView(Intent intent) {
        webView = findViewById(R.id.mywebview);
        webView.setBackgroundColor(getResources().getColor(R.color.petal_mail_sdk_color_privacy_bg));
        webSettings = webView.getSettings();

        //禁止保存密码
        webSettings.setSavePassword(false);
        //禁止访问content资源
        webSettings.setAllowContentAccess(false);
        //https页面中包含http内容不加载
        if (Build.VERSION.SDK_INT >= 21) {
            // MIXED_CONTENT_NEVER_ALLOW exists from API 21 on, hence the version check.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        //禁用地理定位功能
        webSettings.setGeolocationEnabled(false);
        //禁止访问文件系统资源
        webSettings.setAllowFileAccess(false);
        //开启js脚本权限
        webSettings.setJavaScriptEnabled(true);
        //禁止file协议的js脚本访问系统资源
        webSettings.setAllowFileAccessFromFileURLs(false);
        // Cached copies are used only while their HTTP cache headers allow. Otherwise the page is
        // fetched from the network.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // DOM storage is turned on for the page's scripts.
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(webViewClient);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // These three named JavaScript interfaces are removed before any page is loaded.
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
        NetworkLogger.logInfo(TAG, "initWebView finish", true);
    }

    // 初始化自定义标题栏
    private void initActionBar() {
        // Without an action bar, for example under a theme that has none, no custom bar is built.
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }

        View actionbarView = LayoutInflater.from(this).inflate(R.layout.hwappbarpattern_title_item_layout, null);
        if (actionbarView == null) {
            return;
        }

        // showMenu is false and the menu icon is null, so no menu is inflated. The null subtitle
        // leaves the title text unchanged. The back drawable is tinted, and the null stub makes
        // setup look up the menu stub in actionbarView itself.
        ActionBarHelper2.setup(actionBar, actionbarView, this, false, null,
                null, getResources().getDrawable(R.drawable.icon_petal_mail_sdk_back, getTheme()),
                null, new MailWebViewActivity.NavigationClickListener(), null,
                null, R.color.petal_mail_sdk_color_privacy_bg);
        // The navigation ImageView exists only once setup has inflated its stub.
        ImageView imageView = actionbarView.findViewById(R.id.hwappbarpattern_navigation_icon);
        if (imageView == null) {
            return;
        }
        imageView.setContentDescription(getString(R.string.petal_mail_actionbar_back));
    }

    // 在线程池中读取白名单，再加载页面
    private void startObtainWhiteUrls() {
        NetworkLogger.logInfo(TAG, "startObtainWhiteUrls", true);
        // The area codes are read off the UI thread.
        PetalMailCorePool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                NetworkLogger.logInfo(TAG, "startObtainWhiteUrls read whiteurls", true);
                String[] whiteUrls = GlobalCfgCacheManager.getInstance().getAreaCodes();
                loadUrlWithWhitelist(whiteUrls);
                NetworkLogger.logInfo(TAG, "startObtainWhiteUrls  end", true);
            }
        });
    }

    private void loadUrlWithWhitelist(final String[] whiteUrls) {
        // Posted to the UI thread because WebView methods must be called on the thread that
        // created the view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NetworkLogger.logInfo(TAG, "loadUrl whiteUrls length : "
                        + (StringUtil.isEmpty(whiteUrls) ? 0 : whiteUrls.length), true);
                // The whitelist is set before loadUrl so that the first load is already checked
                // against it.
                webView.setWhitelistWithPath(whiteUrls);
                webView.loadUrl(url);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkLogger.logInfo(TAG, "onCreate", true);
        Intent intent = getIntent();
        // The activity also closes when the shared app context is missing.
        if (intent == null || AppContextHolder.getInstance().getContext() == null) {
            finish();
            NetworkLogger.logInfo(TAG, "onCreate intent is null", true);
            return;
        }
        setContentView(R.layout.activity_mail_webview);
        setUpSystemBars(R.id.webview_root,
                R.color.petal_mail_sdk_color_privacy_bg,
                R.color.petal_mail_sdk_color_privacy_bg);
        title = intent.getStringExtra(INTENT_KEY_TITLE);
        // Only "&" is added, so the extra is expected to already carry a query. A URL ending
        // "?lang=en" becomes "?lang=en&bgmode=black" when getBackgroundMode returns black. A
        // missing extra puts the text "null" in front.
        url = intent.getStringExtra(INTENT_KEY_URL) + "&bgmode=" + getBackgroundMode();

        if (TextUtils.isEmpty(title)) {
            setTitle("");
            NetworkLogger.logInfo(TAG, "onCreate title is null", true);
        } else {
            setTitle(title);
        }
        setLayoutInDisplayCutout();
        initActionBar();
        // initWebView must come before startObtainWhiteUrls, whose background task uses webView.
        initWebView(intent);
        startObtainWhiteUrls();
    }

    /**
     * 根据深色模式返回页面背景模式
     */
    public String getBackgroundMode() {
        // Dark theme gives "black" and every other theme gives "white". The value is read once in
        // onCreate.
        return UiUtil.isDarkTheme(this) ? "black" : "white";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetworkLogger.logInfo(TAG, "onDestroy", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkLogger.logInfo(TAG, "onResume", true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        NetworkLogger.logInfo(TAG, "onStop", true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Updates resources for the new configuration. The page already shown is not reloaded.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }

    private Intent buildIntentFromUri(Uri uri) {
        try {
            String scheme = uri.getScheme();
            // Returns null when there is no scheme or the scheme is http or https.
            if (scheme == null
                    || scheme.equals("http") || scheme.equals("https")) {
                return null;
            }

            Intent intent;
            if (scheme.equals("intent")) {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                if (intent.getData() != null) {
                    intent = intent.setDataAndTypeAndNormalize(intent.getData(), intent.getType());
                }
                // Clearing the component and selector means the parsed intent cannot name a
                // specific target. BROWSABLE limits resolution to activities that declare that
                // category.
                intent.setComponent(null);
                intent.setSelector(null);
                intent.addCategory("android.intent.category.BROWSABLE");
            } else {
                // Any other scheme becomes a plain VIEW intent for the same URI.
                intent = new Intent("android.intent.action.VIEW", uri);
            }
            return intent;
        } catch (RuntimeException e) {
            NetworkLogger.logError(TAG, "getAboutAdsPrivacyStatementIntent RuntimeException", true);
        } catch (Exception e) {
            NetworkLogger.logError(TAG, "getAboutAdsPrivacyStatementIntent Exception" + e.getMessage(), true);
        }
        return null;
    }

    private class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Hides the soft keyboard before the activity closes.
            hideSoftKeyboard();
            finish();
        }
    }
}
