/*
 * Hosts a WebView guide page that helps the user get an authorization code to log in to a mail
 * account, with an AuthcodePresenter made in initPresenter doing the logic. onCreate reads the
 * address from the launching intent, binds the views, applies WebView settings, prepares the
 * WebView and reports the entry. Cookies, cache and history are wiped when the WebView is prepared
 * and again in onDestroy. Popup tips point at the send button or at a page element under the
 * header. A bottom frame swaps in the login buttons once showLoginBottom is called. Button and
 * note texts come from Chinese resources on Chinese-language devices and from English ones
 * otherwise.
 */
package com.huawei.email.activity.authcode;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Account;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.utils.Utils;
import com.huawei.darkmode.DarkThemeUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.FoldableScreenHelper;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.work.activity.AllInOneActivity;

import huawei.android.widget.HwToolbar;

import java.util.Locale;
import java.util.Optional;

public class BaseAuthcodeLoginGuideActivity extends BaseAuthCodeActivity<AuthcodePresenter> implements
        AuthcodeContact.View {
    private static final String TAG = "BaseAuthcodeLoginGuideActivity";

    /**
     * Read from the launching intent's "email" extra, so it is null when that extra is absent; its
     * postfix goes into the entry report.
     */
    protected String mEmailAddress;

    protected String mAuthCode;

    protected String mRequiredProtocol;

    protected WebView mWebView;

    protected TextView mBottomNote;

    protected TextView mPromptTags;

    protected Button mSendBtn;

    protected Button mSaveAndLoginBtn;

    protected Button mJustLoginBtn;

    protected Button mLoginBtn;

    protected View mBottomFrame;

    protected View mTwoButtons;

    protected RelativeLayout mHeader;

    /**
     * Tip shown after a message is sent, placed from page coordinates; a new window is built on
     * each show after the old one is dismissed.
     */
    protected PopupWindow mSentMsgPopupWindow;

    /**
     * Tip that points down at the send button; rebuilt each time it is shown.
     */
    protected PopupWindow mSendMsgPopupWindow;

    /**
     * Shared by every instance; routes page console output into debug logs and returns true to
     * mark the message as handled by the client.
     */
    private static WebChromeClient WEB_CHROME_CLIENT = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            LogUtils.debug(TAG, "JS: %s (%s:%d)", consoleMessage.message(), consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
            return true;
        }
    };

    protected WebSettings mWebSettings;

    @Override
    protected AuthcodePresenter initPresenter() {
        return new AuthcodePresenter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authcode_login_guide_activity);
        Intent intent = getIntent();
        // Without an intent there is no address to work with, so the activity closes before any
        // view or WebView setup.
        if (intent == null) {
            finish();
            return;
        }
        mEmailAddress = intent.getStringExtra("email");
        mRequiredProtocol = "imap";

        // Views must be bound first because both WebView steps dereference mWebView.
        initViews();
        initWebviewSettings();
        initWebview();
        EmailBigDataReport.reportEnterAuthcodeLogin(
                HwUtils.getPostFix(mEmailAddress));
    }

    /**
     * Binds every field that the popups, visibility toggles and bottom login frame use later, so
     * it must run before any of them.
     */
    protected void initViews() {
        initHwToolbar();
        mHeader = findViewById(R.id.header);
        mPromptTags = findViewById(R.id.prompt_tags);
        mBottomFrame = findViewById(R.id.bottom_frame);
        mSendBtn = findViewById(R.id.send_message);
        mBottomNote = findViewById(R.id.note);
        mWebView = findViewById(R.id.webview);
        mTwoButtons = findViewById(R.id.two_buttons);
        mSaveAndLoginBtn = findViewById(R.id.save_and_login);
        mJustLoginBtn = findViewById(R.id.just_login);
        mLoginBtn = findViewById(R.id.login);
        initText();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Phones, and foldables whose display mode is not 1, are locked to portrait; tablets and
        // foldables in mode 1 keep the requested orientation.
        if (isScreenRequestedPortraitScapeOrientation()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        updateToolbarTopPadding();
    }

    /**
     * Starts each session with no cookies, cache or history, so an earlier login does not carry
     * over; third-party cookies are allowed for this WebView.
     */
    protected void initWebview() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().removeSessionCookies(null);
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        mWebView.clearCache(true);
        mWebView.clearHistory();
        // An initial scale of 100 means 100 percent, matching the text zoom of 100 set in the
        // settings.
        mWebView.setInitialScale(100);
        WebView.setWebContentsDebuggingEnabled(false);
        mWebView.setWebChromeClient(WEB_CHROME_CLIENT);
        DarkThemeUtils.initWebviewIfNeed(this, mWebView);
    }

    /**
     * JavaScript and DOM storage are on for the guide page, while file and content access stay
     * off; wide viewport with overview mode fits the page to the screen width, and LOAD_NO_CACHE
     * fetches content from the network instead of the cache.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebviewSettings() {
        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        //various security configurations to prevent webview to access files
        mWebSettings.setAllowFileAccess(false);
        mWebSettings.setAllowContentAccess(false);

        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setSupportZoom(true);
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setTextZoom(100);
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    /**
     * Whatever the system locale, Chinese-language devices get the zh strings and all others the
     * English ones; a failed lookup leaves a button with empty text.
     */
    private void initText() {
        if (HwUtils.isDeviceUsingChineseLanguage()) {
            String language = Locale.CHINA.getLanguage();
            mSaveAndLoginBtn.setText(getStringByLanguage(mContext, R.string.sina_login_and_save, language));
            mJustLoginBtn.setText(getStringByLanguage(mContext, R.string.log_in_action, language));
            mLoginBtn.setText(getStringByLanguage(mContext, R.string.log_in_action, language));
        } else {
            String language = Locale.ENGLISH.getLanguage();
            mSaveAndLoginBtn.setText(getStringByLanguage(mContext, R.string.sina_login_and_save, language));
            mJustLoginBtn.setText(getStringByLanguage(mContext, R.string.log_in_action, language));
            mLoginBtn.setText(getStringByLanguage(mContext, R.string.log_in_action, language));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears cookies, cache and history again so no login data outlives the activity, then
        // detaches the client and turns off JavaScript before destroy; mWebView is null
        // afterwards, so nothing may touch it later.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().removeSessionCookies(null);
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.setWebViewClient(null);
        mWebView.getSettings().setJavaScriptEnabled(false);
        mWebView.destroy();
        mWebView = null;
        dismissPopupWindows();
    }

    /**
     * May be called from any thread: the work is posted to the main thread and skipped if the
     * activity is finishing or destroyed by then. Showing the waiting page hides the header and
     * WebView and removes the bottom frame; hiding it restores the header and WebView but not the
     * bottom frame, which showLoginBottom brings back.
     */
    public void updateWaitingPageVisibility(boolean status) {
        LogUtils.info(TAG, "updateWaitingPage " + status);
        HwUtils.getMainThreadHandler().post(() -> {
            if (isFinishing() || isDestroyed()) {
                LogUtils.warn(TAG, "updateWaitingPageVisibility->the activity might be destroyed, direct return");
                return;
            }

            if (status) {
                showWaitingPage();
                mHeader.setVisibility(View.INVISIBLE);
                mWebView.setVisibility(View.INVISIBLE);
                mBottomFrame.setVisibility(View.GONE);
            } else {
                dismissWaitingPage();
                mHeader.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Opens the URL in an outside app through ACTION_VIEW; an empty or null URL, or no app to
     * handle it, is only logged.
     */
    public void startBrowser(String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                LogUtils.warn(TAG, "startBrowser -> url is null");
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.error(TAG, "startBrowser ActivityNotFoundException ");
        } catch (Exception e) {
            LogUtils.warn(TAG, "startBrowser -> unknown Exception", e);
        }
    }

    @Override
    public void backToConversationList(long accountId) {
        try {
            Intent intent = new Intent(this, AllInOneActivity.class);
            intent.setAction("android.intent.action.VIEW");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            final String uriStr = "content://com.android.email.provider/uiaccount/" + accountId;
            Optional<Account> account = MailAppProvider.getAccountFromAccountUri(Uri.parse(uriStr));
            if(account.isPresent()) {
                intent.putExtra("account", account.get().serialize());
            } else {
                LogUtils.warn(TAG, "account is null, cannot go to current account");
            }
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.info(TAG, "backToConversationList ActivityNotFoundException ");
        } finally {
            finish();
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    private boolean isScreenRequestedPortraitScapeOrientation() {
        if (FoldableScreenHelper.isFoldableScreen()) {
            return FoldableScreenHelper.getDisplayMode() != 1;
        }
        return !Utils.isTabletDevice();
    }

    /**
     * Fills a fresh popup with the shared tip layout, sized to its content; the empty
     * ColorDrawable background together with outside touch lets a tap outside close it. A tap on
     * the tip closes the send or sent popup, chosen by isSendMsg, reading the field at tap time.
     */
    private void initPopupWindow(PopupWindow window, String text, int backgroundId, boolean isSendMsg) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.popup_tip, null);

        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setContentView(view);
        window.setBackgroundDrawable(new ColorDrawable());
        window.setOutsideTouchable(true);

        TextView tip = view.findViewById(R.id.tip);
        tip.setText(text);
        tip.setBackgroundResource(backgroundId);
        tip.setOnClickListener(v-> {
            if (isSendMsg) {
                dismissPopupWindow(mSendMsgPopupWindow);
            } else {
                dismissPopupWindow(mSentMsgPopupWindow);
            }
        });
    }

    /**
     * Skipped on e-ink devices. Posting to mSendBtn defers the work until the button has been laid
     * out, so its height is known; if the height is still 0, 100 px is used.
     */
    protected void showSendMsgPopupWindow() {
        if (HwUtils.isEink()) {
            return;
        }

        mSendBtn.post(()-> {
            try {
                dismissPopupWindow(mSendMsgPopupWindow);
                mSendMsgPopupWindow = new PopupWindow(mContext);

                String msg = mContext.getResources()
                        .getString(R.string.authcode_login_web_popup_tip_1, 1);
                initPopupWindow(mSendMsgPopupWindow, msg, R.drawable.tip_bg_down_arrow, true);
                mSendMsgPopupWindow.getContentView().measure(0, 0);
                int arrowOffsetY = mSendBtn.getHeight() > 0 ? mSendBtn.getHeight() : 100;
                // A negative y offset lifts the popup above the anchor: a 120 px button, 80 px tip
                // and 16 px margin give 216 px up, so the down arrow sits on the button.
                int popupHeight = arrowOffsetY + mSendMsgPopupWindow.getContentView().getMeasuredHeight() +
                        mContext.getResources().getDimensionPixelSize(R.dimen.emui_dimens_element_vertical_middle);

                int arrowOffsetX = mContext.getResources().getDimensionPixelSize(R.dimen.emui_dimens_element_horizontal_xlarge);
                mSendMsgPopupWindow.showAsDropDown(mSendBtn, -arrowOffsetX, -popupHeight, Gravity.TOP);
            } catch (WindowManager.BadTokenException e) {
                LogUtils.error(TAG, "showSendMsgPopupWindow->Exception: ", e);
            } catch (Exception e) {
                LogUtils.error(TAG, "showSendMsgPopupWindow->Unknown Exception: ", e);
            }
        });
    }

    /**
     * Button coordinates arrive in web page units and are turned into pixels by the factor
     * screenWidth / webPageWidth.
     */
    protected void showSentMsgPopupWindow(float btnRight, float btnBottom, float webPageWidth, String subject) {
        if (HwUtils.isEink()) {
            return;
        }

        mHeader.post(()-> {
            try {
                dismissPopupWindow(mSentMsgPopupWindow);
                mSentMsgPopupWindow = new PopupWindow(mContext);

                String msg = mContext.getResources()
                        .getString(R.string.authcode_login_web_popup_tip_2, 2, subject);
                initPopupWindow(mSentMsgPopupWindow, msg, R.drawable.tip_bg_right_arrow, false);
                mSentMsgPopupWindow.getContentView().measure(0, 0);
                int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;

                int popupWidth = mSentMsgPopupWindow.getContentView().getMeasuredWidth() -
                        mContext.getResources().getDimensionPixelSize(R.dimen.emui_dimens_element_horizontal_xlarge);
                // Example: screen 1080 px and page width 360 give scale 3. With btnRight 300 and
                // popupWidth 200 the tip shifts (360-300)*3+200 = 380 px left of the header's
                // right edge. With btnBottom 100 it drops 300 px plus the margin below the header.
                float xScale = screenWidth / webPageWidth;
                float arrowOffsetRight = xScale * (webPageWidth - btnRight) + popupWidth;
                float arrowOffsetTop = xScale * btnBottom + mContext.getResources()
                        .getDimensionPixelSize(R.dimen.emui_dimens_element_vertical_middle);

                LogUtils.debug(TAG,
                        "showSentMsgPopupWindow->screenWidth: %s, webPageWidth: %s, scale: %s, btnRight: %s, popupWidth: %s, rightOffset: %s, btnBottom: %s, topOffset: %s",
                        screenWidth, webPageWidth, xScale, btnRight, popupWidth, arrowOffsetRight, btnBottom, arrowOffsetTop);

                mSentMsgPopupWindow.showAsDropDown(mHeader,
                        -Math.round(arrowOffsetRight),
                        Math.round(arrowOffsetTop), Gravity.RIGHT | Gravity.TOP);
            } catch (WindowManager.BadTokenException e) {
                LogUtils.error(TAG, "showSentMsgPopupWindow->Exception: ", e);
            } catch (Exception e) {
                LogUtils.error(TAG, "showSentMsgPopupWindow->Unknown Exception: ", e);
            }
        });
    }

    /**
     * Called before the login bottom is shown and in onDestroy, so no tip is left on screen.
     */
    protected void dismissPopupWindows() {
        dismissPopupWindow(mSendMsgPopupWindow);
        dismissPopupWindow(mSentMsgPopupWindow);
    }

    private void dismissPopupWindow(PopupWindow window) {
        if (window != null) {
            window.dismiss();
        }
    }

    /**
     * Returns the string in the given language whatever the current locale; a null argument,
     * missing package resources or a missing id all give an empty string instead of an exception.
     */
    protected static String getStringByLanguage(Context context, int resId, String language) {
        if (context == null || language == null) {
            return "";
        }
        Resources resources = getApplicationResource(context.getApplicationContext().getPackageManager(),
                context.getPackageName(), new Locale(language));
        if (resources == null) {
            return "";
        }
        try {
            return resources.getString(resId);
        } catch (Resources.NotFoundException e) {
           LogUtils.error(TAG, "getStringByLanguage->exception : %s", e.getClass().getName());
        } catch (Exception e) {
            LogUtils.error(TAG, "getStringByLanguage->Unknown exception : %s", e.getClass().getName());
        }
        return "";
    }

    /**
     * Returns null if getResourcesForApplication fails. If building the localized copy throws
     * after that call succeeds, it returns the package's resources with their existing
     * configuration.
     */
    private static Resources getApplicationResource(PackageManager packageManager, String packageName, Locale locale) {
        Resources resources = null;
        try {
            resources = packageManager.getResourcesForApplication(packageName);
            Configuration config = new Configuration(resources.getConfiguration());
            // Builds separate resources for the package with the requested locale, so getString
            // resolves in the requested language.
            config.locale = locale;
            resources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), config);
        } catch(PackageManager.NameNotFoundException e) {
            LogUtils.error(TAG, "getApplicationResource->exception : %s", e.getClass().getName());
        } catch (Exception e) {
            LogUtils.error(TAG, "getApplicationResource->Unknown exception : %s", e.getClass().getName());
        }
        return resources;
    }

    /**
     * Switches to the final login step: tips are dismissed, the send button is hidden and the note
     * is set in Chinese or English. If the presenter reports a valid notepad provider, the
     * save-and-login and just-login pair shows; otherwise the single login button shows.
     */
    protected void showLoginBottom(int resId) {
        dismissPopupWindows();
        mBottomFrame.setVisibility(View.VISIBLE);
        mSendBtn.setVisibility(View.GONE);
        mBottomNote.setVisibility(View.VISIBLE);

        if (HwUtils.isDeviceUsingChineseLanguage()) {
            mBottomNote.setText(getStringByLanguage(mContext, resId, Locale.CHINA.getLanguage()));
        } else {
            mBottomNote.setText(getStringByLanguage(mContext, resId, Locale.ENGLISH.getLanguage()));
        }
        if (mPresenter.isValidNotepadProvider()) {
            mTwoButtons.setVisibility(View.VISIBLE);
            mLoginBtn.setVisibility(View.GONE);
        } else {
            mTwoButtons.setVisibility(View.GONE);
            mLoginBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The status bar and font scale may change with the configuration, so the toolbar padding is
     * worked out again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateToolbarTopPadding();
    }

    /**
     * Top padding equals the status bar height when Utils.isDisplayOnSelf holds and zero
     * otherwise; a big font scale forces it to zero. The other sides keep their padding.
     */
    private void updateToolbarTopPadding() {
        HwToolbar toolbarView = getHwToolbar();
        if (toolbarView == null) {
            LogUtils.warn(TAG, "updateToolbarTopPadding->toolbarView is null.");
            return;
        }

        int topPadding = Utils.isDisplayOnSelf(this) ? Utils.getStatusBarHeight(this) : 0;
        toolbarView.setPadding(toolbarView.getPaddingLeft(),
                Utils.isBigFontScale() ? 0 : topPadding,
                toolbarView.getPaddingRight(),
                toolbarView.getPaddingBottom());
    }
}
