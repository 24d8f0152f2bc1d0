/*
 * Runs an OAuth sign-in screen for a mail account. On creation it checks for a browser and a valid
 * presenter configuration, binds a custom tabs service, and shows a tip dialog whose continue
 * button starts OAuth through the presenter. The presenter launches the auth page back through
 * startAuthActivity, which swaps in a custom tabs intent when supported, and the activity result
 * returns to the presenter. A resulting account goes to the setup-final screen, while
 * displayLoginTips shows a message and, for Chinese-language locales, a help link whose base URL
 * comes from a service-discovery lookup.
 */
package com.android.email.oauth20.gmail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.android.email.activity.setup.AccountSetupFinal;
import com.android.email.oauth20.LoginBaseActivity;
import com.android.email.oauth20.LoginBasePresenter;
import com.android.email.oauth20.OAuth2Utils;
import com.android.emailcommon.provider.Account;
import com.android.mail.utils.Utils;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.email.R;
import com.huawei.email.cct.HwCustomTabsHelper;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.SafeIntent;
import com.huawei.hms.framework.network.grs.GrsApi;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.pluginresources.LanguageInstallHelper;

import java.util.List;
import java.util.Locale;

public class GmailLoginActivity extends LoginBaseActivity {
    private static final String LOG_TAG = "appauth->oauth20->GmailLoginActivity";

    /**
     * Created in onCreate and used by nearly every later callback, so onCreate must run before any
     * of them; onStart asks it for a new executor.
     */
    private GmailLoginPresenter mPresenter;

    /**
     * True only when the bind call succeeded, so onDestroy unbinds only a service it actually
     * bound; it is reset afterwards so a second unbind cannot happen.
     */
    private boolean mIsBindCts;

    /**
     * Created lazily on the first initGrsBaseInfo call and reused, while its country is
     * overwritten on every call.
     */
    private GrsBaseInfo mGrsBaseInfo = null;

    /**
     * Set by setGlobalUrlDomain before the help button's listener reads it, falling back to a
     * configured default when the lookup returns null.
     */
    private String mHelpServiceUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.info(LOG_TAG, "onCreate" + this);
        super.onCreate(savedInstanceState);
        // The presenter is built before the checks, so onDestroy's release() and getPresenter
        // still have an object when onCreate returns early.
        mPresenter = new GmailLoginPresenter(EmailApplication.getActiveInstance(), this);
        // Both early returns skip the bind and the dialog, leaving mIsBindCts false so onDestroy
        // does not unbind.
        if (!OAuth2Utils.hasBrowser(this)) {
            LogUtils.warn(LOG_TAG, "onCreate->there's no browser.");
            displayAuthLoginMsg(4);
            return;
        }

        if(!mPresenter.isConfigurationValid()) {
            LogUtils.warn(LOG_TAG, "onCreate->mConfiguration is not valid.");
            displayAuthLoginMsg(4);
            return;
        }
        mPresenter.processConfigurationChanged();
        mIsBindCts = HwCustomTabsHelper.getInstance().bindCustomTabsService(getApplicationContext());
        LogUtils.info(LOG_TAG, "onCreate---bindCustomTabsService---mIsBindCts=" + mIsBindCts);
        // The OAuth flow does not start here; it waits until the user presses continue in this
        // dialog.
        showRedirectTipDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.info(LOG_TAG, "onActivityResult->requestCode: " + requestCode
                + " resultCode: " + resultCode);
        // data can be null, so extras are read only when present, and they are used only for
        // logging.
        Bundle extras = (data == null) ? null : data.getExtras();
        LogUtils.debug(LOG_TAG, "onActivityResult->data: " + extras);

        // Only request code 100 is handled, so the code the auth page is launched with must be 100
        // or its result is logged and dropped.
        switch (requestCode) {
            case 100:
                processAuthResult(requestCode, resultCode, data);
                break;
            default:
                LogUtils.warn(LOG_TAG, "unknown request code!");
                break;
        }
    }

    private void processAuthResult(int requestCode, int resultCode, Intent data) {
        // A canceled result closes the screen without involving the presenter; any other result
        // code goes to the presenter along with the request code.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else {
            mPresenter.result(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        LogUtils.info(LOG_TAG, "onStart");
        super.onStart();
        // Runs on every start, including when the activity becomes visible again after the browser
        // page.
        mPresenter.newInstanceExecutor();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        LogUtils.info(LOG_TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtils.info(LOG_TAG, "onDestroy" + this);
        super.onDestroy();
        // Teardown releases the presenter, closes the tip dialog, then unbinds the custom tabs
        // service if one was bound.
        mPresenter.release();
        dismissRedirectTipDialog();
        if (mIsBindCts) {
            LogUtils.info(LOG_TAG, "onDestroy---unbindCustomTabsService");
            HwCustomTabsHelper.getInstance().unbindCustomTabsService(getApplicationContext());
            mIsBindCts = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up button revokes the token and then finishes; back instead revokes after
            // super.onBackPressed has already begun finishing.
            mPresenter.revokeToken();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        LogUtils.debug(LOG_TAG, "onBackPressed.");
        super.onBackPressed();
        mPresenter.revokeToken();
    }

    @Override
    public String getEmailAddress() {
        return mPresenter.getEmailAddress();
    }

    private Dialog mRedirectTipDialog;

    private void showRedirectTipDialog() {
        // Dismissing first keeps a repeated call from leaving an older dialog showing beneath the
        // new one.
        dismissRedirectTipDialog();
        mRedirectTipDialog = createRedirectTipDialog();
        mRedirectTipDialog.show();
    }

    private void dismissRedirectTipDialog() {
        if (mRedirectTipDialog != null && mRedirectTipDialog.isShowing()) {
            mRedirectTipDialog.dismiss();
            mRedirectTipDialog = null;
        }
    }

    /**
     * The dialog is not cancelable, so the user must pick cancel, which finishes, or continue,
     * which starts OAuth.
     */
    private Dialog createRedirectTipDialog() {
        String title = getString(R.string.auth2_google);
        return new AlertDialog.Builder(this)
                .setTitle(getString(R.string.auth2_redirect_tip))
                .setMessage(getString(R.string.auth2_jumping_to_auth_page, title))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.info(LOG_TAG, "onClick -> click cancel button, finish activity.");
                        dialog.dismiss();
                        finish();
                    }
                })
                .setPositiveButton(getString(R.string.auth2_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.info(LOG_TAG, "onClick -> state OAuth processing");
                        // The screen switches to its processing message before the presenter
                        // begins the OAuth request.
                        displayAuthLoginMsg(1);
                        mPresenter.initOAuth();
                    }
                })
                .setCancelable(false)
                .create();
    }

    /**
     * Any button dismisses the dialog and finishes the activity; only the positive button first
     * opens the store page.
     */
    private DialogInterface.OnClickListener mTryAgainListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (which == DialogInterface.BUTTON_POSITIVE) {
                LogUtils.info(LOG_TAG, "onClick -> click download button");
                toAppStoreForChrome(GmailLoginActivity.this);

            }
            finish();
        }
    };

    private void toAppStoreForChrome(Context context) {
        String packageName;
        // The store package is chosen by region, and the intent is pinned to that package so only
        // that store can handle it.
        if (!HwUtils.isChinaRegion()) {
            packageName = "com.android.vending";
        } else {
            packageName = "com.huawei.appmarket";
        }
        Uri uri = Uri.parse("market://details?id=com.android.chrome");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager packageManager =context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        try {
            // When nothing resolves, getPackageInfo tells a disabled store apart from a missing
            // one; a missing package throws NameNotFoundException, which the catch logs.
            if (list.size() > 0) {
                context.startActivity(intent);
            } else {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName,0);
                if (packageInfo != null && !packageInfo.applicationInfo.enabled) {
                    LogUtils.warn(LOG_TAG, "toAppStoreForChrome -> appstore is force stoped");
                } else {
                    LogUtils.warn(LOG_TAG, "toAppStoreForChrome -> appstore do not exist");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.warn(LOG_TAG, "NameNotFoundException happened when open appstore, details: " + e.getMessage());
        } catch (SecurityException e) {
            LogUtils.warn(LOG_TAG, "SecurityException happened when open appstore, details: " + e.getMessage());
        }
    }

    private void setGlobalUrlDomain() {
        initGrsBaseInfo();
        // The base info must be set up before the SDK init and the synchronous URL lookup that
        // follows.
        GrsApi.grsSdkInit(getActivity().getApplicationContext(), mGrsBaseInfo);

        mHelpServiceUrl = GrsApi.synGetGrsUrl("com.huawei.cloud.email","helpService");
        if(mHelpServiceUrl == null) {
            LogUtils.warn(LOG_TAG, " Grs help url is null");
            mHelpServiceUrl = HwUtils.getConfigByKey(getActivity(),R.string.help_service_default_url);
        }
    }

    private void initGrsBaseInfo() {
        if (mGrsBaseInfo == null) {
            mGrsBaseInfo = new GrsBaseInfo();
            mGrsBaseInfo.setAppName("email");
        }
        // The region property defaults to "CN" and is uppercased with English rules so
        // locale-specific casing cannot alter it; "cn" becomes "CN".
        String serCountry = SystemPropertiesEx.get("ro.product.locale.region", "CN").toUpperCase(Locale.ENGLISH);
        mGrsBaseInfo.setSerCountry(serCountry);
        LogUtils.info(LOG_TAG, " Grs Country is = " + serCountry);
    }

    @Override
    public void displayLoginTips() {
        mProgressBar.setVisibility(View.GONE);
        mImageView.setVisibility(View.VISIBLE);
        // The help base URL is resolved before the listener is attached, and the listener appends
        // the help path to it when clicked.
        setGlobalUrlDomain();
        // Only the language code is compared, so both zh-CN and zh-TW show the help button and any
        // other language hides it.
        if (Locale.getDefault().getLanguage().equals(new Locale("zh").getLanguage())) {
            mHelpButton.setVisibility(View.VISIBLE);
            mHelpButton.setText(getString(R.string.email_signin_faild_reason_more));
            mHelpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(mHelpServiceUrl + HwUtils.getConfigByKey(getApplicationContext(), R.string.help_url_gmail)));
                    intent.setAction(Intent.ACTION_VIEW);
                    Utils.safeStartActivity(GmailLoginActivity.this, intent);
                }
            });
        } else {
            mHelpButton.setVisibility(View.GONE);
        }
        mTextView.setText(getResources().getString(R.string.email_signin_faild_reason_gmail));
        getActionBar().setTitle(R.string.email_signin_faild);
    }

    @Override
    public void backToConversationListOrSetupOptions(Account account, long accountId) {
        // With a null account the method returns without finishing, so the screen stays open.
        if (account == null) {
            LogUtils.warn(LOG_TAG, "backToConversationListOrSetupOptions->account is null");
            return;
        }

        try {
            LogUtils.info(LOG_TAG, "backToConversationListOrSetupOptions->account: %s",
                    HwUtils.convertAddress(account.getEmailAddress()));
            AccountSetupFinal.actionSetupFinalFromOAuth2(this, account);
        } catch (ActivityNotFoundException ex) {
            LogUtils.warn(LOG_TAG, "backToConversationListOrSetupOptions-> ActivityNotFoundException " + ex.toString());
        } finally {
            // Finishing in finally closes this screen whether or not the setup activity could be
            // started.
            finish();
        }
    }

    @Override
    protected LoginBasePresenter getPresenter() {
        return this.mPresenter;
    }

    @Override
    public void startAuthActivity(Intent intent, int requestCode) {
        // Without custom tab support the intent is passed to the base class unchanged.
        if (HwCustomTabsHelper.supportHwCustomTab(this)) {
            LogUtils.info(LOG_TAG, "startAuthActivity---isSupportHwCustomTab");
            // Only the data URI of the nested "authIntent" extra is copied into the default custom
            // tabs intent, which then replaces that extra; other fields of the original nested
            // intent are not carried over.
            Intent tempIntent = (Intent) SafeIntent.getParcelableExtra(intent, "authIntent");
            if (tempIntent != null) {
                CustomTabsIntent customTabsIntent = HwCustomTabsHelper.getInstance().getDefaultCustomTabsIntent();
                customTabsIntent.intent.setData(tempIntent.getData());
                intent.putExtra("authIntent", customTabsIntent.intent);
            } else {
                LogUtils.warn(LOG_TAG, "authIntent is empty");
            }
        } else {
            LogUtils.warn(LOG_TAG, "not support cct");
        }
        super.startAuthActivity(intent, requestCode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resources are refreshed before super runs, so the base class and later callbacks see the
        // updated resources.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
