/*
 * Drives the account-setup login form: it finds the email, password, user, domain and button views
 * inside a given layout, listens to their text and clicks, and keeps visibility, hints and button
 * enablement in step with what the user has typed. Each keystroke runs validateFields, which
 * re-derives the OAuth2, auth-code and Petal-mail modes from the address and then shows or hides
 * the password box and enables the login buttons. Clicks push those modes into the hosting
 * Activity, which must implement Callback, before asking it to advance. initAndSetViews must run
 * before any other method, because every view field is null until then.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.PetalMailHelper;
import com.android.email.activity.UiUtilities;
import com.android.email.oauth20.OAuth2Utils;
import com.android.emailcommon.VendorPolicyLoader;
import com.android.mail.utils.HwMultiWindowHelper;
import com.android.mail.utils.Utils;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.email.utils.SetupUtil;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailmdm.MdmPolicyManager;
import com.huawei.hms.framework.network.grs.GrsApi;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.mail.ui.widget.EmailAutoCompleteTextView;
import com.huawei.mail.utils.CommonHelper;
import com.huawei.mail.utils.DoubleClickUtil;
import com.huawei.uikit.hwcolumnsystem.widget.HwColumnSystem;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * class LoginViewsProcessor for process logic of the login views
 */
public class LoginViewsProcessor implements TextWatcher, View.OnClickListener {
    /**
     * Log tag
     */
    private static final String LOGIN_VIEWS_PROCESSOR = "LoginViewsProcessor";

    /**
     * Caller Activity which implements this callback should be able to
     * advance from the previous step, save changes to the prefs provider, etc.
     */
    public interface Callback extends AccountSetupFragment.Callback {
        /**
         * Enables/disables auto-get authcode login.
         *
         * @param qqAutoGetAuthCode true if qq auto-get authcode needed.
         */
        void setIsQqAutoGetAuthCode(boolean qqAutoGetAuthCode);

        /**
         * Enables/disables auto-get authcode login.
         *
         * @param sinaAutoGetAuthCode true if sina auto-get authcode needed.
         */
        void setIsSinaAutoGetAuthCode(boolean sinaAutoGetAuthCode);

        /**
         * Enables/disables auto-get authcode login.
         *
         * @param neteaseAutoGetAuthCode true if netease auto-get authcode needed.
         */
        void setIsNeteaseAutoGetAuthCode(boolean neteaseAutoGetAuthCode);

        /**
         * Set boolean for judging whether support OAuth2
         *
         * @param supportOAuth true if OAuth2 login is supported.
         */
        void setIsSupportOAuth20(boolean supportOAuth);
    }

    /**
     * Host screen; it supplies resources and window size, and is cast to Callback and to
     * SetupDataFragment.SetupDataContainer when it implements them.
     */
    private Activity mActivity;
    /**
     * Set by the last login or manual-setup click and read through isManualSetup, so the host can
     * tell which path started the next step.
     */
    private boolean mManualSetup = false;
    private EmailAutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private EditText mUserView;
    private EditText mDomainView;
    private Button mManualSetupView;
    private Button mLoginView;
    private RelativeLayout mPasswordContainer;
    /**
     * Whether the password should start unmasked, as restored from the saved instance state in
     * setViews.
     */
    private boolean mShowPassWordInInitial = false;
    private HwCustAccountSetupBasics mCust = (HwCustAccountSetupBasics) HwCustUtils.createObj(
            HwCustAccountSetupBasics.class, new Object[0]);
    /**
     * Path part of the auth-code help page, set by showSpecialSufixNote; getGlobalUrlDomain
     * appends it to the help service base URL.
     */
    private String mAuthCodeLink;
    private ImageView mClearTextButton;
    private Button mGetAuthCodeHelpView;
    private TextView mAuthCodeHelpNote;
    private Button mAutoGetAuthCodeView;
    private Button mManualGetAuthCodeView;

    // Configures whether the supported mail support CMCC automail SDK or not. FALSE: not support.
    private boolean mIsNeedStartCMCCEmail = false;

    // Indicates whether the mail supports OAuth2 or not
    private boolean mIsSupportOAuth2 = false;

    // Indicates login type using auth code
    private boolean mIsAuthcodeLogin = false;
    /**
     * True when the typed address qualifies for the Petal mail feature, which makes
     * hidePasswordEditTextView hide the password box.
     */
    private boolean mIsPetalMailLogin = false;

    /**
     * Created once by initGrsBaseInfo and reused; only its country is refreshed on later calls.
     */
    private GrsBaseInfo mGrsBaseInfo = null;

    private String mTmpSuffix = "";

    // Indicates the auth code is entered manually
    private boolean mIsManualInputAuthCode;

    /**
     * True when the address is typed freely rather than prefilled from a preset suffix; only then
     * does validateFields adapt the UI to the typed suffix.
     */
    private boolean mIsDefaultAccountInput = false;
    private boolean mIsEasAccount;

    /**
     * Base URL from GrsApi, or the configured default when GrsApi returns null.
     */
    private String mHelpServiceUrl;

    public LoginViewsProcessor(Activity activity) {
        mActivity = activity;
    }

    /**
     * setIsEasAccount has to come first, because initViews picks the suggestion suffixes by
     * account type, and initViews has to come before setViews, which wires listeners onto the
     * views it finds.
     */
    public void initAndSetViews(boolean isEasAccount, View view, boolean isDefaultAccountInput,
            Bundle savedInstanceState) {
        setIsEasAccount(isEasAccount);
        initViews(view, isDefaultAccountInput);
        setViews(view, savedInstanceState);
    }

    /**
     * Replaces the domain suggestions offered by the email dropdown with the given suffix string.
     */
    public void refreshEmailViewSuffixes(String suffixStr) {
        mEmailView.refreshData(suffixStr);
    }

    public boolean isManualSetup() {
        return mManualSetup;
    }

    /**
     * Handles the login, manual-setup, auth-code toggle and help-link buttons. Before any switch
     * it checks the policy that may block the typed account, then resets the host's per-provider
     * auto-auth-code flags so that only the branch taken can turn one of them on.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // The two auth-code toggle buttons skip the double-click guard, so the user can switch
        // between them quickly; every other button ignores a second fast click on the same id.
        if (viewId == R.id.auto_get_auth_code || viewId == R.id.manual_get_auth_code) {
            // double Click check not needed.
        } else if (DoubleClickUtil.isDoubleClick(viewId)) {
            return;
        }
        String email = getEmail();
        // A blocked address closes the whole setup screen instead of proceeding.
        if (MdmPolicyManager.getInstance().isAccountAdditionDisabled(email)) {
            HwUtils.showToastShort(mActivity, R.string.mdm_prohibits_add_specfic_account);
            mActivity.finish();
            return;
        }
        // Without a Callback host there is nowhere to push the flags, so the click does nothing.
        if (!(mActivity instanceof Callback)) {
            return;
        }
        Callback callBack = (Callback) mActivity;
        // The QQ flag follows the current auth-code mode, while Sina and NetEase start false and
        // only handleGetAutoCodeEvent may set one of them.
        callBack.setIsQqAutoGetAuthCode(mIsAuthcodeLogin);
        callBack.setIsSinaAutoGetAuthCode(false);
        callBack.setIsNeteaseAutoGetAuthCode(false);
        PetalMailHelper.getInstance().setLoginPetalMailState(false);
        switch (viewId) {
            case R.id.login:
                mManualSetup = false;
                // A normal login passes on the OAuth2 support found by the last validateFields
                // run, while a manual setup always turns OAuth2 off.
                callBack.setIsSupportOAuth20(mIsSupportOAuth2);
                callBack.onNextButton();
                break;
            case R.id.manual_setup:
                mManualSetup = true;
                callBack.setIsSupportOAuth20(false);
                callBack.onNextButton();
                EmailBigDataReport.reportWithoutData(1069);
                break;
            case R.id.manual_get_auth_code:
                // Recording the manual choice keeps adjustUiBasedOnSuffix from switching back to
                // auth-code mode as the user keeps typing a qq.com address.
                mIsManualInputAuthCode = true;
                showManualLoginStatus();
                mEmailView.dismissDropDown();
                break;
            case R.id.auto_get_auth_code:
                mIsManualInputAuthCode = false;
                showAuthcodeLoginStatus();
                break;
            case R.id.get_authorization_code:
                handleGetAutoCodeEvent(callBack);
                break;
            default:
                callBack.setIsSupportOAuth20(false);
                break;
        }
    }

    /**
     * The email and user name are trimmed of spaces, while the password is returned as typed;
     * validateFields only warns about leading or trailing password spaces.
     */
    public String getEmail() {
        return mEmailView.getText().toString().trim();
    }

    public String getPassword() {
        return mPasswordView.getText().toString();
    }

    public String getUser() {
        return mUserView.getText().toString().trim();
    }

    public String getDomain() {
        return mDomainView.getText().toString().trim();
    }

    /**
     * Runs for the email, the password and, on Exchange accounts, the user name field, so any edit
     * re-checks the whole form.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        SetupUtil.passwordTypefaceChangeIfNeeded(mPasswordView);
        validateFields();
    }

    /**
     * Credential fields (username/password) validation and Next button behavior.
     * If credentials are valid, we can make the Next button perform "next"; if not,
     * the button behavior is disabled.
     */
    public void validateFields() {
        // Checks the address, derives the login mode from it, then sets password visibility and
        // button states. Order matters: the OAuth2 and Petal flags must be set before
        // hidePasswordEditTextView is read below. An address containing a backslash counts as
        // invalid even if the validator would accept it.
        setClearTextButtonVisibility();

        String email = mEmailView.getText().toString();
        boolean isEmailValid = !email.isEmpty() && !email.contains("\\")
                && AccountSettingsUtils.EMAIL_VALIDATOR.isValid(email.trim());
        if (mIsDefaultAccountInput && !mIsEasAccount) {
            adjustUiBasedOnSuffix(isEmailValid, email);
        }
        // For Exchange only the Office 365 OAuth2 check applies, and the user name field is hidden
        // when OAuth2 is used; Petal mail is not checked here.
        if (mIsEasAccount) {
            mIsSupportOAuth2 = OAuth2Utils.isO365OAuth20Account(email);
            mUserView.setVisibility(mIsSupportOAuth2 ? View.GONE : View.VISIBLE);
        } else {
            mIsSupportOAuth2 = OAuth2Utils.isSupportOAuth20(email);
            mIsPetalMailLogin = PetalMailHelper.isSupportPetalMailFeature(email);
        }

        mPasswordContainer.setVisibility(hidePasswordEditTextView() ? View.GONE : View.VISIBLE);

        boolean passwordFilled = isEmailValid && !TextUtils.isEmpty(mPasswordView.getText())
                || hidePasswordEditTextView(); // OAuth2 don't need password
        mLoginView.setEnabled(passwordFilled);
        // Manual setup needs only a valid address, as the password is entered on a later screen.
        mManualSetupView.setEnabled(isEmailValid);

        // Warn (but don't prevent) if password has leading/trailing spaces
        AccountSettingsUtils.checkPasswordSpaces(mActivity, mPasswordView);

        // Run last so the keyboard action matches the password visibility just decided.
        setEmailViewImeOptions();
    }

    /**
     * Save current state of all views to bundle
     * Save the status of showing password character.
     *
     * @param outState the bundle to save the state into
     */
    public void saveInstanceState(Bundle outState) {
        // Only the password show or hide state is saved; the typed text is left to the views
        // themselves.
        HwUtils.saveShowPasswordLetterStateToBundle(outState,
                HwUtils.isPasswordLetterShown(mPasswordView));
    }

    /**
     * Clear the email and password inputs.
     */
    public void clearInput() {
        // The null check makes this a no-op if called before initViews has found the views.
        if (mEmailView != null && mPasswordView != null) {
            mEmailView.setText("");
            mPasswordView.setText("");
        }
    }

    /**
     * Dismiss the email suggestions dropdown.
     */
    protected void setPopupWindowDropdown() {
        mEmailView.dismissDropDown();
    }

    /**
     * Looks up every view the processor works with by id. For free-form input it loads the
     * supported suffixes, or the Exchange list when mIsEasAccount is set, into the email dropdown.
     */
    private void initViews(View view, boolean isDefaultAccountInput) {
        mEmailView = (EmailAutoCompleteTextView)UiUtilities.getView(view, R.id.account_email);
        mClearTextButton = (ImageView)UiUtilities.getView(view, R.id.clear_text);
        mPasswordContainer = UiUtilities.getView(view, R.id.account_password_container);
        mPasswordView = (EditText)UiUtilities.getView(view, R.id.account_password);
        mManualSetupView = (Button)UiUtilities.getView(view, R.id.manual_setup);
        mLoginView = (Button)UiUtilities.getView(view, R.id.login);
        mUserView = (EditText)UiUtilities.getView(view, R.id.account_user);
        mDomainView = (EditText)UiUtilities.getView(view, R.id.account_domain);
        mGetAuthCodeHelpView = (Button)UiUtilities.getView(view, R.id.get_authorization_code);
        mAuthCodeHelpNote = (TextView)UiUtilities.getView(view, R.id.authorization_code_note);
        mManualGetAuthCodeView = (Button)UiUtilities.getView(view, R.id.manual_get_auth_code);
        mAutoGetAuthCodeView = (Button)UiUtilities.getView(view, R.id.auto_get_auth_code);
        mIsDefaultAccountInput = isDefaultAccountInput;
        String accountSupportSuffixes = getAccountSupportSuffixes();
        if (!mIsDefaultAccountInput && !TextUtils.isEmpty(accountSupportSuffixes)) {
            mEmailView.refreshData(accountSupportSuffixes);
        }
        handlePwdViewKeyEvent();
    }

    /**
     * Makes the Enter key on the password field act as the login button, but only on key-up and
     * only while login is enabled. Returning false otherwise lets all other keys through.
     */
    private void handlePwdViewKeyEvent() {
        if (mPasswordView == null || mLoginView == null) {
            return;
        }
        mPasswordView.setOnKeyListener((view, keyCode, keyEvent) -> {
            if (mLoginView.isEnabled() && keyEvent.getAction() == KeyEvent.ACTION_UP
                    && keyCode == KeyEvent.KEYCODE_ENTER) {
                mLoginView.performClick();
                return true;
            }
            return false;
        });
    }

    /**
     * Sizes the login button and dropdown, then wires listeners and restores the password mask
     * state. Listeners are added before the preset suffix is written, so writing it already runs
     * validateFields; the suffix-specific calls after setText then override what validation set.
     */
    private void setViews(View view, Bundle savedInstanceState) {
        // Set up listeners for button clicks.
        setLoginButtonWider(mLoginView, 2);
        changePopWindowHeightIfNeeded();
        mManualSetupView.setOnClickListener(this::onClick);
        mLoginView.setOnClickListener(this::onClick);
        mManualGetAuthCodeView.setOnClickListener(this::onClick);
        mAutoGetAuthCodeView.setOnClickListener(this::onClick);
        setEmailViewListener();
        mPasswordView.addTextChangedListener(this);

        updateEasLayout();

        // show save status for whether to show password letter if it's saved
        mShowPassWordInInitial = HwUtils.decideWhetherShowPasswordLetterFromBundle(savedInstanceState);
        SetupUtil.setPasswordEyeListener(view, mPasswordView, true, mShowPassWordInInitial);
        // Clears the saved show-password flag once it has been applied, so it is not reused later.
        HwUtils.saveShowPasswordLetterStateToBundle(savedInstanceState, false);

        // Retrieve and display, if we have it.
        String accountSuffix = getAccountSuffix();
        if (!TextUtils.isEmpty(accountSuffix)) {
            mEmailView.requestFocus();
            if (mCust.getCustEmailConfig()) {
                mCust.setBaseView(view);
                mCust.modifyCustUserNameView(mActivity, mEmailView, accountSuffix);
            } else {
                mEmailView.setText(accountSuffix);
                // For "@qq.com" the bare suffix fails validation, so validateFields first shows
                // the normal login layout, and showAuthcodeLoginStatus below then switches to
                // auth-code mode.
                if (HwUtils.isNetEaseMail(accountSuffix) || accountSuffix.contains("sina.com")) {
                    showSpecialSufixNote(accountSuffix);
                } else if (accountSuffix.contains("qq.com")) {
                    showAuthcodeLoginStatus();
                } else {
                    LogUtils.info(LOGIN_VIEWS_PROCESSOR, "Not QQ, Sina or NetEase mail.");
                }
            }
            // Move the cursor to the first character of the email.
            mEmailView.setSelection(0);
            HwUtils.showSoftInput(mActivity, mEmailView);
        }
        // Free-form input also gets focus and the keyboard, even when no preset suffix exists.
        if (!mIsDefaultAccountInput) {
            mEmailView.requestFocus();
            mEmailView.setSelection(0);
            HwUtils.showSoftInput(mActivity, mEmailView);
        }
        mCust.custForEUDemoVersion(mActivity, view, mIsEasAccount);

        // for login cust
        dealCmccCust(accountSuffix);
    }

    private void setIsEasAccount(boolean isEas) {
        mIsEasAccount = isEas;
    }

    /**
     * Places and sizes the email suggestion dropdown. In landscape it takes half the window width,
     * so a 2000 px window gives a 1000 px dropdown shifted by that half, negatively in RTL, and
     * raised by 50 dp converted with the display density. In portrait it spans the column system's
     * suggested width plus both margins minus the start and end insets; for example 600 + 24 + 24
     * - 16 - 12 = 620 px.
     */
    private void changePopWindowHeightIfNeeded() {
        final boolean isRtl = CommonHelper.isDeviceUsingRtlLanguage(mActivity);
        if (Utils.isLoadLandscapeLayout(mActivity)) {
            int offset = isRtl
                    ? 0 - Utils.getActivityWindowWidth(mActivity) / 2
                    - mActivity.getResources().getDimensionPixelSize(R.dimen.emui_dimens_max_start)
                    : (Utils.getActivityWindowWidth(mActivity) / 2) - (mEmailView.getDropDownHorizontalOffset());
            mEmailView.setDropDownHorizontalOffset(offset);
            final float density = mActivity.getResources().getDisplayMetrics().density;
            mEmailView.setDropDownVerticalOffset((int) (-50.0f * density));
            mEmailView.setDropDownWidth(Utils.getActivityWindowWidth(mActivity) / 2);
            mEmailView.setDropDownBackgroundResource(R.drawable.address_popup_background);
        } else {
            HwColumnSystem hwColumnSystem = new HwColumnSystem(mActivity, 0);
            int suggestWidth = hwColumnSystem.getSuggestWidth();
            int margin = hwColumnSystem.getMargin();
            int startOffset = isRtl
                    ? mActivity.getResources().getDimensionPixelSize(R.dimen.auto_text_drop_down_horizontal_offset)
                    : mActivity.getResources().getDimensionPixelSize(R.dimen.auto_text_margin_start);
            int endOffset = !isRtl
                    ? mActivity.getResources().getDimensionPixelSize(R.dimen.auto_text_drop_down_horizontal_offset)
                    : mActivity.getResources().getDimensionPixelSize(R.dimen.auto_text_margin_start);
            mEmailView.setDropDownHorizontalOffset(0 - startOffset);
            mEmailView.setDropDownWidth(suggestWidth + margin + margin - startOffset - endOffset);
        }

        // In up-down split-screen the dropdown is capped at 80 dp so it fits the shorter window.
        if (HwMultiWindowHelper.isUpDownMultiWindowMode(mActivity)) {
            final float density = mActivity.getResources().getDisplayMetrics().density;
            mEmailView.setDropDownHeight((int) (80.0f * density));
        }
    }

    /**
     * Empty when the host is not a setup-data container or returns no setup data, so callers fall
     * back to an empty string.
     */
    private Optional<SetupDataFragment> getSetupData() {
        if (mActivity != null && mActivity instanceof SetupDataFragment.SetupDataContainer) {
            SetupDataFragment setupDataFragment =
                    ((SetupDataFragment.SetupDataContainer) mActivity).getSetupData();
            return Optional.ofNullable(setupDataFragment);
        }
        return Optional.empty();
    }


    private String getAccountSuffix() {
        Optional<SetupDataFragment> setupDataOptional = getSetupData();
        if (setupDataOptional.isPresent()) {
            return setupDataOptional.get().getEmailDefaultSuffixValue();
        }
        return "";
    }

    /**
     * Exchange accounts always use the fixed Exchange suffix list from resources, whatever the
     * setup data holds.
     */
    private String getAccountSupportSuffixes() {
        if (mIsEasAccount) {
            return mActivity.getString(R.string.account_setup_account_type_exchange_support_suffixes);
        }
        Optional<SetupDataFragment> setupDataOptional = getSetupData();
        if (setupDataOptional.isPresent()) {
            return setupDataOptional.get().getEmailSupportSuffixes();
        }
        return "";
    }

    /**
     * Sets the window's soft-input mode to always hidden rather than dismissing the keyboard
     * directly; a null activity or window is ignored.
     */
    private void hideSoftInupt(Activity activity) {
        if (activity != null) {
            final Window window = activity.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
    }

    /**
     * Set the mEmailView IME options based on whether the password field is hidden.
     */
    private void setEmailViewImeOptions() {
        // The selection is saved first because changing IME options and single-line mode can move
        // the cursor. getSelectionStart returns -1 when there is no selection, so it is clamped to
        // 0 on restore.
        Optional<Integer> selectStart = Optional.of(mEmailView.getSelectionStart());
        // With the password hidden the email is the last field, so the keyboard shows Done;
        // otherwise it shows Next to move to the password.
        mEmailView.setImeOptions(
                hidePasswordEditTextView() ? EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | EditorInfo.IME_ACTION_DONE : EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | EditorInfo.IME_ACTION_NEXT);
        mEmailView.setSingleLine(hidePasswordEditTextView());
        mEmailView.setSelection(selectStart.get() < 0 ? 0 : selectStart.get());
    }

    /**
     * Only for Exchange: chooses the vendor-dependent title, shows the user name field and makes
     * its edits re-run validateFields.
     */
    private void updateEasLayout() {
        if (!mIsEasAccount) {
            return;
        }
        final boolean alternateStrings = VendorPolicyLoader.getInstance(mActivity)
                .useAlternateExchangeStrings();
        mActivity.setTitle(alternateStrings ? R.string.account_setup_basics_exchange_title_alternate
                : R.string.account_setup_basics_exchange_title);

        if (mCust != null) {
            mCust.setHintdomainUsername(mActivity, mDomainView, mUserView);
        }
        mUserView.setVisibility(View.VISIBLE);
        // We need to validate the data in the user name field.
        mUserView.addTextChangedListener(this);
    }

    /**
     * Wraps a string resource in a span fixed at 16 dip, since the second AbsoluteSizeSpan
     * argument marks the size as dip; used so password hints keep one size.
     */
    private SpannableString setCustomHint(int resid){
        SpannableString ss = new SpannableString(mActivity.getResources().getString(resid));
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(16, true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * For NetEase or sina.com suffixes it fills the note with the provider's name, stores that
     * provider's help-link path in mAuthCodeLink and shows the help button. Other suffixes get the
     * plain password hint and leave the note untouched.
     */
    private void showSpecialSufixNote(String emailSufix) {
        String note = "";
        Context context = mActivity;
        int authHint = R.string.authcode_or_password;

        if (HwUtils.isNetEaseMail(emailSufix)) {
            note = String.format(Locale.ENGLISH,
                    context.getResources().getString(R.string.account_setup_basics_authcode_note),
                    context.getResources().getString(R.string.email_login_netease));
            // Get Auth code url path for net ease; the base url is added when the link is opened
            mAuthCodeLink = HwUtils.getConfigByKey(context, R.string.help_url_netease_for_grs);
            mGetAuthCodeHelpView.setText(R.string.authcode_login);
        } else if (emailSufix.contains("sina.com")) {
            note = String.format(Locale.ENGLISH,
                    context.getResources().getString(R.string.account_setup_basics_authcode_note),
                    context.getResources().getString(R.string.email_login_sina));
            // Get Auth code url path for sina; the base url is added when the link is opened
            mAuthCodeLink = HwUtils.getConfigByKey(context, R.string.help_url_sina_for_grs);
            mGetAuthCodeHelpView.setText(R.string.authcode_login);
        } else {
            authHint = R.string.account_setup_basics_password_label;
        }

        if (!TextUtils.isEmpty(note)) {
            mAuthCodeHelpNote.setText(note);
            setAuthorizationCodeLinkVisible();
            mPasswordView.setHint(setCustomHint(authHint));
        }

        mPasswordView.setHint(setCustomHint(authHint));
    }

    /**
     * Auth-code mode hides the password and manual setup and offers the manual-input toggle. Login
     * is enabled at once because no password is required in this mode.
     */
    private void showAuthcodeLoginStatus() {
        mIsAuthcodeLogin = true;
        mPasswordContainer.setVisibility(View.GONE);
        mManualSetupView.setVisibility(View.GONE);
        mManualGetAuthCodeView.setVisibility(View.VISIBLE);
        mAutoGetAuthCodeView.setVisibility(View.GONE);
        mLoginView.setText(R.string.authcode_login);
        mLoginView.setEnabled(true);

        String note = String.format(Locale.ENGLISH,
                mActivity.getResources().getString(R.string.account_setup_basics_authcode_note),
                mActivity.getResources().getString(R.string.email_qq));
        mAuthCodeHelpNote.setText(note);
        mAuthCodeHelpNote.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to password entry for auth-code addresses, with both buttons disabled until input
     * arrives. Clearing the password fires afterTextChanged, so validateFields recomputes the
     * button states from the current address.
     */
    private void showManualLoginStatus() {
        mIsAuthcodeLogin = false;
        mPasswordContainer.setVisibility(View.VISIBLE);
        mManualSetupView.setVisibility(View.VISIBLE);
        mManualSetupView.setEnabled(false);
        mLoginView.setText(R.string.log_in_action);
        mLoginView.setEnabled(false);

        mAutoGetAuthCodeView.setVisibility(View.VISIBLE);
        mManualGetAuthCodeView.setVisibility(View.GONE);

        mPasswordView.setText("");
        SpannableString ss = setCustomHint(R.string.authcode_or_password_or_dependent_password);
        mPasswordView.setHint(ss);
    }

    /**
     * True for OAuth2, auth-code or Petal mail login, the three modes that need no password typed
     * here.
     */
    private boolean hidePasswordEditTextView() {
       return mIsSupportOAuth2 || mIsAuthcodeLogin || mIsPetalMailLogin;
    }
    /**
     * When suffix like QQ or NetEase changed, the UI is adjusted accordingly.
     *
     * @param isEmailValid true if email is valid, false otherwise.
     * @param email the input email.
     *
     */
    private void adjustUiBasedOnSuffix(boolean isEmailValid, String email) {
        // An invalid address resets everything auth-code related, so a partly typed or deleted
        // address falls back to the plain password layout.
        if (!isEmailValid) {
            mGetAuthCodeHelpView.setVisibility(View.GONE);
            mAuthCodeHelpNote.setVisibility(View.GONE);

            mIsAuthcodeLogin = false;
            mPasswordContainer.setVisibility(hidePasswordEditTextView() ? View.GONE : View.VISIBLE);
            mManualSetupView.setVisibility(View.VISIBLE);
            mManualGetAuthCodeView.setVisibility(View.GONE);
            mLoginView.setText(R.string.log_in_action);

            mIsManualInputAuthCode = false;
            mAutoGetAuthCodeView.setVisibility(View.GONE);
            return;
        }

        String suffix = email.substring(email.indexOf("@"));
        LogUtils.info(LOGIN_VIEWS_PROCESSOR, "adjust UI based on suffix: " + suffix);
        if (HwUtils.isNetEaseMail(suffix) || suffix.contains("sina.com")) {
            showSpecialSufixNote(suffix);
            mIsManualInputAuthCode = false;
            mAutoGetAuthCodeView.setVisibility(View.GONE);
            mTmpSuffix = suffix;
        } else if (suffix.contains("qq.com")) {
            // Stays in auth-code mode unless the user has chosen manual input, so further typing
            // does not undo that choice.
            if (!mIsManualInputAuthCode) {
                showAuthcodeLoginStatus();
            }
            mTmpSuffix = suffix;
        } else if (PetalMailHelper.isSupportPetalMailFeature(email)) {
            mPasswordContainer.setVisibility(View.GONE);
            mManualSetupView.setVisibility(View.GONE);
        } else {
            // Any other suffix clears every provider-specific state and mTmpSuffix, giving the
            // normal password login.
            mIsPetalMailLogin = false;
            // Need to reset mIsManualInputAuthCode to false to avoid the
            // AUTOGET_AUTHCODE_VIEW display error when switch to other suffix.
            mIsManualInputAuthCode = false;
            mAutoGetAuthCodeView.setVisibility(View.GONE);
            mTmpSuffix = "";
            LogUtils.info(LOGIN_VIEWS_PROCESSOR, "Not QQ, Sina or NetEase mail.");
            mGetAuthCodeHelpView.setVisibility(View.GONE);
            mAuthCodeHelpNote.setVisibility(View.GONE);

            mIsAuthcodeLogin = false;
            mPasswordContainer.setVisibility(hidePasswordEditTextView() ? View.GONE : View.VISIBLE);
            mManualSetupView.setVisibility(View.VISIBLE);
            mManualGetAuthCodeView.setVisibility(View.GONE);
            mLoginView.setText(R.string.log_in_action);
        }
    }

    /**
     * Set the link for getting specific mail`s authorization code visibile.
     */
    private void setAuthorizationCodeLinkVisible() {
        mGetAuthCodeHelpView.setVisibility(View.VISIBLE);
        mGetAuthCodeHelpView.setOnClickListener(this);
        mAuthCodeHelpNote.setVisibility(View.VISIBLE);
    }

    /**
     * Resize the width of a button, parse window`s width to HwColumn system.
     *
     * @param button the login button
     * @param column the column system type value
     */
    private void setLoginButtonWider(final Button button, int column) {
        // Feeds the window size to the column system and uses its suggested width for the login
        // button. A zero width means the window size is not yet known, so the layout is left
        // unchanged. In landscape with free-form input the form takes half the screen, so 2400 px
        // is treated as 1200 px.
        HwColumnSystem hwColumnSystem = new HwColumnSystem(button.getContext(), column);
        int windowWidth = Utils.getActivityWindowWidth(mActivity);
        if (windowWidth == 0) {
            LogUtils.warn(LOGIN_VIEWS_PROCESSOR,
                    "window width obtained is 0, return directly!");
            return;
        }
        LogUtils.info(LOGIN_VIEWS_PROCESSOR,"windowWidth:" + windowWidth);
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        if (Utils.isLoadLandscapeLayout(mActivity) && mIsDefaultAccountInput) {
            windowWidth = windowWidth / 2;
        }
        hwColumnSystem.updateConfigation(button.getContext(), windowWidth, dm.heightPixels, dm.density);
        mLoginView.getLayoutParams().width = hwColumnSystem.getSuggestWidth();
    }

    /**
     * Builds the full help URL by asking GrsApi for the help service base, falling back to the
     * configured default, and appending mAuthCodeLink as stored by showSpecialSufixNote. The
     * GrsApi call is synchronous and runs on the calling thread.
     */
    private String getGlobalUrlDomain() {
        initGrsBaseInfo();
        GrsApi.grsSdkInit(mActivity.getApplicationContext(), mGrsBaseInfo);
        mHelpServiceUrl = GrsApi.synGetGrsUrl("com.huawei.cloud.email", "helpService");
        if (mHelpServiceUrl == null) {
            LogUtils.warn(LOGIN_VIEWS_PROCESSOR,
                    " Grs help url is null");
            mHelpServiceUrl = HwUtils.getConfigByKey(mActivity, R.string.help_service_default_url);
        }
        return mHelpServiceUrl + mAuthCodeLink;
    }

    /**
     * Creates the base info only once but sets the country on every call. It comes from the device
     * region property, defaulting to "CN", and is upper-cased, so "cn" becomes "CN".
     */
    private void initGrsBaseInfo() {
        if (mGrsBaseInfo == null) {
            mGrsBaseInfo = new GrsBaseInfo();
            mGrsBaseInfo.setAppName("email");
        }
        // Gets the information about the country where the device is located.
        String ser = SystemPropertiesEx.get("ro.product.locale.region", "CN");
        ser = ser.toUpperCase(Locale.ENGLISH);
        mGrsBaseInfo.setSerCountry(ser);
        LogUtils.info(LOGIN_VIEWS_PROCESSOR, " Grs Country is = " + ser);
    }

    /***
     * Set email view listener.
     */
    private void setEmailViewListener() {
        mEmailView.addTextChangedListener(this);
        mEmailView.setOnFocusChangeListener((v, hasFocus) -> setClearTextButtonVisibility());
        mClearTextButton.setOnFocusChangeListener((v, hasFocus) -> setClearTextButtonVisibility());
        mClearTextButton.setOnClickListener(v -> mEmailView.setText(""));
    }

    /**
     * Set email clear text visibility.
     */
    private void setClearTextButtonVisibility() {
        // The button shows only when there is text and either the field or the button itself has
        // focus. Counting the button's own focus keeps it visible while it takes focus from the
        // field.
        String emailText = mEmailView.getText().toString();
        if (TextUtils.isEmpty(emailText)
                || (!mEmailView.hasFocus() && !mClearTextButton.hasFocus())) {
            mClearTextButton.setVisibility(View.GONE);
        } else {
            mClearTextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With free-form input the suffix comes from mTmpSuffix, since no preset exists. NetEase and
     * Sina turn on the host's matching auto-auth-code flag and advance; any other suffix opens the
     * help page in a browser and reports the click.
     */
    private void handleGetAutoCodeEvent(Callback callBack) {
        String emailDefaultSuffixValue = getAccountSuffix();
        if (mIsDefaultAccountInput) {
            emailDefaultSuffixValue = mTmpSuffix;
        }
        if (HwUtils.isNetEaseMail(emailDefaultSuffixValue)) {
            callBack.setIsNeteaseAutoGetAuthCode(true);
            callBack.onNextButton();
        } else if (emailDefaultSuffixValue.contains("sina.com")) {
            callBack.setIsSinaAutoGetAuthCode(true);
            callBack.onNextButton();
        } else {
            Intent intent = new Intent();
            intent.setData(Uri.parse(getGlobalUrlDomain()));
            intent.setAction(Intent.ACTION_VIEW);
            Utils.safeStartActivity(mActivity, intent);
            SetupUtil.reportClickHelpLink(mActivity, mAuthCodeLink);
        }
    }

    private void dealCmccCust(String emailDefaultSuffixValue) {
        mIsNeedStartCMCCEmail = HwUtility.settingExGetInt(mActivity,
                "start_cmcc_automail", 0) == 1;
        if (mIsNeedStartCMCCEmail && "@139.com".equals(emailDefaultSuffixValue)) {
            (new StartCMCCAutoMailHandler()).sendEmptyMessage(0);
            hideSoftInupt(mActivity);
        }
    }

    /**
     * Starts Petal mail sign-in. Without network it shows a toast and stops before any state
     * changes. Otherwise it marks Petal login, clears every other login flag on the host, and
     * continues only if the API reports successful initialisation. Quick login first loads
     * existing accounts off the main thread.
     */
    public void loginPetalMail(boolean isQuickLogin) {
        if (!HwUtils.isNetworkInfoAccessable(mActivity)) {
            // network is unconnected
            HwUtils.showToastLong(mActivity, R.string.notification_failed_tips_ex_toast);
            return;
        }
        PetalMailHelper.getInstance().setLoginPetalMailState(true);
        Callback callback = (Callback) mActivity;
        callback.setIsQqAutoGetAuthCode(false);
        callback.setIsSinaAutoGetAuthCode(false);
        callback.setIsNeteaseAutoGetAuthCode(false);
        callback.setIsSupportOAuth20(false);
        PetalMailHelper.getInstance().initPetalMailApi(result -> {
            if (!result) {
                return;
            }

            if (isQuickLogin) {
                LogUtils.info(LOGIN_VIEWS_PROCESSOR, "startPetalMailLoginActivity isQuickLogin");
                loadExistingAccounts();
            } else {
                startPetalMailLoginActivity(false);
            }
        });
    }

    private void loadExistingAccounts() {
        // A single-thread pool is shut down right after submit: the queued task still runs, and
        // the thread ends once it finishes. Its result then reaches the UI through runOnUiThread
        // in startPetalMailLoginActivity.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Future<?> future = pool.submit(new Runnable() {
            @Override
            public void run() {
                Map<String, Long> loginAccounts = PetalMailHelper.getInstance().loadAllAccounts();
                startPetalMailLoginActivity(loginAccounts);
            }
        });
        pool.shutdown();
        LogUtils.info(LOGIN_VIEWS_PROCESSOR, "loadExistingAccounts submit " + (future != null));
    }

    /**
     * Sign-in goes through the system account unless some existing account already qualifies for
     * Petal mail; an empty map therefore gives true.
     */
    private void startPetalMailLoginActivity(Map<String, Long> loginAccounts) {
        boolean isLoginSystemAccount = true;
        for (String name : loginAccounts.keySet()) {
            if (PetalMailHelper.isSupportPetalMailFeature(name)) {
                isLoginSystemAccount = false;
                break;
            }
        }
        LogUtils.info(LOGIN_VIEWS_PROCESSOR, "startPetalMailLoginActivity isLoginSystemAccount "
                + isLoginSystemAccount);
        startPetalMailLoginActivity(isLoginSystemAccount);
    }

    /**
     * Builds the sign-in intent for the current address; a null intent only logs. The start is
     * posted to the UI thread because this method can be reached from the background loader.
     */
    private void startPetalMailLoginActivity(boolean isLoginSystemAccount) {
        Intent signInIntent = PetalMailHelper.getInstance().getSignIntent(getEmail(),
                isLoginSystemAccount);
        if (signInIntent == null) {
            LogUtils.error(LOGIN_VIEWS_PROCESSOR, "startPetalMailLoginActivity intent is null");
            return;
        }
        mActivity.runOnUiThread(() -> {
            try {
                mActivity.startActivityForResult(signInIntent, 10000);
            } catch (ActivityNotFoundException e) {
                LogUtils.error(LOGIN_VIEWS_PROCESSOR, "startPetalMailLoginActivity ActivityNotFound");
            } catch (SecurityException e) {
                LogUtils.error(LOGIN_VIEWS_PROCESSOR, "startPetalMailLoginActivity fail");
            }
        });
    }

    /**
     * Only afterTextChanged is used; these two callbacks are required by TextWatcher.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        //not used
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //not used
    }

    /**
     * Handler that starts the CMCC automail activity.
     */
    private class StartCMCCAutoMailHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Re-checks the flag when the message arrives, as it was read when the message was
            // posted.
            if (!mIsNeedStartCMCCEmail) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName("cn.richinfo.automail",
                    "cn.richinfo.automail.ui.activity.TransparentActivity");
            intent.setComponent(comp);
            try {
                PackageManager pm = mActivity.getPackageManager();
                // The activity is started only if the package manager can resolve it; a missing or
                // restricted target is logged rather than thrown.
                if (null != pm.resolveActivity(intent, PackageManager.GET_RESOLVED_FILTER)) {
                    mActivity.startActivity(intent);
                }
            } catch (ActivityNotFoundException notFound) {
                LogUtils.error(LOGIN_VIEWS_PROCESSOR,
                        "can not found cmcc automail's activity.", notFound);
            } catch (SecurityException e) {
                LogUtils.error(LOGIN_VIEWS_PROCESSOR,
                        "can not start cmcc automail's activity, SecurityException.");
            }
        }
    }
}
