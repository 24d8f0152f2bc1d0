/*
 * Shows an authorization code received through the launching intent and signs the account in with
 * it through AuthcodePresenter. initData reads the email and code, then maps the email domain to
 * IMAP and SMTP server names. A button click sends these fields to the presenter's login on a pool
 * thread. The optional second button first saves the code under a domain-specific note name, then
 * logs in after a delay. backToConversationList and finishActivity are the callbacks through which
 * the screen closes.
 */
package com.huawei.email.activity.authcode.netease;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Account;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.email.activity.authcode.AuthcodeContact;
import com.huawei.email.activity.authcode.AuthcodePresenter;
import com.huawei.email.activity.authcode.BaseAuthCodeActivity;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.SafeIntent;
import com.huawei.mail.utils.ScheduleThreadPool;
import com.huawei.pluginresources.LanguageInstallHelper;
import com.huawei.uikit.phone.hwadvancedcardview.widget.HwAdvancedCardView;
import com.huawei.uikit.phone.hwbutton.widget.HwButton;
import com.huawei.work.activity.AllInOneActivity;

import java.util.Optional;

/**
 * NetEase authorization code activity.
 */
public class NetEaseAuthCodeActivity extends BaseAuthCodeActivity<AuthcodePresenter>
        implements AuthcodeContact.View, View.OnClickListener {
    private static final String TAG = "NetEaseAuthCodeActivity";

    /**
     * These two domain constants drive both the server mapping in initData and the note name
     * chosen in onClick.
     */
    private static final String DOMAIN_126 = "126.com";

    private static final String DOMAIN_163 = "163.com";

    private LinearLayout mNeteaseAuthCodeLayout;

    private HwAdvancedCardView mAuthCodeCardView;

    private TextView mAuthCodeTextView;

    private HwButton mLoginBtn;

    private HwButton mSaveAndLoginBtn;

    private TextView mAuthCodeTipTextView;

    /**
     * mEmail, mAuthCode and the fields below are written only in initData. login reads them later
     * on a pool thread.
     */
    private String mEmail;

    private String mAuthCode;

    private String mDomain;

    private String mRequiredProtocol;

    /**
     * mImapServer and mSmtpServer stay null when the domain matches neither constant, and login
     * then passes null servers to proceedLogin.
     */
    private String mImapServer;

    private String mSmtpServer;

    @Override
    protected AuthcodePresenter initPresenter() {
        return new AuthcodePresenter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView looks up views. initData runs after initView
        // because it writes into mAuthCodeTextView.
        setContentView(R.layout.activity_netease_authcode);
        initView();
        initData();
    }

    private void initView() {
        initHwToolbar();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Window window = getWindow();
        if (window != null) {
            window.setStatusBarColor(getColor(R.color.card_windows_background));
        }
        mNeteaseAuthCodeLayout = findViewById(R.id.layout_netease_auth_code);
        mAuthCodeCardView = findViewById(R.id.auth_code_card);
        mAuthCodeTextView = findViewById(R.id.auth_code);
        mLoginBtn = findViewById(R.id.login);
        mSaveAndLoginBtn = findViewById(R.id.login_and_save);
        mAuthCodeTipTextView = findViewById(R.id.netease_auth_code_tip);
        // At a large font scale, the text views are resized and both buttons are adapted with a
        // factor of 1.45.
        if (Utils.isBigFontScale()) {
            Utils.adaptFontSize(mAuthCodeTextView);
            Utils.adaptFontSize(mAuthCodeTipTextView);
            Utils.adaptHwButtonSize(mLoginBtn, 1.45F);
            Utils.adaptHwButtonSize(mSaveAndLoginBtn, 1.45F);
        }
        mAuthCodeCardView.setClickAnimationEnable(false);
        mLoginBtn.setOnClickListener(this);
        // The save-and-login button is visible and gets a listener only when the presenter reports
        // a valid notepad provider. Otherwise it is GONE with no listener, so onClick never
        // receives its id.
        if (mPresenter.isValidNotepadProvider()) {
            mSaveAndLoginBtn.setVisibility(View.VISIBLE);
            mSaveAndLoginBtn.setOnClickListener(this);
        } else {
            mSaveAndLoginBtn.setVisibility(View.GONE);
        }
        NotchAdapterUtils.initNotchScreenListener(this, mNeteaseAuthCodeLayout);
    }

    private void initData() {
        Intent intent = getIntent();
        mEmail = SafeIntent.getStringExtra(intent, "email");
        mAuthCode = SafeIntent.getStringExtra(intent, "auth_code");
        // Only the domain suffix of the email is compared, so for example two addresses on the
        // same domain get the same servers.
        mDomain = HwUtils.getPostFix(mEmail);
        if (DOMAIN_126.equals(mDomain)) {
            mImapServer = "imap.126.com";
            mSmtpServer = "smtp.126.com";
        } else if (DOMAIN_163.equals(mDomain)) {
            mImapServer = "imap.163.com";
            mSmtpServer = "smtp.163.com";
        } else {
            LogUtils.warn(TAG, "match error domain: " + mDomain);
        }
        // A null or empty code shows as empty text, while mAuthCode itself keeps its null or empty
        // value for login.
        mAuthCodeTextView.setText(TextUtils.isEmpty(mAuthCode) ? "" : mAuthCode);
        mRequiredProtocol = "imap";
    }

    private void login() {
        // proceedLogin runs on the shared pool thread rather than the UI thread, using the field
        // values at the time the task runs.
        ScheduleThreadPool.getInstance().execute(
                () -> mPresenter.proceedLogin(mEmail, mAuthCode, mRequiredProtocol, mImapServer, mSmtpServer));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login:
                login();
                break;
            case R.id.login_and_save:
                // The note name depends on the domain, and any other domain falls back to the
                // generic login string.
                String notepadKeyName = DOMAIN_126.equals(mDomain)
                        ? getResources().getString(R.string.email_126)
                        : DOMAIN_163.equals(mDomain)
                                ? getResources().getString(R.string.email_163)
                                : getResources().getString(R.string.email_login_netease);
                saveAuthCode(notepadKeyName, mAuthCode);
                // The Handler binds to the looper of the thread handling the click. login is
                // posted 3000 ms after saveAuthCode has returned.
                Handler handler = new Handler();
                handler.postDelayed(this::login, 3000L);
                break;
            default:
                break;
        }
    }

    @Override
    public void backToConversationList(long loginAccountId) {
        try {
            Intent intent = new Intent(this, AllInOneActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // These flags clear the existing task, so the conversation list starts as the root of
            // a fresh task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            // The account id is appended to the account URI; for example, id 7 ends the path in
            // /uiaccount/7.
            Uri accountUri = Uri.parse("content://com.android.email.provider/uiaccount/" + loginAccountId);
            Optional<Account> uiAccountOptional = MailAppProvider.getAccountFromAccountUri(accountUri);
            if (uiAccountOptional.isPresent()) {
                intent.putExtra("account", uiAccountOptional.get().serialize());
            } else {
                // Without a matching account, the list still starts, just without the account
                // extra.
                LogUtils.warn(TAG, "account is null, cannot go to current account");
            }
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            LogUtils.info(TAG, "backToConversationList ActivityNotFoundException ");
        } finally {
            // Because finish is in finally, this screen closes whether startActivity succeeded or
            // threw ActivityNotFoundException.
            finish();
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Language resources are updated before the change is passed on to the superclass.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(config);
    }
}
