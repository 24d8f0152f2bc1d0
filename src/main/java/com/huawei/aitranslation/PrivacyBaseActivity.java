/*
 * Abstract base screen that shows a privacy page in a WebView and switches between that page and a
 * network error view. onCreate builds the toolbar and views, lets subclasses set the URL host and
 * content tag through initData, and registers a connectivity receiver. It then either loads the
 * page or shows the error view. doPrivacyRequest reloads the page when the receiver sees an
 * available network or when the user taps the error image or text, and the settings button opens
 * wireless settings. onDestroy unregisters the receiver and tears down the WebView.
 */
package com.huawei.aitranslation;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.android.baseutils.LogUtils;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.Utils;
import com.huawei.aitranslation.privacy.PrivacyHelper;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.uikit.hwcolumnlayout.widget.HwColumnLinearLayout;
import com.huawei.uikit.phone.hwbutton.widget.HwButton;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;

import huawei.android.widget.HwToolbar;

public abstract class PrivacyBaseActivity extends BaseHwToolbarActivity implements View.OnClickListener {

    private static final String TAG = "PrivacyBaseActivity";

    protected WebView mWebView;

    /**
     * Host and tag are combined by PrivacyHelper.getPrivacyUrl on every load; subclasses may
     * replace both in initData.
     */
    protected String mUrlHost;

    protected String mContentTag;

    private HwColumnLinearLayout mSettingNetLayout;

    private ProgressBar mProgressBar;

    private LinearLayout mNormalLayout;

    private LinearLayout mErrLayout;

    private ImageView mNetErrImage;

    private HwTextView mNetErrText;

    /**
     * Only CONNECTIVITY_ACTION passes the action check, although the filter also lists Ethernet
     * and Wi-Fi actions. Each such broadcast with an available active network reloads the page,
     * even one already shown; a missing manager or network leaves the view as is.
     */
    private BroadcastReceiver mNetStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = null;
                Object manager = PrivacyBaseActivity.this.getSystemService(CONNECTIVITY_SERVICE);
                if (manager instanceof ConnectivityManager) {
                    connectivityManager = (ConnectivityManager) PrivacyBaseActivity.this.getSystemService(CONNECTIVITY_SERVICE);
                }

                if (connectivityManager != null) {
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info == null || !info.isAvailable()) {
                        return;
                    }
                    PrivacyBaseActivity.this.doPrivacyRequest();
                }
            }
        }
    };

    @Override
    protected void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_layout);

        // Views must exist before the receiver is registered: CONNECTIVITY_ACTION is a sticky
        // broadcast, so registration can deliver it at once and call doPrivacyRequest, which
        // touches the layouts and mWebView. The page may then load twice at start.
        initActionBar();
        initView();
        initData();
        initNetworkReceiver();

        if (HwUtils.isNetworkInfoAccessable(this)) {
            doPrivacyRequest();
        } else {
            showNetErrLayout();
        }
    }

    /**
     * Default page source: a host from string resources and tag "default". Overrides should set
     * both fields, since doPrivacyRequest reads them on each call.
     */
    protected void initData() {
        mUrlHost = this.getString(R.string.translate_privacy_url_prefix);
        mContentTag = "default";
    }

    protected void doPrivacyRequest() {
        // Switches to the page view before loading so the progress bar and page are visible while
        // it loads.
        showNormalLayout();
        if (mWebView != null) {
            mWebView.loadUrl(PrivacyHelper.getPrivacyUrl(mUrlHost, mContentTag));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtils.info(TAG, "onNewIntent");
        if (intent == null) {
            return;
        }
        super.onNewIntent(intent);
        setIntent(intent);
    }

    private void initActionBar() {
        // initHwToolbar runs before getHwToolbar is used; the title is cleared and the navigation
        // arrow calls onBackPressed.
        initHwToolbar();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        HwToolbar hwToolbar = getHwToolbar();
        hwToolbar.setNavigationContentDescription(R.string.back_up_navi);
        hwToolbar.setNavigationOnClickListener(view -> onBackPressed());

    }

    private void initView() {
        mProgressBar = findViewById(R.id.progress_bar);
        mWebView = findViewById(R.id.map_webview);
        // Caching is off, so each load fetches the page from the network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mErrLayout = findViewById(R.id.err_layout);
        mNormalLayout = findViewById(R.id.normal_layout);
        mNetErrText = findViewById(R.id.err_text);
        mNetErrText.setText(R.string.neterror_text);
        // The error text and image both act as retry targets in onClick.
        mNetErrText.setOnClickListener(this);
        mNetErrImage = findViewById(R.id.err_img);
        mNetErrImage.setOnClickListener(this);

        mSettingNetLayout = findViewById(R.id.ll_settings_btn);
        HwButton toNetSettingButton = findViewById(R.id.settings_btn);
        toNetSettingButton.setText(R.string.netset_text);
        toNetSettingButton.setOnClickListener(this);

        initWebViewSettings();
        setWebViewListener();
    }

    private void initNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");
        filter.addAction("android.net.ethernet.STATE_CHANGE");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(mNetStateReceiver, filter);
    }

    @Override
    public void onClick(View view) {
        // A retry shows a wait message and disables both targets so repeated taps do nothing. If
        // still offline, the error view is restored after 500 ms, which re-enables them and resets
        // the text. If online, doPrivacyRequest hides the error view and the targets stay disabled
        // until showNetErrLayout runs again.
        switch (view.getId()) {
            case R.id.err_img:
            case R.id.err_text:
                mNetErrText.setText(getResources().getString(R.string.loading_pls_wait));
                mNetErrText.setClickable(false);
                mNetErrImage.setClickable(false);
                if (HwUtils.isNetworkInfoAccessable(this)) {
                    doPrivacyRequest();
                } else {
                    new Handler().postDelayed(() -> showNetErrLayout(), 500);
                }
                break;
            case R.id.settings_btn:
                showNetWorkSettings();
                break;
            default:
                break;
        }
    }

    private void showNetWorkSettings() {
        // Opens the system settings app's wireless page directly by component rather than by
        // resolving the action.
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.putExtra("use_emui_ui", true);
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$WirelessSettingsActivity"));
        Utils.safeStartActivity(this, intent, "PrivacyBaseActivity");
    }

    /**
     * Back finishes when offline; otherwise it walks WebView history and finishes once there is
     * none. Other keys get the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtils.info(TAG, "onKeyUp keyCode: " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // finish does not leave this method, so the WebView checks below still run even when
            // offline.
            if (!HwUtils.isNetworkInfoAvailable(PrivacyBaseActivity.this)) {
                finish();
            }

            if (mWebView == null) {
                LogUtils.error(TAG, "mWebView is null");
                return true;
            }

            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            } else {
                finish();
            }
        }

        // Other keys, and back without WebView history, get the default handling.
        return super.onKeyUp(keyCode, event);
    }

    private void setWebViewListener() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (view != null && request != null) {
                    view.loadUrl(String.valueOf(request.getUrl()));
                    return true;
                } else {
                    LogUtils.error(TAG, "setWebViewListener failed, view or request is null");
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                // The bar is shown from page start to page finish, and onProgressChanged sets its
                // level from 0 to 100.
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                mProgressBar.setVisibility(View.GONE);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgressBar.setProgress(newProgress);
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void initWebViewSettings() {
        // JavaScript is on and may open windows, while file access, content URL access and
        // geolocation are off. setLoadWithOverviewMode is called twice and the later false is what
        // stays.
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setAllowContentAccess(false);
        mWebView.getSettings().setGeolocationEnabled(false);
        mWebView.getSettings().setLoadWithOverviewMode(false);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setFocusable(false);
    }

    public void showNormalLayout() {
        mNormalLayout.setVisibility(View.VISIBLE);
        mErrLayout.setVisibility(View.GONE);
    }

    private void showNetErrLayout() {
        // Also re-enables the retry targets and restores the retry text that onClick replaced with
        // a wait message.
        mNormalLayout.setVisibility(View.GONE);
        mErrLayout.setVisibility(View.VISIBLE);
        mNetErrImage.setClickable(true);
        mNetErrText.setClickable(true);
        mNetErrText.setText(R.string.no_network_retry);
        mSettingNetLayout.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is nulled after unregistering, so a second pass does not unregister it again.
        if (mNetStateReceiver != null) {
            unregisterReceiver(mNetStateReceiver);
            mNetStateReceiver = null;
        }

        // The WebView is detached, stopped and cleared before destroy; destroy comes last because
        // a destroyed WebView must not be used.
        ViewParent viewParent = mWebView.getParent();
        if (viewParent instanceof ViewGroup) {
            ((ViewGroup) viewParent).removeView(mWebView);
        }
        mWebView.stopLoading();
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.removeAllViews();
        mWebView.destroy();
    }

}
