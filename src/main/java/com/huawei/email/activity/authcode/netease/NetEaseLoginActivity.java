/*
 * Shows the user a code and a phone number to text, then turns that confirmation into an
 * authorization code. The launching screen must supply cookie, code_sid and email extras; if any
 * is missing, the activity closes before the presenter is used. Startup asks the presenter for the
 * SMS details, which arrive through setSmsCodeInfo and replace the built-in defaults. After the
 * user reports sending the message, the presenter is asked for the config list. The contract
 * callbacks then either create a new code or set the IMAP config, ending with a hand-off of email
 * and code to NetEaseAuthCodeActivity.
 */
package com.huawei.email.activity.authcode.netease;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.email.activity.authcode.BaseAuthCodeActivity;
import com.huawei.email.activity.authcode.netease.model.CreateAuthCodeResult;
import com.huawei.email.activity.authcode.netease.model.NetEaseSmsResult;
import com.huawei.email.activity.authcode.netease.model.SetImapConfigResult;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.SafeIntent;
import com.huawei.mail.utils.DoubleClickUtil;
import com.huawei.pluginresources.LanguageInstallHelper;
import com.huawei.uikit.phone.hwadvancedcardview.widget.HwAdvancedCardView;
import com.huawei.uikit.phone.hwbutton.widget.HwButton;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;

public class NetEaseLoginActivity extends BaseAuthCodeActivity<NetEaseAuthCodePresenter>
        implements NetEaseAuthCodeContract.NetEaseAuthCodeView, View.OnClickListener {
    private String mCookie;

    /**
     * Code shown and sent as the SMS body until setSmsCodeInfo supplies a non-empty one.
     */
    private String mSmsCode = "9988";

    private String mCodeSid;

    /**
     * Number that is displayed and used as the smsto: target; the first number received by
     * setSmsCodeInfo may replace it.
     */
    private String mSmsNumber1 = "1069 8163 0163 222";

    /**
     * Alternate number, used only in the error toast from onError.
     */
    private String mSmsNumber2 = "10690 163 222";

    private HwTextView mNetEaseSendSms;

    private HwTextView mSmsCodeTitleTextView;

    private HwTextView mSmsCodeTextView;

    private HwTextView mSmsNumberTitleTextView;

    private HwTextView mSmsNumberTextView;

    private HwTextView mSendSmsTip;

    private HwButton mSendMessage;

    private HwButton mHadSendMessage;

    private HwAdvancedCardView mLoginCardView;

    private String mEmail;

    private LinearLayout mNeteaseLoginLayout;

    @Override
    protected NetEaseAuthCodePresenter initPresenter() {
        return new NetEaseAuthCodePresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netease_login);
        // Views must exist before initData runs, because setSmsCodeInfo writes into these text
        // views once the presenter has results.
        initView();
        initData();
    }

    private void initView() {
        initHwToolbar();
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
        Window window = getWindow();
        if (window != null) {
            window.setStatusBarColor(getColor(R.color.card_windows_background));
        }
        mNeteaseLoginLayout = findViewById(R.id.layout_netease_login);
        mLoginCardView = findViewById(R.id.login_card);
        LinearLayout mSmsLinearLayout = findViewById(R.id.layout_sms);
        mSmsCodeTitleTextView = findViewById(R.id.title_sms_code);
        mSmsCodeTextView = findViewById(R.id.sms_code);
        mSmsNumberTitleTextView = findViewById(R.id.title_sms_number);
        mSmsNumberTextView = findViewById(R.id.sms_number);
        mSendMessage = findViewById(R.id.send_message);
        mHadSendMessage = findViewById(R.id.had_send_message);
        mNetEaseSendSms = findViewById(R.id.netease_send_sms_tip);
        mSendSmsTip = findViewById(R.id.send_sms_tip);
        // At large font scale, five texts get the double-size adaptation and the tip gets only the
        // single one.
        if (Utils.isBigFontScale()) {
            Utils.adaptDoubleFontSize(mNetEaseSendSms);
            Utils.adaptDoubleFontSize(mSmsCodeTitleTextView);
            Utils.adaptDoubleFontSize(mSmsCodeTextView);
            Utils.adaptDoubleFontSize(mSmsNumberTitleTextView);
            Utils.adaptDoubleFontSize(mSmsNumberTextView);
            Utils.adaptFontSize(mSendSmsTip);
        }
        mLoginCardView.setClickAnimationEnable(false);
        // The default code and number are shown right away; setSmsCodeInfo overwrites them later.
        mSmsCodeTextView.setText(mSmsCode);
        mSmsNumberTextView.setText(Utils.generateMirrorLanguageText(mSmsNumber1));
        mSendMessage.setOnClickListener(this);
        // On e-ink devices the send button is hidden, so the user texts the code by hand and only
        // the confirmation button remains.
        if (HwUtils.isEink()) {
            mSendMessage.setVisibility(View.GONE);
        }
        mHadSendMessage.setOnClickListener(this);
        NotchAdapterUtils.initNotchScreenListener(this, mNeteaseLoginLayout);
        // Presenter view setup runs after every field above has been assigned.
        mPresenter.initView();
    }

    private void initData() {
        Intent intent = getIntent();
        mCookie = SafeIntent.getStringExtra(intent, "cookie");
        mCodeSid = SafeIntent.getStringExtra(intent, "code_sid");
        mEmail = SafeIntent.getStringExtra(intent, "email");
        // If any of the three extras is missing or empty, the activity ends. The return is needed
        // because finish() does not stop the rest of this method, and it keeps the presenter from
        // receiving empty values.
        if (TextUtils.isEmpty(mCookie) || TextUtils.isEmpty(mCodeSid)
                || TextUtils.isEmpty(mEmail)) {
            LogUtils.warn("NetEaseLoginActivity", "parameters is invalid");
            finish();
            return;
        }
        // The presenter gets its context, address and cookie before getSmsCode is issued with the
        // sid.
        mPresenter.initData(this, mEmail, mCookie);
        mPresenter.getSmsCode(mEmail, mCodeSid);
    }

    @Override
    public void onClick(View view) {
        // Repeated taps on the same view are dropped by the double-click filter.
        if (DoubleClickUtil.isDoubleClick(view.getId())) {
            return;
        }
        int viewId = view.getId();
        switch (viewId) {
            case R.id.send_message:
                // The body is whatever mSmsCode holds at tap time, so a code received after
                // startup is the one sent.
                String uri = "smsto:" + mSmsNumber1;
                sendSms(uri, mSmsCode);
                break;
            case R.id.had_send_message:
                // The button is disabled so the config request can't be issued twice. In this
                // class only onError makes it clickable again; the success and limit paths close
                // the activity instead.
                mHadSendMessage.setClickable(false);
                mPresenter.getConfigList(mEmail, mCodeSid);
                break;
            default:
                break;
        }
    }

    @Override
    public void setSmsCodeInfo(NetEaseSmsResult.NeteaseSmsCodeInfo neteaseSmsCodeInfo) {
        // Each part of the result updates state on its own: an empty code keeps the previous one,
        // and a null or empty number list leaves both numbers unchanged.
        if (neteaseSmsCodeInfo == null) {
            LogUtils.warn("NetEaseLoginActivity", "neteaseSmsCodeInfo is null");
            return;
        }
        if (!TextUtils.isEmpty(neteaseSmsCodeInfo.getCode())) {
            mSmsCode = neteaseSmsCodeInfo.getCode();
            mSmsCodeTextView.setText(mSmsCode);
        }
        if (neteaseSmsCodeInfo.getNumbers() == null || neteaseSmsCodeInfo.getNumbers().size() <= 0) {
            LogUtils.warn("NetEaseLoginActivity", "numbers is null or length <=0");
            return;
        }
        if (!TextUtils.isEmpty(neteaseSmsCodeInfo.getNumbers().get(0))) {
            mSmsNumber1 = neteaseSmsCodeInfo.getNumbers().get(0);
            mSmsNumberTextView.setText(Utils.generateMirrorLanguageText(mSmsNumber1));
            mSmsNumberTextView.setText(Utils.generateMirrorLanguageText(mSmsNumber1));
        }
        // The second entry is copied even when it is empty, and it is not displayed. Example:
        // numbers [A] changes only mSmsNumber1, while [A, B] changes both.
        if (neteaseSmsCodeInfo.getNumbers().size() > 1) {
            mSmsNumber2 = neteaseSmsCodeInfo.getNumbers().get(1);
        }
    }

    @Override
    public void getAuthCodeAndOpenImap(boolean createNew) {
        // true asks the presenter for a fresh code; false goes through setImapConfig, whose result
        // type matches getAuthCodeSuccess.
        if (createNew) {
            mPresenter.createAuthCode(mEmail, mCodeSid);
        } else {
            mPresenter.setImapConfig(mEmail, mCodeSid);
        }
    }

    @Override
    public void createAuthCodeSuccess(CreateAuthCodeResult.AuthCodeInfo authCodeInfo) {
        // Both success callbacks differ only in result type and end in the same hand-off. A null
        // result just logs and returns, leaving the confirm button disabled.
        if (authCodeInfo == null) {
            LogUtils.warn("NetEaseLoginActivity", "authCodeInfo is null");
            return;
        }
        startNetEaseAuthCode(mEmail, authCodeInfo.getAuthCode());
    }

    @Override
    public void getAuthCodeSuccess(SetImapConfigResult.AuthCodeInfo authCodeInfo) {
        if (authCodeInfo == null) {
            LogUtils.warn("NetEaseLoginActivity", "authCodeInfo is null");
            return;
        }
        startNetEaseAuthCode(mEmail, authCodeInfo.getAuthCode());
    }

    @Override
    public void onAuthCodeMaxLimit(int maxNum) {
        dismissWaitingPage();
        // maxNum is both the plural selector and the format argument, so a limit of 5 picks the
        // plural form for 5 and prints 5 in it.
        String showTip = mContext.getResources().getQuantityString(
                R.plurals.netease_auth_code_limit, maxNum, maxNum);
        HwUtils.showToast(mContext, showTip, true);
        // new Handler() binds to the looper of the calling thread, and the activity closes 3000 ms
        // later.
        new Handler().postDelayed(this::finish, 3000);
    }

    @Override
    public void onError(int errorCode) {
        dismissWaitingPage();
        // The tip names the alternate number, then the confirm button is re-enabled so the user
        // can try again.
        HwUtils.showToast(this,
                getString(R.string.netease_auth_code_sms_tip, mSmsNumber2), false);
        mHadSendMessage.setClickable(true);
    }

    /**
     * Finishing after the start removes this screen from the back stack, so going back from the
     * next screen skips it.
     */
    private void startNetEaseAuthCode(String mEmailAddress, String authCode) {
        Intent intent = new Intent(this, NetEaseAuthCodeActivity.class);
        intent.putExtra("email", mEmailAddress);
        intent.putExtra("auth_code", authCode);
        Utils.safeStartActivity(this, intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Plugin language resources are refreshed before the framework applies the new
        // configuration.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
