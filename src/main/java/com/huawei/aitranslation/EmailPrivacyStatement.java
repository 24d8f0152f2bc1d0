/*
 * Shows the OOBE privacy statement in a WebView, or hands off to EmailPrivacyStatementActivity
 * when the device is not in the OOBE state. On the OOBE path onCreate hides the system bars and
 * inflates the layout. It then runs initActionBar, initView, initData and doPrivacyRequest in that
 * order, so the WebView exists and mUrlHost is set before anything loads. The WebView client keeps
 * followed links inside the view and drives mProgressBar. The back key walks the page history
 * before closing, and onDestroy detaches and destroys the WebView.
 */
package com.huawei.aitranslation;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.android.baseutils.LogUtils;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.Utils;
import com.huawei.aitranslation.privacy.PrivacyHelper;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.pluginresources.LanguageInstallHelper;

import huawei.android.widget.HwToolbar;

/**
 * shows the privacy statement in a web view.
 */

public class EmailPrivacyStatement extends BaseHwToolbarActivity {

    /**
     * Used both as the log tag and as the caller tag passed to Utils.safeStartActivity.
     */
    private static final String EXTRA_URL_TAG = "EmailPrivacyStatement";

    // webView
    protected WebView mWebView;

    // webPage url
    protected String mUrlHost;

    /**
     * Made visible on page start, hidden on page finish, and given progress values by the
     * callbacks set in setWebViewListener.
     */
    private ProgressBar mProgressBar;

    /**
     * {@inheritDoc}
     *
     * @param savedInstanceState {@inheritDoc}
     */
    @Override
    protected void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside OOBE the statement is shown by the other activity, and this one finishes without
        // inflating any views.
        if (!com.android.mail.utils.Utils.isOobeState(this)) {
            actionWebPrivacyStatement();
        } else {
            hideSystemBars(getWindow());
            setContentView(R.layout.email_privacy_statement);
            initActionBar();
            initView();
            initData();
            doPrivacyRequest();
        }
    }

    private void hideSystemBars(Window window) {
        if (window == null) {
            LogUtils.warn(EXTRA_URL_TAG, "hideSystemBars window illegal.");
            return;
        }
        WindowManager.LayoutParams windowAttributes = window.getAttributes();
        // ORs the flags into the existing visibility so other flags are kept; with sticky
        // immersive mode the bars reappear briefly on a swipe and then hide again.
        windowAttributes.systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.setAttributes(windowAttributes);
    }

    /**
     * {@inheritDoc}
     *
     * @param item {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * initializeActionBar
     */
    private void initializeActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            // Show the back/up button on the left
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * init data
     */
    protected void initData() {
        // Subclasses may override this to supply another URL, because doPrivacyRequest loads
        // whatever value is set here.
        mUrlHost = PrivacyHelper.getOobePrivacyUrl();

    }

    /**
     * go to request privacy
     */
    protected void doPrivacyRequest() {
        // mWebView stays null until initView runs, so a call before that loads nothing.
        if (null != mWebView) {
            mWebView.loadUrl(mUrlHost);
        }
    }

    /**
     * action to privacy statement
     *
     * @param activity activity
     */
    public static void actionPrivacyStatement(Context activity) {
        if (null == activity) {
            LogUtils.warn(EXTRA_URL_TAG, "actionTranslateNotice: context is null!");
            return;
        }
        Intent intent = new Intent();
        // Matches the choice in onCreate: the OOBE state opens this activity and any other state
        // opens the other one, both resolved by class name in the caller's own package.
        if (com.android.mail.utils.Utils.isOobeState(activity)) {
            intent.setClassName(activity.getPackageName(),
                    "com.huawei.aitranslation.EmailPrivacyStatement");
        } else {
            intent.setClassName(activity.getPackageName(),
                    "com.huawei.aitranslation.EmailPrivacyStatementActivity");
        }

        Utils.safeStartActivity(activity, intent, EXTRA_URL_TAG);
    }

    private void actionWebPrivacyStatement() {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(),
                "com.huawei.aitranslation.EmailPrivacyStatementActivity");
        // The no-animation flag, plus overridePendingTransition(0, 0) after finish, makes the
        // hand-off look like a single screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Utils.safeStartActivity(this, intent, EXTRA_URL_TAG);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * {@inheritDoc}
     *
     * @param intent the intent {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        LogUtils.info(EXTRA_URL_TAG, "onNewIntent");
        // A null intent is ignored and leaves getIntent unchanged.
        if (intent == null) {
            return;
        }
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * init HwActionBar and home bar
     */
    private void initActionBar() {

        initHwToolbar();
        ActionBar bar = getActionBar();
        if (bar != null) {
            // Set the title
            bar.setTitle("");

            // Show the back/up button on the left
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // Relies on initHwToolbar having set up the toolbar, and routes its navigation icon to the
        // same path as the back key.
        HwToolbar hwToolbar = getHwToolbar();
        hwToolbar.setNavigationContentDescription(R.string.back_up_navi);
        hwToolbar.setNavigationOnClickListener(view -> onBackPressed());
    }

    /**
     * init View
     */
    private void initView() {
        initializeActionBar();
        mWebView = (WebView) findViewById(R.id.webview);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // The settings and listeners must come after the findViewById calls, since both
        // dereference mWebView and mProgressBar.
        initWebViewSettings();
        setWebViewListener();
    }

    /**
     * {@inheritDoc}
     *
     * @param keyCode keyCode {@inheritDoc}
     * @param event   event {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtils.info(EXTRA_URL_TAG, "onKeyUp keyCode: " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Without a network the activity is finished, but the code still falls through to
                // the history check below.
                if (!HwUtils.isNetworkInfoAvailable(this)) {
                    finish();
                }
                if (mWebView == null) {
                    LogUtils.error(EXTRA_URL_TAG, "mWebView is null");
                    return true;
                }
                // With history, back moves one page back and consumes the event; without history,
                // the activity finishes and the event still reaches the base class.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void setWebViewListener() {
        // Long presses are consumed by a listener that returns true and haptic feedback is off, so
        // the WebView's own long-press handling does not run.
        mWebView.setLongClickable(true);
        mWebView.setOnLongClickListener(view -> true);
        mWebView.setHapticFeedbackEnabled(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                // A null view or request falls back to the default WebViewClient decision.
                if (webView == null || webResourceRequest == null) {
                    LogUtils.error(EXTRA_URL_TAG, "setWebViewListener failed, view or request is null");
                    return super.shouldOverrideUrlLoading(webView, webResourceRequest);
                }
                // Loading the URL here and returning true keeps each navigation inside this
                // WebView instead of passing it to another app.
                webView.loadUrl(String.valueOf(webResourceRequest.getUrl()));
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // WebChromeClient reports newProgress from 0 to 100, and it is passed to the bar
                // unchanged.
                mProgressBar.setProgress(newProgress);
            }
        });
    }

    /**
     * {@inheritDoc}
     *
     * @param newConfig the new device configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Refreshes resources through LanguageInstallHelper before the base class handles the new
        // configuration.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * webview settings
     */
    protected void initWebViewSettings() {
        // With the cache disabled, each load fetches the statement again from the network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        //disabled the reading or writing of files, resources and URL
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setAllowContentAccess(false);
        mWebView.getSettings().setGeolocationEnabled(false);
        // This later call overrides the earlier setLoadWithOverviewMode(true), so the final value
        // is false.
        mWebView.getSettings().setLoadWithOverviewMode(false);
        // Support zoom
        mWebView.getSettings().setSupportZoom(true);
        // The wide viewport lets the page's viewport meta tag set the layout width, and zoom stays
        // supported.
        mWebView.getSettings().setUseWideViewPort(true);
        // Don't get focus
        mWebView.setFocusable(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView == null) {
            LogUtils.warn(EXTRA_URL_TAG, "mWebView is null");
            return;
        }
        ViewParent parent = mWebView.getParent();
        // Detaching from the parent comes first, so the view hierarchy no longer holds the WebView
        // when it is destroyed.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mWebView);
        }
        // Loading stops and history and cache (including disk files) are cleared before destroy
        // releases the WebView.
        mWebView.stopLoading();
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.removeAllViews();
        mWebView.destroy();
    }
}
