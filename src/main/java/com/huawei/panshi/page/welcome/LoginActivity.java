/*
 * Runs a mail sign-in request passed in the launching intent and finishes the activity with a
 * result built from the collected account data. onCreate validates the intent. It then starts
 * either the interactive path (country code, mail host lookup, account picker) or the silent token
 * path through LoginWelcomePresenter. The presenter calls back into the LoginWelcomeView methods
 * here for a birthday, a mail address, an agreement signature or a failure. Sub-screens are
 * launched for a result under four request codes, and onActivityResult routes each code to its
 * handler. Many error paths report a code to the presenter and then call onLoginSuccess, the
 * common exit that sets the result and finishes.
 */
package com.huawei.panshi.page.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.network.networkkit.api.AccountApiImpl;
import com.huawei.hms.network.networkkit.api.AccountInfo;
import com.huawei.hms.network.networkkit.api.AccountSharedPreference;
import com.huawei.hms.network.networkkit.api.AccountSpManager;
import com.huawei.hms.network.networkkit.api.AppContextHolder;
import com.huawei.hms.network.networkkit.api.BaseActivity2;
import com.huawei.hms.network.networkkit.api.BaseUtil;
import com.huawei.hms.network.networkkit.api.BirthdayDialogFragment;
import com.huawei.hms.network.networkkit.api.DomainType;
import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.hms.network.networkkit.api.PackageUtil;
import com.huawei.hms.network.networkkit.api.ResultCallback;
import com.huawei.hms.network.networkkit.api.RomUtil;
import com.huawei.hms.network.networkkit.api.StringUtil;
import com.huawei.hms.network.networkkit.api.StringsUtil;
import com.huawei.hms.network.networkkit.api.UiUtil;
import com.huawei.hms.support.picker.AccountPickerManager;
import com.huawei.hms.support.picker.result.AuthAccountPicker;
import com.huawei.hwidauth.api.ApiStatusResult;
import com.huawei.hwidauth.api.AuthHuaweiId;
import com.huawei.hwidauth.api.HuaweiIdAuthManager;
import com.huawei.mail.api.constants.LoginTypeEnum;
import com.huawei.mail.api.request.SignInRequest;
import com.huawei.mail.api.request.SilentSignInRequest;
import com.huawei.mail.api.response.PetalMailResponse;
import com.huawei.mail.api.response.SignInResponse;
import com.huawei.mail.api.response.SilentSignInResponse;
import com.huawei.panshi.foundation.usecase.UseCase;
import com.huawei.panshi.foundation.usecase.UseCaseHandler;
import com.huawei.panshi.foundation.usecase.UseCaseThreadPoolScheduler;
import com.huawei.panshi.network.usecase.QueryMailHostUseCase;
import com.huawei.panshi.page.agreement.AgreementActivity;
import com.huawei.panshi.page.agreement.ClickSpan;
import com.huawei.panshi.page.agreement.CustomMessageDialog;
import com.huawei.panshi.page.agreement.MailWebViewActivity;
import com.huawei.panshi.page.agreement.PetalMailAgreementUtils;
import com.huawei.panshi.page.mailaddress.SetEmailAddressActivity;
import com.huawei.pluginresources.LanguageInstallHelper;
import com.huawei.secure.android.common.intent.IntentUtils;
import com.huawei.secure.android.common.intent.SafeBundle;
import com.huawei.secure.android.common.intent.SafeIntent;

/**
 * 登录界面
 *
 */
public class LoginActivity extends BaseActivity2 implements LoginWelcomeView {
    private static final String TAG = "PetalMailLogin-LoginActivity";

    /**
     * 拉华为账号画面
     */
    private static final int ACCOUNT_PICKER_REQUEST_CODE = 0x10005;

    /**
     * 设置邮箱地址画面
     */
    private static final int SET_MAIL_ADDRESS_REQUEST_CODE = 0x10003;

    /**
     * 拉系统账号画面
     */
    private static final int LOCAL_PICKER_REQUEST_CODE = 0x10002;

    /**
     * 协议签署画面
     */
    private static final int SIGN_AGREEMENT_REQUEST_CODE = 0x10001;

    /**
     * Random id generated once per activity instance; it is given to the presenter constructor and
     * again to queryCountryCode, so both refer to the same request.
     */
    private String requestId = BaseUtil.randomUuid();

    /**
     * Created in onCreate only after the application context check passes; many methods here
     * dereference it without a null check, so they must not run before onCreate assigns it.
     */
    private LoginWelcomePresenter presenter;

    /**
     * Empty response returned by getMailResponse for the interactive path; onLoginSuccess fills in
     * its mail address, servers, token and account attribute just before finishing.
     */
    private SignInResponse signInResponse = new SignInResponse.Builder().build();

    /**
     * Empty response for the silent path; onLoginSuccess fills in its token and servers when
     * getMailResponse selects it.
     */
    private SilentSignInResponse silentSignInResponse = new SilentSignInResponse.Builder().build();

    /**
     * "CN" in any case picks the user-agreement strings, and any other country picks the
     * user-terms strings. Both go into the shared template as agreement text, then title.
     * countryCode must not be null, because equalsIgnoreCase is called on it.
     */
    private String buildUserAgreementTips(String countryCode) {
        String userTipsAgreementTitle;
        String userTipsAgreement;
        if (countryCode.equalsIgnoreCase("CN")) {
            userTipsAgreementTitle = getString(com.huawei.petalmail.R.string.mail_service_user_agreement);
            userTipsAgreement = getString(com.huawei.petalmail.R.string.mail_user_agreement);
        } else {
            userTipsAgreementTitle = getString(com.huawei.petalmail.R.string.mail_service_petal_user_terms);
            userTipsAgreement = getString(com.huawei.petalmail.R.string.mail_service_user_terms);
        }
        return getString(com.huawei.petalmail.R.string.mail_update_agreement_approve_content_tips, userTipsAgreement,
            userTipsAgreementTitle);
    }

    /**
     * Fills the same template as buildUserAgreementTips with the notice-agreement text and title;
     * used for sign code 2.
     */
    private String buildNoticeAgreementTips() {
        String noticeAgreement = getString(com.huawei.petalmail.R.string.mail_notice_agreement);
        String noticeAgreementTitle = getString(com.huawei.petalmail.R.string.mail_service_notice_agreement);
        return getString(com.huawei.petalmail.R.string.mail_update_agreement_approve_content_tips, noticeAgreement,
            noticeAgreementTitle);
    }

    /**
     * Every rejection reports error code 2 with a reason and calls onLoginSuccess, which finishes
     * the activity. A false return therefore means the activity is already closing. The sign-in
     * type is stored in the presenter before it is checked.
     */
    private boolean checkSignInIntent() {
        Intent requestIntent = getIntent();
        SafeIntent safeIntent = new SafeIntent(requestIntent);

        String signIntype = safeIntent.getStringExtra("GET_ACCESS_TOKEN_TYPE");
        presenter.setSignInStatus(signIntype);

        // Only "1" or "2" pass. A missing extra is null, fails both comparisons and is rejected;
        // for example, "3" produces "signIn type is error 3".
        if (!"1".equalsIgnoreCase(signIntype)
            && !"2".equals(signIntype)) {
            presenter.reportError(2,
                "signIn type is error " + signIntype);
            onLoginSuccess();
            return false;
        }

        // 从intent中取登录请求对象
        Parcelable parcelable = safeIntent.getParcelableExtra("SIGNIN_REQUEST");
        // The extra may be a SignInRequest, a SilentSignInRequest or neither; when it is neither,
        // no field checks run and the method returns true.
        if (parcelable instanceof SignInRequest) {
            SignInRequest signInRequest = (SignInRequest) parcelable;

            // 判断ClientId是否为空
            if (StringUtil.isEmpty(signInRequest.getClientId())) {
                presenter.reportError(2, "clientId is empty");
                onLoginSuccess();
                return false;
            }

            // 判断DeviceId是否为空
            if (StringUtil.isEmpty(signInRequest.getDeviceId())) {
                presenter.reportError(2, "deviceId is empty");
                onLoginSuccess();
                return false;
            }

            // 判断mailAddress是否非法
            if (!StringUtil.isEmpty(signInRequest.getMailAddress())
                && !StringsUtil.isValidEmail(signInRequest.getMailAddress())) {
                // Reached only for a non-empty address that fails the format check; an empty
                // address is allowed on the interactive path.
                presenter.reportError(2, "mail address is invalid");
                onLoginSuccess();
                return false;
            }

            // 判断loginType是否为none
            if (signInRequest.getLoginType() == LoginTypeEnum.LOGIN_NONE) {
                presenter.reportError(2, "loginType is invalid");
                onLoginSuccess();
                return false;
            }
        }

        if (parcelable instanceof SilentSignInRequest) {
            SilentSignInRequest silentSignInRequest = (SilentSignInRequest) parcelable;

            // 判断mailAddress是否为空
            if (StringUtil.isEmpty(silentSignInRequest.getMailAddress())) {
                presenter.reportError(2, "mail address is empty");
                onLoginSuccess();
                return false;
            }

            // 判断mailAddress是否合法
            if (!StringsUtil.isValidEmail(silentSignInRequest.getMailAddress())) {
                presenter.reportError(2, "mail address is invalid");
                onLoginSuccess();
                return false;
            }

            // For silent sign-in the address must match an account saved on this device. The found
            // record is handed to the presenter; a missing record rejects the request.
            AccountSpManager accountSpManager = AccountSpManager.getInstance();

            // 根据mailAddress查找用户信息
            AccountSharedPreference accountItem = accountSpManager.findAccount(silentSignInRequest.getMailAddress());

            if (accountItem == null) {
                presenter.reportError(2, "get mail address fail need login");
                onLoginSuccess();
                return false;
            }

            presenter.setAccountInfo(accountItem);
        }

        return true;
    }

    /**
     * Called once from onCreate. The presenter's isSignedIn flag selects startSignIn, and
     * otherwise startSilentSignIn runs. getMailResponse checks the same flag, so the response type
     * matches the path taken.
     */
    private void startSignInFlow() {
        if (!checkSignInIntent()) {
            return;
        }

        if (presenter.isSignedIn()) {
            startSignIn();

        } else {
            startSilentSignIn();
        }
    }

    /**
     * Builds a non-cancelable dialog whose only button hides loading, clears managed dialogs and
     * finishes through onLoginSuccess, so dismissing it ends the login. A title of 0 means no
     * title, and nothing is shown if the activity is already finishing. It must run on the UI
     * thread; showDialog and onLoginFailed post to it.
     */
    public void showErrorDialog(int title, int message, int buttonText) {
        NetworkLogger.i(TAG, " enter viewShowErrorDialog ", true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
            UiUtil.getDialogThemeId(this));
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideLoading();
                cleanUpAllDialogs();
                onLoginSuccess();
            }
        });
        builder.setCancelable(false);
        if (!isFinishing()) {
            AlertDialog alertDialog = builder.create();
            UiUtil.setBottomDisplayDialog(alertDialog);
            addManagedDialog(alertDialog);
            UiUtil.setLayoutInDisplayCutout(alertDialog);
            alertDialog.show();
        }
    }

    @Override
    public PetalMailResponse getMailResponse() {
        if (presenter.isSignedIn()) {
            return signInResponse;
        } else if (presenter.isSignInRequired()) {
            return silentSignInResponse;
        } else {
            return signInResponse;
        }
    }

    @Override
    public void onLoginFailed() {
        NetworkLogger.i(TAG, " loginError:enter showCommonError ", true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                int title = 0;
                int message = com.huawei.petalmail.R.string.petal_mail_common_unable_get_data;
                int buttonText = com.huawei.petalmail.R.string.mail_common_known;
                showErrorDialog(title, message, buttonText);
            }
        });
    }

    @Override
    public void onNeedBirthday() {
        NetworkLogger.i(TAG, " enter jumpSetBirthdayDialog ", true);
        presenter.sendAnalyticsEvent("PETAL_MAIL_SDK_SIGNIN", "jumpSetBirthdayDialog",
            0, "enter SetBirthdayDialog", BaseUtil.randomUuid());
        AlertDialog.Builder birthdayDialog = buildBirthdayDialog(LoginActivity.this);
        if (birthdayDialog != null && !isFinishing()) {
            AlertDialog alertDialog = birthdayDialog.create();
            UiUtil.setLayoutInDisplayCutout(alertDialog);
            alertDialog.show();
        }
    }

    @Override
    public void onNeedMailAddress() {
        NetworkLogger.i(TAG, " enter jumpSetMailAddressActivity ", true);
        SafeIntent intent = new SafeIntent(new Intent());
        intent.setClass(LoginActivity.this, SetEmailAddressActivity.class);
        intent.setPackage(PackageUtil.getPackageName(LoginActivity.this));

        intent.putExtra("anonymousInfo", presenter.anonymousInfo);
        AccountInfo accountParams = presenter.buildAccountParams();
        intent.putExtra("userId", accountParams.getUid());
        intent.putExtra("countryCode", accountParams.getRegCountry());
        intent.putExtra("siteDomain", accountParams.getSessionTicket());
        intent.putExtra("token", accountParams.getAccessToken());

        IntentUtils.safeStartActivityForResultStatic(LoginActivity.this, intent, SET_MAIL_ADDRESS_REQUEST_CODE);
        overridePendingTransition(0, 0);
    }

    public void dismissProgressDialog() {
        NetworkLogger.i(TAG, " dismissProgressDialog ", true);
        super.hideLoading();
    }

    public void showProgressDialog() {
        NetworkLogger.i(TAG, " showProgressDialog ", true);
        super.showLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NetworkLogger.i(TAG, " enter onActivityResult requestCode = " + requestCode, true);
        if (requestCode == LOCAL_PICKER_REQUEST_CODE) {
            handlePickerLoginResult(data);
        } else if (requestCode == ACCOUNT_PICKER_REQUEST_CODE) {
            handleUniteIdLoginResult(data);
        } else if (requestCode == SET_MAIL_ADDRESS_REQUEST_CODE) {
            this.handleSetMailAddressResult(resultCode, data);
        } else if (requestCode == SIGN_AGREEMENT_REQUEST_CODE && resultCode == -1) {
            presenter.setAccountSignFlag(1);
            presenter.startMailService();
        } else if (requestCode == SIGN_AGREEMENT_REQUEST_CODE) {
            presenter.reportError(113, "user cancel agreement");
            onLoginSuccess();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Refreshes language resources before the base class handles the configuration change.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NetworkLogger.i(TAG, "LoginActivity  onCreate. ", true);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            if (AppContextHolder.getInstance().getContext() == null) {
                NetworkLogger.e(TAG, "ApplicationContext is null", true);
                finish();
                return;
            }
            // The presenter must exist before startSignInFlow, because intent validation writes
            // the sign-in type and account into it.
            presenter = new LoginWelcomePresenter(this, requestId);
            PackageUtil.getActivityPackageName(this);
            startSignInFlow();
        } catch (Exception e) {
            NetworkLogger.e(TAG, "LoginActivity onCreate fail", true);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        NetworkLogger.i(TAG, " enter onDestroy ", true);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        NetworkLogger.i(TAG, " enter LoginActivity  onResume.", true);
        super.onResume();
    }

    /**
     * The interactive path starts with a country-code query keyed by requestId. The spinner is
     * scheduled 1.5 s later, so it appears only if the activity is not paused by then.
     */
    public void startSignIn() {
        NetworkLogger.i(TAG, " get SignIn. ", true);
        showProgressDelayed(1500L);
        presenter.queryCountryCode(requestId);
    }

    /**
     * The silent path asks the presenter for an access token directly, with the same delayed
     * spinner as startSignIn.
     */
    public void startSilentSignIn() {
        NetworkLogger.i(TAG, " get SilentIn. ", true);
        showProgressDelayed(1500L);
        presenter.requestAccessToken();
    }

    @Override
    public void showDialog(final int title, final int message, final int buttonText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                showErrorDialog(title, message, buttonText);
            }
        });
    }

    /**
     * RESULT_OK clears the need-address flag, passes the returned "mailAddr" extra to
     * presenter.setAccessToken and restarts the mail service. A cancel or code 11000 reports 111
     * and finishes. Code 11006 reports 111 and shows the child-account dialog, whose button
     * finishes. Any other code goes to failWithError with 111.
     */
    public void handleSetMailAddressResult(int resultCode, Intent intent) {
        NetworkLogger.i(TAG, "jumpSetMailAddressActivity result resultCode = " + resultCode, true);
        if (resultCode == Activity.RESULT_OK) {
            presenter.setNeedMailAddress(0);
            presenter.setAccessToken(intent.getStringExtra("mailAddr"));
            presenter.startMailService();
        } else if (resultCode == Activity.RESULT_CANCELED) { // 用户卸载HMS导致登录失败
            NetworkLogger.i(TAG, "set petal mail address failed: resultCode " + "= 0", true);
            presenter.reportError(111,
                "set petal mail address failed:user uninstall hms");
            onLoginSuccess();
        } else if (resultCode == 11000) { // 用户点击取消导致登录失败
            NetworkLogger.i(TAG, "set petal mail address failed: user cancel ", true);
            presenter.reportError(111,
                "set petal mail address failed:user cancel");
            onLoginSuccess();
        } else if (resultCode == 11006) { // 儿童账号弹窗
            presenter.reportError(111,
                "set petal mail address failed:lack of four elements");
            showDialog(com.huawei.petalmail.R.string.mail_children_account,
                com.huawei.petalmail.R.string.mail_account_invalid,
                com.huawei.petalmail.R.string.mail_common_known);
        } else {
            NetworkLogger.i(TAG, "set petal mail address failed", true);
            presenter.failWithError(111,
                "set petal mail address failed:other error");
        }
    }

    /**
     * Builds the message for sign code 0: the user agreement or terms, chosen by the same "CN"
     * rule as buildUserAgreementTips, plus the notice agreement. The template receives both texts,
     * then both titles. countryCode must not be null.
     */
    private String buildTwoAgreementTips(String countryCode) {
        String noticeAgreement = getString(com.huawei.petalmail.R.string.mail_notice_agreement);
        String noticeAgreementTitle = getString(com.huawei.petalmail.R.string.mail_service_notice_agreement);
        String userTipsAgreementTitle;
        String userTipsAgreement;
        if (countryCode.equalsIgnoreCase("CN")) {
            userTipsAgreementTitle = getString(com.huawei.petalmail.R.string.mail_service_user_agreement);
            userTipsAgreement = getString(com.huawei.petalmail.R.string.mail_user_agreement);
        } else {
            userTipsAgreementTitle = getString(com.huawei.petalmail.R.string.mail_service_petal_user_terms);
            userTipsAgreement = getString(com.huawei.petalmail.R.string.mail_service_user_terms);
        }
        return getString(com.huawei.petalmail.R.string.mail_update_two_agreement_approve_content_tips,
            userTipsAgreement, noticeAgreement, userTipsAgreementTitle, noticeAgreementTitle);
    }

    /**
     * Opens the birthday fragment with the account's token, country, uid and session ticket; the
     * callback passed in decides whether login continues.
     */
    public void showBirthdayFragment(ResultCallback resultCallback) {
        NetworkLogger.i(TAG, " enter showBirthdayFragment ", true);
        AccountInfo accountParams = presenter.buildAccountParams();
        String serviceToken = accountParams.getAccessToken();
        String userID = accountParams.getUid();
        String countryCode = accountParams.getRegCountry();
        String siteDomain = accountParams.getSessionTicket();
        BirthdayDialogFragment dialogFragment = BirthdayDialogFragment.newInstance(this, serviceToken, countryCode,
            userID, siteDomain, resultCallback);
        dialogFragment.show(getFragmentManager(), "TAG_BIRTHDAY_DLG");
    }

    /**
     * Returns null on API level 22 (LOLLIPOP_MR1) and below, so callers must check for null. The
     * dialog cannot be dismissed with back, so the user has to choose set-now or cancel.
     */
    private AlertDialog.Builder buildBirthdayDialog(Activity activity) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                UiUtil.getDialogThemeId(activity));
            final String message = activity.getString(com.huawei.petalmail.R.string.mail_set_birthday_dialog_title);
            final String positiveText = activity.getString(com.huawei.petalmail.R.string.mail_set_now);
            final String negativeText = activity.getString(com.huawei.petalmail.R.string.petal_mail_dialog_cancel);
            builder.setMessage(message);
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NetworkLogger.i(TAG, " click birthdayDialog positive button ", true);
                    showBirthdayFragment(new ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            NetworkLogger.i(TAG, " Set Birthday success ", true);
                            // Clears the need-birthday flag before restarting the mail service.
                            presenter.setNeedBirthday(0);
                            presenter.startMailService();
                        }

                        @Override
                        public void onFailure(Object result) {
                            // The result is cast to Integer. Code 20020009 shows only a toast and
                            // does not end the login. Code 0 is treated as a user cancel: it
                            // reports 112 and finishes. Any other code fails through failWithError
                            // with 112.
                            Integer retCode = (Integer) result;
                            NetworkLogger.e(TAG, "set Birthday fail, code = " + retCode, true);
                            if (retCode == 20020009) {
                                UiUtil.showToast(activity, activity.getString(com.huawei.petalmail.R.string.mail_birthday_not_set_child));
                            } else if (retCode == 0) {
                                // 用户取消
                                NetworkLogger.i(TAG, "Birthday fail: user cancel", true);
                                presenter.reportError(112,
                                    "Birthday fail: user cancel");
                                onLoginSuccess();
                            } else {
                                NetworkLogger.i(TAG, "Birthday fail  retCode = " + retCode, true);
                                presenter.failWithError(112,
                                    "Birthday fail  retCode = " + retCode);
                            }
                        }
                    });
                }
            });
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NetworkLogger.i(TAG, "cancel delete mail action", true);
                    dialog.dismiss();
                    // Cancelling reports 112 and finishes the activity.
                    presenter.reportError(112, "Birthday fail: user cancel by negativeButton");
                    onLoginSuccess();
                }
            });
            builder.setCancelable(false);
            return builder;
        } else {
            return null;
        }
    }

    /**
     * signCode 0 shows both agreements, 1 the user agreement or terms depending on country, and 2
     * the notice agreement. Any other value is logged and no dialog is shown. Confirm passes
     * signCode to updateSignMailAgreement; cancel logs analytics, reports 4 and finishes.
     */
    public void showUpdateAgreementDialog(final int signCode) {
        NetworkLogger.i(TAG, "updateAgreementDialog", true);

        String countryCode = presenter.buildAccountParams().getRegCountry();
        final String confirmText = getString(com.huawei.petalmail.R.string.mail_agreement_dialog_positive_btn);
        final String cancelText = getString(com.huawei.petalmail.R.string.petal_mail_dialog_cancel);
        final String noticeProtocolUserLinkText = getString(com.huawei.petalmail.R.string.mail_service_notice_agreement);
        // Picked by the same "CN" rule as the message builders, so this link text equals the title
        // inserted into the message.
        final String userProtocolUserLinkText = countryCode.equalsIgnoreCase("CN") ? getString(com.huawei.petalmail.R.string.mail_service_user_agreement) : getString(com.huawei.petalmail.R.string.mail_service_petal_user_terms);

        String dialogTitle = "";
        String dialogMessage = "";
        switch (signCode) {
            case 0:
                dialogTitle = getString(com.huawei.petalmail.R.string.mail_update_agreement);
                dialogMessage = buildTwoAgreementTips(countryCode);
                break;
            case 1:
                dialogTitle = countryCode.equalsIgnoreCase("CN") ? getString(com.huawei.petalmail.R.string.mail_update_user_agreement)
                    : getString(com.huawei.petalmail.R.string.mail_update_user_terms);
                dialogMessage = buildUserAgreementTips(countryCode);
                break;
            case 2:
                dialogTitle = getString(com.huawei.petalmail.R.string.mail_update_notice_agreement);
                dialogMessage = buildNoticeAgreementTips();
                break;
            default:
                NetworkLogger.e(TAG, "invalid signCode: " + signCode, true);
                return;
        }

        CustomMessageDialog dialog = new CustomMessageDialog(this);
        dialog.setDialogTitle(dialogTitle);
        dialog.setDialogMessage(dialogMessage);
        dialog.setConfirmText(confirmText);
        dialog.setCancelText(cancelText);
        dialog.setButtonListener(new CustomMessageDialog.ButtonListener() {
            @Override
            public void onConfirm(AlertDialog customDialog) {
                presenter.updateSignMailAgreement(signCode);
            }

            @Override
            public void onCancel(AlertDialog customDialog) {
                NetworkLogger.i(TAG, "update agreement:user cancel", true);
                presenter.sendAnalyticsEvent("PETAL_MAIL_SDK_SIGNIN", "updateAgreementDialog",
                    0, "update agreement:user cancel", BaseUtil.randomUuid());
                presenter.reportError(4, "update agreement:user cancel");
                onLoginSuccess();
            }
        });
        dialog.create();
        // Nothing more happens if the dialog is already showing or the activity is finishing.
        if (dialog.isShowing() || isFinishing()) {
            return;
        }
        addManagedDialog(dialog);
        UiUtil.setLayoutInDisplayCutout(dialog);
        BaseUtil.showDialog(dialog);
        // Link spans are attached after the dialog is shown. Each link opens the in-app web view
        // with an agreement URL built for the device's product region: "noticeAgreement" here and
        // "userAgreement" below.
        dialog.setLinkSpan(noticeProtocolUserLinkText, new ClickSpan(this) {
            @Override
            public void onClick(@NonNull View widget) {
                Context packageContext = LoginActivity.this;
                SafeIntent safeIntent = new SafeIntent(new Intent());
                safeIntent.setClassName(packageContext.getPackageName(), MailWebViewActivity.class.getName());
                safeIntent.putExtra("mail_intent_key_url",
                    PetalMailAgreementUtils.buildAgreementUrl(LoginActivity.this, "noticeAgreement", RomUtil.getProductRegion()));
                startActivity(safeIntent);
            }
        });
        dialog.setLinkSpan(userProtocolUserLinkText, new ClickSpan(this) {
            @Override
            public void onClick(@NonNull View widget) {
                Context packageContext = LoginActivity.this;
                SafeIntent safeIntent = new SafeIntent(new Intent());
                safeIntent.setClassName(packageContext.getPackageName(), MailWebViewActivity.class.getName());
                safeIntent.putExtra("mail_intent_key_url",
                    PetalMailAgreementUtils.buildAgreementUrl(LoginActivity.this, "userAgreement", RomUtil.getProductRegion()));
                startActivity(safeIntent);
            }
        });
    }


    /**
     * A null task fails with -1. On success the returned auth code is exchanged through
     * requestAccessTokenFromAuthCode while progress shows. On failure the task's exception is cast
     * to ApiStatusResult and passed to handleUniteIdFail.
     */
    public void handleUniteIdLoginResult(Intent data) {
        NetworkLogger.i(TAG, "handleUniteIdLoginResult ", true);
        Task authHuaweiIdTask = HuaweiIdAuthManager.parseAuthResultFromIntent(data);

        if (authHuaweiIdTask == null) {
            NetworkLogger.e(TAG, "handleUniteIdLoginResult authHuaweiIdTask is null", true);
            presenter.failWithError(-1, "authHuaweiIdTask is null");
            return;
        }
        if (authHuaweiIdTask.isSuccessful()) {
            AuthHuaweiId authHuaweiId = (AuthHuaweiId) authHuaweiIdTask.getResult();
            if (authHuaweiId != null) {
                showProgressDialog();
                presenter.requestAccessTokenFromAuthCode(authHuaweiId.getCode(), false);
            }
        } else {
            ApiStatusResult result = (ApiStatusResult) authHuaweiIdTask.getException();
            if (result != null) {
                handleUniteIdFail(result);
            }
        }
    }

    /**
     * Codes 2012, 6 and 1107 report 5 and finish at once. Other codes report 7, then finish if
     * sign-in is required, or else show a login-expired dialog whose button finishes. With no
     * result the code stays 0, which takes the second branch.
     */
    private void handleUniteIdFail(ApiStatusResult result) {
        int statusCode = 0;
        String statusMessage = "authHuaweiIdTask exception is null";
        if (result != null) {
            statusCode = result.getStatusCode();
            statusMessage = result.getStatusMessage();
        }
        String errorMsg = "handleUniteIdFail: pickerSdk failed, code = " + statusCode + "; msg = " + statusMessage;
        NetworkLogger.i(TAG, errorMsg, true);

        if (statusCode == 2012
            || statusCode == 6
            || statusCode == 1107) {
            presenter.reportError(5, errorMsg);
            onLoginSuccess();
        } else {
            presenter.reportError(7, errorMsg);
            if (presenter.isSignInRequired()) {
                onLoginSuccess();
            } else {
                showDialog(
                    com.huawei.petalmail.R.string.mail_prompt,
                    com.huawei.petalmail.R.string.mail_login_expire,
                    com.huawei.petalmail.R.string.mail_common_known);
            }
        }
    }

    /**
     * On success it shows progress, stores the picker's account attribute as the login type and
     * exchanges the authorization code through requestAccessTokenFromAuthCode. A null task fails
     * with -1, and other failures go to handleAccountPickerFail.
     */
    void handlePickerLoginResult(Intent data) {
        Task<AuthAccountPicker> authHuaweiIdTask = AccountPickerManager.parseAuthResultFromIntent(data);
        if (authHuaweiIdTask == null) {
            NetworkLogger.e(TAG, "handlePickerLoginResult authHuaweiIdTask is null", true);
            presenter.failWithError(-1, "authHuaweiIdTask is null");
            return;
        }

        NetworkLogger.i(TAG, "handlePickerLoginResult ", true);

        if (authHuaweiIdTask.isSuccessful()) {
            showProgressDialog();
            String accessToken = authHuaweiIdTask.getResult().getAuthorizationCode();
            int accountAttr = authHuaweiIdTask.getResult().getAccountAttr();
            presenter.setLoginType(accountAttr);
            presenter.requestAccessTokenFromAuthCode(accessToken, false);
        } else {
            handleAccountPickerFail(authHuaweiIdTask);
        }
    }

    /**
     * Codes 2012 and 0 report 5 and code 13 reports 6; both cases finish. Anything else reports 7
     * and finishes if sign-in is required, or else shows the generic error through onLoginFailed.
     * A missing exception leaves the code at 0, so it counts as the first case.
     */
    private void handleAccountPickerFail(@NonNull Task<AuthAccountPicker> authHuaweiIdTask) {
        Exception exception = authHuaweiIdTask.getException();
        int statusCode = 0;
        String statusMessage = "authHuaweiIdTask exception is null";
        if (exception != null) {
            statusCode = ((ApiException) exception).getStatusCode();
            statusMessage = exception.getMessage();
        }
        String errorMsg = "handleAccountPickerFail: pickerSdk failed, code = " + statusCode + "; msg = "
            + statusMessage;
        NetworkLogger.i(TAG, errorMsg, true);

        if (statusCode == 2012 || statusCode == 0) {
            presenter.reportError(5, errorMsg);
            onLoginSuccess();
        } else if (statusCode == 13) {
            presenter.reportError(6, errorMsg);
            onLoginSuccess();
        } else {
            presenter.reportError(7, errorMsg);
            if (presenter.isSignInRequired()) {
                onLoginSuccess();
            } else {
                onLoginFailed();
            }
        }
    }

    @Override
    public void onResignAgreement() {
        try {
            Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
            intent.putExtra("noticeGranularity", "noticeForRegisterArea");
            intent.putExtra("countryCode", presenter.buildAccountParams().getRegCountry());
            startActivityForResult(intent, SIGN_AGREEMENT_REQUEST_CODE);

            NetworkLogger.i(TAG, "jumpRegisterAgreementActivity end.", true);
        } catch (ActivityNotFoundException exception) {
            NetworkLogger.e(TAG, "jumpRegisterAgreementActivity ActivityNotFoundException is " + exception.getMessage(), true);
            presenter.failWithError(-1, "jumpRegisterAgreementActivity fail.");
            NetworkLogger.i(TAG, "jumpRegisterAgreementActivity start.", true);
        } catch (Exception exception){
            NetworkLogger.e(TAG, "jumpRegisterAgreementActivity Exception is " + exception.getMessage(), true);
            presenter.failWithError(-1, "jumpRegisterAgreementActivity fail.");
            NetworkLogger.i(TAG, "jumpRegisterAgreementActivity start.", true);
        }
    }

    @Override
    public void onAgreementRequired(int signCode) {
        showUpdateAgreementDialog(signCode);
    }

    /**
     * Posts to uiHandler after delayMillis, and shows loading at that moment only if the activity
     * is not paused. For example, with 1500 ms, a picker screen opened within that time leaves the
     * activity paused and no spinner appears.
     */
    public void showProgressDelayed(final long delayMillis) {
        NetworkLogger.i(TAG, " showProgressDialog " + delayMillis, true);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (paused) {
                    NetworkLogger.i(TAG, "showProgressDialog picker dialog is show", true);
                } else {
                    showLoading();
                }
            }
        }, delayMillis);
    }

    @Override
    public void onCountryCodeReady(final String countryCode) {
        if (StringUtil.isEmpty(countryCode)) {
            presenter.reportError(-1, "jumpAccountPickerActivity: supportCountryCode is empty");
            onLoginSuccess();
            return;
        }

        String siteDomain = presenter.buildAccountParams().getSessionTicket();
        String country = presenter.buildAccountParams().getRegCountry();
        QueryMailHostUseCase.RequestValues requestValues =
            new QueryMailHostUseCase.RequestValues(DomainType.MAIL_GLOBAL_DOMAIN, country, siteDomain);

        new UseCaseHandler(UseCaseThreadPoolScheduler.getInstance()).execute(new QueryMailHostUseCase(),
            requestValues,
            new UseCase.UseCaseCallback() {
                @Override
                public void onError(Bundle errorCode) {
                    NetworkLogger.e(TAG, "QueryMailHostUseCase fail", true);
                    presenter.reportError(8, "QueryMailHostUseCase fail");
                    onLoginSuccess();
                }

                @Override
                public void onSuccess(Bundle response) {
                    SafeBundle bundle = new SafeBundle(response);
                    String hostUrl = bundle.getString("hostUrl");

                    // The SignInRequest is read again from the launching intent. LOGIN_SYSTEM
                    // selects LOCAL_PICKER_REQUEST_CODE and any other login type selects
                    // ACCOUNT_PICKER_REQUEST_CODE. The picker intent built from the country code,
                    // host URL and request is launched under that code. A null request reports 2
                    // and finishes.
                    Intent requestIntent = LoginActivity.this.getIntent();
                    SafeIntent safeIntent = new SafeIntent(requestIntent);
                    SignInRequest signInRequest = (SignInRequest) safeIntent.getParcelableExtra("SIGNIN_REQUEST");
                    if (signInRequest == null) {
                        presenter.reportError(2, "signInRequest is null");
                        onLoginSuccess();
                        return;
                    }
                    int requestCode;
                    if (signInRequest.getLoginType() == LoginTypeEnum.LOGIN_SYSTEM) {
                        requestCode = LOCAL_PICKER_REQUEST_CODE;
                    } else {
                        requestCode = ACCOUNT_PICKER_REQUEST_CODE;
                    }
                    Intent intent = AccountApiImpl.getInstance().getAccountPickerIntent(LoginActivity.this,
                        countryCode,
                        hostUrl,
                        signInRequest);
                    IntentUtils.safeStartActivityForResultStatic(LoginActivity.this, intent, requestCode);
                    overridePendingTransition(0, 0);
                }
            });
    }

    @Override
    public void onLoginSuccess() {
        super.hideLoading();

        PetalMailResponse petalMailResponse = getMailResponse();
        if (petalMailResponse == null) {
            setResult(Activity.RESULT_OK,
                new Intent().putExtra("ERROR_MESSAGE", "petalMailResponse is null"));
            finish();
            return;
        }
        AccountInfo accountInfo = presenter.buildAccountParams();
        if (petalMailResponse instanceof SignInResponse) {
            SignInResponse signInResponse = (SignInResponse) petalMailResponse;
            signInResponse.setRetCode(petalMailResponse.getRetCode());
            signInResponse.setErrorMsg(petalMailResponse.getErrorMsg());
            // 邮箱
            signInResponse.setMailAddress(accountInfo.getMailAddr());
            // imap地址
            signInResponse.setImapServer(accountInfo.getSiteDomain());
            // smtp地址
            signInResponse.setSmtpServer(accountInfo.getSessionId());
            // 访问令牌
            signInResponse.setAccessToken(accountInfo.getAccessToken());
            // 账号属性
            signInResponse.setAccountAttr(accountInfo.getCode());
            setResult(signInResponse.getRetCode(),
                new Intent().putExtra("INTENT_KEY_RESPONSE", signInResponse));
        } else if (petalMailResponse instanceof SilentSignInResponse) {
            // The silent response carries only the token and the two servers, with no mail address
            // or account attribute.
            SilentSignInResponse silentSignInResponse = (SilentSignInResponse) petalMailResponse;
            silentSignInResponse.setRetCode(petalMailResponse.getRetCode());
            silentSignInResponse.setErrorMsg(petalMailResponse.getErrorMsg());
            // 设置Token
            silentSignInResponse.setAccessToken(accountInfo.getAccessToken());
            // imap地址
            silentSignInResponse.setImapServer(accountInfo.getSiteDomain());
            // smtp地址
            silentSignInResponse.setSmtpServer(accountInfo.getSessionId());
            setResult(silentSignInResponse.getRetCode(),
                new Intent().putExtra("INTENT_KEY_RESPONSE", silentSignInResponse));
        }
        finish();
    }
}
