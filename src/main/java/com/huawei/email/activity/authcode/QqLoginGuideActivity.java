/*
 * Guides the user through the QQ mail web login in a WebView, through generating an authorization
 * code, and then into an account login with that code. onCreate reads the QQ URLs from config
 * before the WebView loads anything. QqWebViewClient injects scripts from the presenter as pages
 * finish. Those scripts call back through the "authcode" JavaScript interface into the Callback
 * methods here, which post their dialog, header and bottom-bar updates to the main thread. Timer
 * ids that the scripts report are stored and passed back into later JavaScript calls, and
 * mIsShowDialog keeps the three dialogs from stacking.
 */
package com.huawei.email.activity.authcode;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.baseutils.LogUtils;
import com.huawei.android.content.IntentExEx;
import com.huawei.email.R;
import com.huawei.email.activity.AndroidBug5497Workaround;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.pluginresources.LanguageInstallHelper;

import java.util.Locale;

/**
 * Implements QqAuthJsInterface.Callback so that the JavaScript bridge created in initWebview can
 * drive this activity's UI.
 */
public class QqLoginGuideActivity extends BaseAuthcodeLoginGuideActivity implements QqAuthJsInterface.Callback {
    private static final String LOG_TAG = " QqLoginGuideActivity";

    /**
     * Each dialog is built once on first use and then reshown from the cached instance; onDestroy
     * dismisses all three.
     */
    private AlertDialog mGetAuthDialog;

    private AlertDialog mLessThan14DaysDialog;

    private AlertDialog mSecurityCenterDialog;

    /**
     * Interval ids reported by the injected scripts; both stay 0 until a script reports one.
     */
    private int mGeneratedAuthCodeTimerId;

    private int mCheckSettingPageOpenedTimerId;

    /**
     * The URL fields are filled in onCreate and read by initWebview and QqWebViewClient, so they
     * must be set before initWebview runs.
     */
    private String mQqLoginBaseUrl;

    private String mQqHomeUrl;

    private String mQqTwiceLoginUrl;

    private String mQqHomeSettingsUrl;

    private String mQqGetAuthCodeUrl;

    /**
     * Set once the start-service dialog has been requested; from then on updateHeader numbers the
     * later steps one higher.
     */
    private boolean mIsIMPClosed;

    // Indicates that whether the dialog is shown, make sure that only one dialog is displayed.
    private boolean mIsShowDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.info(LOG_TAG, "onCreate");
        // The URLs are read before initWebview because it loads mQqLoginBaseUrl straight away, and
        // the client compares page URLs against these values.
        mQqLoginBaseUrl = HwUtils.getConfigByKey(this, R.string.qq_login_base_url);
        mQqHomeUrl = HwUtils.getConfigByKey(this, R.string.qq_home_url);
        mQqTwiceLoginUrl = HwUtils.getConfigByKey(this, R.string.qq_twice_login_url);
        mQqHomeSettingsUrl = HwUtils.getConfigByKey(this, R.string.qq_home_settings_url);
        mQqGetAuthCodeUrl = HwUtils.getConfigByKey(this, R.string.qq_get_auth_code_url);

        initViews();
        initWebviewSettings();
        initWebview();

        // Prevent the Webview from being pulled up
        AndroidBug5497Workaround.assistActivity(this);
    }

    protected void initViews() {
        super.initViews();
        // The header starts at step 1, with the QQ label filled into the step text.
        mPromptTags.setText(mContext.getResources().getString(R.string.authcode_login_web_step_1, Integer.valueOf(1),
                mContext.getResources().getString(R.string.email_qq)));

        // login starts the account login on a background thread, so the code is saved while that
        // login is still running; it is stored under the QQ label with the current mAuthCode.
        mSaveAndLoginBtn.setOnClickListener(view -> {
            login();
            saveAuthCode(mContext.getResources().getString(R.string.email_qq), mAuthCode);
        });

        mJustLoginBtn.setOnClickListener(view -> login());

        mLoginBtn.setOnClickListener(view -> login());
    }

    protected void initWebviewSettings() {
        super.initWebviewSettings();
        // Use a desktop browser user agent
        mWebSettings.setUserAgentString(
            "Mozilla/5.0 (Macintosh: Intrl Mac OS X 10_12_3) AppleWebKit/537.36 (KHTML, like Gecko) "
                + "Chrome/57.0.2987.133 Safari/537.36");
    }

    protected void initWebview() {
        super.initWebview();
        mWebView.loadUrl(mQqLoginBaseUrl);
        // Exposes QqAuthJsInterface to page scripts under the name "authcode"; the injected
        // scripts reach the Callback methods through it.
        mWebView.addJavascriptInterface(new QqAuthJsInterface(this), "authcode");
        mWebView.setWebViewClient(new QqWebViewClient());
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button first shows the leave-confirmation dialog, and the event is
        // still passed on to super.
        if (android.R.id.home == item.getItemId()) {
            showBackAlertDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the cached dialogs so that none stays attached to the destroyed window.
        dismissDialog(mGetAuthDialog);
        dismissDialog(mLessThan14DaysDialog);
        dismissDialog(mSecurityCenterDialog);
    }

    @Override
    public void showBackDialog() {
        showBackAlertDialog();
    }

    @Override
    public void showPopup(float xPx, float yPx, float heightPx) {
        // Do nothing so far
    }

    @Override
    public String getEmailAddress() {
        return mEmailAddress;
    }

    @Override
    public void setEmailAddress(String emailAddress) {
        if (!emailAddress.contains("@")) {
            mEmailAddress = emailAddress + "@qq.com";
        } else {
            mEmailAddress = emailAddress;
        }
    }

    @Override
    public void setEnabledProtocol(String protocol) {
        mRequiredProtocol = protocol;
    }

    @Override
    public String getRequiredProtocol() {
        return mRequiredProtocol;
    }

    @Override
    public void setCheckSettingPageOpenedTimerId(int timerId) {
        mCheckSettingPageOpenedTimerId = timerId;
    }

    @Override
    public void setGeneratedAuthCodeTimerId(int timerId) {
        mGeneratedAuthCodeTimerId = timerId;
    }

    @Override
    public void showStartServiceDialog() {
        // Set before the post so that header updates arriving after this call already count the
        // extra step.
        mIsIMPClosed = true;
        HwUtils.getMainThreadHandler().post(() -> {
            if (isFinishing() || isDestroyed()) {
                LogUtils.warn(LOG_TAG, "showStartServiceDialog->the activity might be destroyed, direct return");
                return;
            }
            // Skips the dialog while another dialog is marked as shown, so only one appears at a
            // time.
            if (mIsShowDialog) {
                return;
            }
            if (mGetAuthDialog != null) {
                mGetAuthDialog.show();
                mIsShowDialog = true;
                return;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setMessage(
                getResources().getString(R.string.get_authcode_dialog_tip))
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    mIsShowDialog = false;
                    dialog.dismiss();
                    // OK runs the page's clickGenerateAuthLink function in the WebView.
                    mWebView.loadUrl("javascript:clickGenerateAuthLink()");
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    mIsShowDialog = false;
                    dialog.dismiss();
                    // Cancel closes the whole guide.
                    finish();
            });
            mGetAuthDialog = dialogBuilder.create();
            mGetAuthDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mGetAuthDialog.show();
            mIsShowDialog = true;
            });
    }

    @Override
    public void leaveWhenAccountLessThan14Days() {
        HwUtils.getMainThreadHandler().post(() -> {
            if (isFinishing() || isDestroyed()) {
                LogUtils.warn(LOG_TAG, "leaveWhenAccountLessThan14Days->the activity might be destroyed, direct return");
                return;
            }
            if (mIsShowDialog) {
                return;
            }
            if (mLessThan14DaysDialog != null) {
                mLessThan14DaysDialog.show();
                return;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setCancelable(false);
            String message = getResources().getString(R.string.qq_login_less_than_14);
            // The day count is formatted into the message with Locale.ENGLISH, so the digits do
            // not depend on the device locale.
            dialogBuilder.setMessage(String.format(Locale.ENGLISH, message, Integer.valueOf(14))).
                setPositiveButton(R.string.ok, (dialog, which) ->
            {
                mIsShowDialog = false;
                dialog.dismiss();
                // The only button ends the guide, because this account state cannot continue here.
                finish();
            });
            mLessThan14DaysDialog = dialogBuilder.create();
            mLessThan14DaysDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mLessThan14DaysDialog.show();
            mIsShowDialog = true;
        });
    }

    @Override
    public void leaveWhenAccountSecurityProtects() {
        HwUtils.getMainThreadHandler().post(() -> {
            if (isFinishing() || isDestroyed()) {
                LogUtils.warn(LOG_TAG,
                    "leaveWhenAccountSecurityProtects->activity might be destroyed, direct return");
                return;
            }
            if (mIsShowDialog) {
                return;
            }
            if (mSecurityCenterDialog != null) {
                mSecurityCenterDialog.show();
                return;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setMessage(R.string.qq_login_with_security_center)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    mIsShowDialog = false;
                    dialog.dismiss();
                    // As with the 14-day dialog, acknowledging this one closes the activity.
                    finish();
                });
            mSecurityCenterDialog = dialogBuilder.create();
            mSecurityCenterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mSecurityCenterDialog.show();
            mIsShowDialog = true;
        });
    }

    @Override
    public void updateHeader(int status) {
        LogUtils.info(LOG_TAG, "updateHeader type " + status);
        HwUtils.getMainThreadHandler().post(() -> {
            if (isFinishing() || isDestroyed()) {
                LogUtils.warn(LOG_TAG, "updateHeader->the activity might be destroyed, direct return");
                return;
            }
            // Status 0 shows step 2 with the OK label, status 1 shows the QQ step, and status 2
            // shows the save step. Example: with mIsIMPClosed true, status 1 reads step 3 and
            // status 2 reads step 4; otherwise they read 2 and 3.
            if (0 == status) {
                mPromptTags.setText(
                    mContext.getResources().getString(R.string.authcode_login_web_step_2, Integer.valueOf(2),
                        mContext.getResources().getString(R.string.ok)));
            } else if (1 == status) {
                mPromptTags.setText(mContext.getResources().getString(R.string.authcode_qq_login_web_step_2,
                    Integer.valueOf(mIsIMPClosed ? 3 : 2)));
            } else if (2 == status) {
                mPromptTags.setText(
                    mContext.getResources().getString(R.string.authcode_login_web_step_4, Integer.valueOf(mIsIMPClosed ? 4 : 3),
                        mContext.getResources().getString(R.string.sina_login_and_save)));
                // Only status 2 reveals the bottom frame holding the login buttons.
                mBottomFrame.setVisibility(View.VISIBLE);
            } else {
                LogUtils.info(LOG_TAG, "updateHeader other unknown situation");
            }
        });

    }

    @Override
    public void updateBottom(int status) {
        HwUtils.getMainThreadHandler().post(() -> {
            if (isFinishing() || isDestroyed()) {
                LogUtils.warn(LOG_TAG, "updateBottom->the activity might be destroyed, direct return");
                return;
            }
            if (2 == status) {
                // The button text depends on whether the presenter reports a valid notepad
                // provider.
                boolean isValid = mPresenter.isValidNotepadProvider();
                showLoginBottom(isValid ? R.string.authcode_login_web_save_authcode_common_note
                    : R.string.authcode_login_web_save_authcode);
            } else {
                LogUtils.debug(LOG_TAG, "updateBottom other unknown situation");
            }
        });
    }

    @Override
    public void setAuthCode(String authCode) {
        // Called from the page script; login and the save button read this value later.
        mAuthCode = authCode;
    }

    /**
     * Static launcher for the guide. A null context or address is logged and ignored, the address
     * travels as the "email" extra, and a missing activity is logged instead of thrown.
     */
    public static void startQqLoginGuideActivity(Context context, String emailAddress) {
        if (null == context || null == emailAddress) {
            LogUtils.warn(LOG_TAG, "startQqLoginGuideActivity->invalid param");
            return;
        }
        Intent intents = new Intent(context, QqLoginGuideActivity.class);
        intents.putExtra("email", emailAddress);
        IntentExEx.addHwFlags(intents, 16);
        try {
            context.startActivity(intents);
        } catch (ActivityNotFoundException e) {
            LogUtils.error(LOG_TAG, "startQqLoginGuideActivity ActivityNotFoundException ");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resources are refreshed through LanguageInstallHelper before super handles the
        // configuration change.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Drives the guide by URL: it injects scripts on known pages, redirects the QQ home page to
     * its settings view, and reports load errors.
     */
    private class QqWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtils.debug(LOG_TAG, "onPageFinished " + url);
            // An exact match on the login page injects checkQqMailPage.js. A URL ending in
            // "#setting", which shouldOverrideUrlLoading produces, stops the settings-page
            // interval if an id was reported and then injects getAuthCode.js.
            if (url.equals(mQqLoginBaseUrl)) {
                mWebView.loadUrl("javascript:"
                    + mPresenter.getJsFromFile("qq/checkQqMailPage.js"));
            } else if (url.endsWith("#setting")) {
                if (mCheckSettingPageOpenedTimerId != 0) {
                    mWebView.loadUrl("javascript:clearInterval(" + mCheckSettingPageOpenedTimerId + ")");
                }
                mWebView.loadUrl("javascript:"
                    + mPresenter.getJsFromFile("qq/getAuthCode.js"));
            } else {
                LogUtils.debug(LOG_TAG, "onPageFinished other");
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtils.debug(LOG_TAG, "onPageStarted " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            LogUtils.debug(LOG_TAG, "onLoadResource " + url);
            super.onLoadResource(view, url);
            // Each resource request under the get-auth-code URL asks the page to check the
            // generated-code dialog, passing the last reported timer id.
            if (url.startsWith(mQqGetAuthCodeUrl)) {
                LogUtils.info(LOG_TAG, "checkGeneratedAuthCodeDialogStatus");
                mWebView.loadUrl("javascript:checkGeneratedAuthCodeDialogStatus(" + mGeneratedAuthCodeTimerId + ")");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.debug(LOG_TAG, "shouldOverrideUrlLoading " + url);
            // A QQ home URL that is not the twice-login URL is rewritten to the settings URL. Its
            // query string is kept and "#setting" is appended, so mQqHomeUrl + "?a=1" loads
            // mQqHomeSettingsUrl + "?a=1#setting". Returning true cancels the original navigation.
            if (url.startsWith(mQqHomeUrl) && !url.startsWith(mQqTwiceLoginUrl)) {
                LogUtils.info(LOG_TAG, "independent html");
                int queryIndex = url.indexOf("?");
                String query = queryIndex >= 0 ? url.substring(queryIndex) : "";
                view.loadUrl(mQqHomeSettingsUrl + query + "#setting");
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error, including one on a sub-resource request, shows the bad-network
            // dialog.
            super.onReceivedError(view, errorCode, description, failingUrl);
            showBadNetworkDialog();
        }
    }

    /**
     * Shows the waiting page, then runs the presenter login off the main thread with the QQ IMAP
     * and SMTP hosts fixed and the protocol chosen by the page script.
     */
    private void login() {
        updateWaitingPageVisibility(true);
        new Thread(() -> mPresenter.proceedLogin(mEmailAddress, mAuthCode, mRequiredProtocol
            , "imap.qq.com", "smtp.qq.com")).start();
    }
}
