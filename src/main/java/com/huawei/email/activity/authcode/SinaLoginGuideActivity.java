/*
 * Hosts a WebView that walks the user through the Sina webmail site to obtain an authorization
 * code, then signs in to the mail account with that code. Configured URL prefixes steer
 * navigation: the mobile login page is swapped for the PC page, one prefix is blocked, and a list
 * of prefixes opens in an external browser. Each time a page first finishes loading, a checking
 * script is injected. Values from the page come back through the SinaAuthJsInterface callbacks,
 * which store the address, SMS number and text, and code, and post step prompts and bottom-bar
 * changes to the main thread. Login runs on a worker thread through the presenter, and
 * save-and-login also writes the code to the notepad.
 */
package com.huawei.email.activity.authcode;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.baseutils.LogUtils;
import com.huawei.android.content.IntentExEx;
import com.huawei.email.R;
import com.huawei.email.activity.AndroidBug5497Workaround;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.pluginresources.LanguageInstallHelper;

import java.util.ArrayList;
import java.util.Locale;

public class SinaLoginGuideActivity extends BaseAuthcodeLoginGuideActivity implements SinaAuthJsInterface.Callback {

    private static final String TAG = "SinaLoginGuideActivity";

    /**
     * Every URL that has already finished loading, so the page check script is injected once per
     * distinct URL.
     */
    private ArrayList<String> mLoadedUrlList;

    /**
     * SMS recipient and body reported by the page, used by the send button to prefill an SMS.
     */
    private String mMsgVerifyNumber;

    private String mMsgVerifyContent;

    /**
     * Created on the first showStartServiceDialog call and reused after that; dismissed in
     * onDestroy.
     */
    private AlertDialog mGetAuthDialog;

    private String mSinaLoginBaseUrl;

    private String mSinaLoginMoblieUrl;

    private String mSinaLoginPcUrl;

    private String mSinaForbiddenUrl;

    private String mSinaOverrideUrl;

    /**
     * Prefixes that open in an external browser, split from the semicolon-separated config value;
     * for example "x;y" gives two entries.
     */
    private String[] mSinaOverrideUrlArray;

    private boolean mIsEnabledMMS;

    /**
     * True while the start-service dialog is showing, so repeated requests from the page do not
     * stack dialogs.
     */
    private boolean mIsShowDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The URLs are read before super.onCreate so they are already set if the base setup calls
        // initWebview, which loads mSinaLoginBaseUrl.
        mSinaLoginBaseUrl = HwUtils.getConfigByKey(this, R.string
                .sina_login_base_url);
        mSinaLoginMoblieUrl = HwUtils.getConfigByKey(this, R.string
                .sina_login_mobile_url);
        mSinaLoginPcUrl = HwUtils.getConfigByKey(this, R.string
                .sina_login_pc_url);
        mSinaForbiddenUrl = HwUtils.getConfigByKey(this, R.string
                .sina_forbidden_url);
        mSinaOverrideUrl = HwUtils.getConfigByKey(this, R.string
                .sina_override_url);
        mSinaOverrideUrlArray = mSinaOverrideUrl.split(";");
        super.onCreate(savedInstanceState);
        mLoadedUrlList = new ArrayList<>();
        // Decides whether the SMS send step and its button are offered in updateHeader and
        // updateBottom.
        mIsEnabledMMS = HwUtils.isPackageEnabled("com.android.mms");
        AndroidBug5497Workaround.assistActivity(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mPromptTags.setText(mContext.getResources().getString(
                R.string.authcode_login_web_step_1, 1,
                mContext.getResources().getString(R.string.email_login_sina)));
        // Opens an SMS composer addressed to the number from the page; both values stay null until
        // the page script reports them.
        mSendBtn.setOnClickListener(v ->
                sendSms("smsto:" + mMsgVerifyNumber, mMsgVerifyContent));
        // Login starts the worker thread first, and saving the code to the notepad is a separate
        // background request made right after.
        mSaveAndLoginBtn.setOnClickListener(v -> {
            login();
            saveAuthcode();
        });
        mJustLoginBtn.setOnClickListener(v -> login());
        mLoginBtn.setOnClickListener(v -> login());
    }

    @Override
    protected void initWebview() {
        LogUtils.debug(TAG, "initWebview");
        super.initWebview();
        mWebView.loadUrl(mSinaLoginBaseUrl);
        mWebView.requestFocusFromTouch();
        // Exposes the callback methods below to page scripts under the name "authcode"; the custom
        // client installed next takes over all navigation.
        mWebView.addJavascriptInterface(new SinaAuthJsInterface(this), "authcode");
        mWebView.setWebViewClient(new MyWebViewClient());
    }

    @Override
    protected void initWebviewSettings() {
        LogUtils.debug(TAG, "initWebviewSettings");
        super.initWebviewSettings();
        // Compatibility mode lets the Sina pages load some insecure subresources on a secure page.
        mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    @Override
    public void setEnabledProtocol(String protocol) {
        // not used in Sina
    }

    @Override
    public void setAuthCode(String authcode) {
        mAuthCode = authcode;
    }

    @Override
    public void showPopup(float startX, float startY, float width) {
        // Opens the send-message popup, then the "sent" confirmation popup placed at the
        // page-supplied position and width.
        showSendMsgPopupWindow();
        showSentMsgPopupWindow(startX, startY,
                width, mContext.getResources().getString(R.string
                .sent_message_for_sina));
    }

    @Override
    public void setEmailAddress(String symbol) {
        mEmailAddress = symbol;
    }

    @Override
    public void setMsgVerifyNumber(String num) {
        mMsgVerifyNumber = num;
    }

    @Override
    public void setMsgVerifyContent(String content) {
        mMsgVerifyContent = content;
    }

    @Override
    public String getEmailAddress() {
        return mEmailAddress;
    }

    /**
     * When click back key, just show dialog, do nothing.
     */
    @Override
    public void showBackDialog() {
        showBackAlertDialog();
    }

    @Override
    public void updateHeader(final int event) {
        LogUtils.debug(TAG, "updateHeader->type " + event);
        // The update is posted to the main thread so views are changed only there, and it is
        // skipped when the activity is finishing or destroyed.
        HwUtils.getMainThreadHandler().post(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    switch (event) {
                        case 0:
                            mPromptTags.setText(mContext.getResources().getString(
                                    R.string.authcode_login_web_step_2, 2,
                                    mContext.getResources().getString(
                                            R.string.ok)));
                            break;
                        case 1:
                            if (mIsEnabledMMS) {
                                mPromptTags.setText(mContext.getResources().getString(
                                        R.string.authcode_login_web_step_3, 3,
                                        mContext.getResources().getString(
                                                R.string.send_message),
                                        mContext.getResources().getString(R.string
                                                .sent_message_for_sina)));
                            } else {
                                mPromptTags.setText(mContext.getResources().getString(
                                        R.string.authcode_login_web_no_sms_step_3, 3,
                                        mContext.getResources().getString(R.string
                                                .sent_message_for_sina)));
                            }
                            break;
                        case 2:
                            mPromptTags.setText(mContext.getResources().getString(
                                    R.string.authcode_login_web_step_4, 4,
                                    mContext.getResources().getString(
                                            R.string.sina_login_and_save)));
                            break;
                        case 4:
                            mPromptTags.setText(mContext.getResources().getString(
                                    R.string.authcode_login_web_step_3_for_verification_code, 3));
                            break;
                        default:
                            LogUtils.debug(TAG, "updateHeader other unknown situation");
                            break;
                    }
                } else {
                    LogUtils.warn(TAG, "updateHeader->the activity might be destroyed, "
                            + "direct return");
                }
            }
        );
    }

    @Override
    public void updateBottom(final int event) {
        LogUtils.debug(TAG, "updateBottom->type " + event);
        HwUtils.getMainThreadHandler().post(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    switch (event) {
                        case 0:
                            mBottomFrame.setVisibility(View.GONE);
                            mSendBtn.setVisibility(View.GONE);
                            mTwoButtons.setVisibility(View.GONE);
                            mLoginBtn.setVisibility(View.GONE);
                            mBottomNote.setVisibility(View.GONE);
                            break;
                        case 1:
                            // The send button is only shown when the SMS app is enabled.
                            mBottomFrame.setVisibility(mIsEnabledMMS ? View.VISIBLE : View.GONE);
                            mSendBtn.setVisibility(mIsEnabledMMS ? View.VISIBLE : View.GONE);
                            mTwoButtons.setVisibility(View.GONE);
                            mLoginBtn.setVisibility(View.GONE);
                            mBottomNote.setVisibility(View.GONE);
                            break;
                        case 2:
                            showLoginBottom(mPresenter.isValidNotepadProvider()
                                    ? R.string.sina_login_and_save_hint
                                    : R.string.sina_login_and_save_tip);
                            break;
                        default:
                            LogUtils.debug(TAG, "updateBottom other unknown situation");
                            break;
                    }
                } else {
                    LogUtils.warn(TAG, "updateBottom->the activity might be destroyed, "
                            + "direct return");
                }
            }
        );
    }

    @Override
    public String getRequiredProtocol() {
        return mRequiredProtocol;
    }

    @Override
    public void showStartServiceDialog() {
        // Work is posted to the main thread; a dialog that was built earlier is shown again rather
        // than rebuilt.
        HwUtils.getMainThreadHandler().post(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    // The dialog is non-cancelable, so it closes only through its buttons, which
                    // clear this flag.
                    if (mIsShowDialog) {
                        return;
                    }
                    if (mGetAuthDialog != null) {
                        mGetAuthDialog.show();
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            SinaLoginGuideActivity.this.mContext);
                    builder.setCancelable(false);
                    builder.setMessage(getResources().getString(
                            R.string.get_authcode_dialog_tip))
                            .setPositiveButton(R.string.ok, (dialog, which) -> {
                                mIsShowDialog = false;
                                dialog.dismiss();
                                // OK injects startSinaProtocol.js into the page; Cancel ends the
                                // whole guide.
                                mWebView.loadUrl("javascript:"
                                        + mPresenter
                                        .getJsFromFile("startSinaProtocol.js"));
                            })
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                                mIsShowDialog = false;
                                dialog.dismiss();
                                finish();
                            });
                    mGetAuthDialog = builder.create();
                    // Window features must be requested before show(), which is why this comes
                    // between create() and show().
                    mGetAuthDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mGetAuthDialog.show();
                    mIsShowDialog = true;
                } else {
                    LogUtils.warn(TAG, "showStartServiceDialog->the activity might "
                            + "be destroyed, direct return");
                }
            }
        );
    }

    /**
     * Judge url whether been one of refresh duplicated.
     *
     * @param url url Address
     * @return result: true is added.
     */
    private boolean isUrlRepeated(final String url) {
        if (url == null) {
            return false;
        }
        for (int i = 0, size = mLoadedUrlList.size(); i < size; i++) {
            if (url.equals(mLoadedUrlList.get(i))) {
                return true;
            }
        }
        mLoadedUrlList.add(url);
        return false;
    }

    /**
     * Determines whether the url should be loaded in the browser.
     *
     * @param url Points to the purpose of the site's URL.
     * @return true if the url starts with one of the override urls, otherwise false.
     */
    private boolean isUrlLoadInBrowser(final String url) {
        for (int i = 0; i < mSinaOverrideUrlArray.length; i++) {
            if (url.startsWith(mSinaOverrideUrlArray[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the start-service dialog if it is still open as the activity is destroyed.
        dismissDialog(mGetAuthDialog);
    }

    /**
     * Show waiting page, and proceed login.
     */
    private void login() {
        updateWaitingPageVisibility(true);
        new Thread(() -> {
            if (isVipAccount(mEmailAddress)) {
                mPresenter.proceedLogin(mEmailAddress, mAuthCode,
                        mRequiredProtocol, "imap.vip.sina.com", "smtp.vip.sina.com");
            } else {
                mPresenter.proceedLogin(mEmailAddress, mAuthCode,
                        mRequiredProtocol, "imap.sina.com", "smtp.sina.com");
            }
        }).start();
    }

    /**
     * Save the auth code to the notepad.
     */
    private void saveAuthcode() {
        // Nothing is saved until the page has reported a code through setAuthCode.
        if (mAuthCode == null) {
            LogUtils.warn(TAG, "auth code is null.");
            return;
        }
        StringBuffer sb = new StringBuffer();
        // The code is put into the localized template with Locale.ENGLISH, then a line separator
        // and the description follow, giving two parts to the note body.
        sb.append(String.format(Locale.ENGLISH,
                getResources().getString(R.string.sina_login_notepad_content), mAuthCode));
        sb.append(System.lineSeparator());
        sb.append(getResources().getString(R.string.sina_login_notepad_description));
        String title = getResources().getString(R.string.sina_login_notepad_title);
        mPresenter.saveAuthcodeToNotepadBackground(title, sb.toString());
    }

    private boolean isVipAccount(String email) {
        return email != null && email.contains("@vip.sina.com");
    }

    /**
     * start SinaLoginGuideActivity.
     *
     * @param context from caller.
     * @param address from caller.
     */
    public static void startSinaLoginGuideActivity(Context context, String address) {
        // Invalid input is only logged, so callers get no sign that the activity did not start.
        if (context == null || address == null) {
            LogUtils.warn(TAG, "startSinaLoginGuideActivity->invalid param.");
            return;
        }
        Intent intent = new Intent(context, SinaLoginGuideActivity.class);
        // The address is passed under the "email" extra.
        intent.putExtra("email", address);
        IntentExEx.addHwFlags(intent, 16);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.error(TAG, "startSinaLoginGuideActivity->ActivityNotFoundException");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Resources are refreshed before super handles the change so text reloaded afterwards uses
        // the new language.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(configuration);
        // The sent-message popup is dismissed and cleared because its position no longer matches
        // the new layout.
        if (mSentMsgPopupWindow != null) {
            mSentMsgPopupWindow.dismiss();
            mSentMsgPopupWindow = null;
        }
        // Runs the page's checkDialog function 300 ms later, after the page has had time to
        // relayout.
        mWebView.loadUrl("javascript:setTimeout(checkDialog, 300)");
    }

    /**
     * Extend WebViewClient from system, and override some methods.
     */
    class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            String keyUrl = url.toString();
            // First: judge if url is mobile address,
            // and if so load the PC address instead.
            if (keyUrl.startsWith(mSinaLoginMoblieUrl)) {
                LogUtils.info(TAG, "replace the mobile version by PC version");
                // Loads the configured PC login page instead of the requested mobile URL.
                view.loadUrl(mSinaLoginPcUrl);
            } else if (keyUrl.startsWith(mSinaForbiddenUrl)) {
                // If method return true, means stop loading.
                LogUtils.info(TAG, "Not to load the url");
                return true;
            } else if (isUrlLoadInBrowser(keyUrl)) {
                // If the value is true, the resource should load in browser.
                LogUtils.info(TAG, "load in browser");
                // The URL goes to the external browser and the WebView stays on the current page.
                startBrowser(keyUrl);
            } else {
                // Otherwise, load the url in this WebView.
                view.loadUrl(keyUrl);
            }
            return true;
        }

        /**
         * Overrides method.
         *
         * @param view WebView control that finished loading.
         * @param url  The URL that finished loading.
         */
        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Second: javascript need to run after page load finished.
            if (isUrlRepeated(url)) {
                return;
            }
            view.loadUrl("javascript:"
                    + mPresenter.getJsFromFile("checkSinaMailPage.js"));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Keeps the default behaviour; nothing Sina-specific happens when a page starts.
            super.onPageStarted(view, url, favicon);
        }

    }

}
