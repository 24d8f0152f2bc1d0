/*
 * Asks the user to sign in again for an account whose login failed. getInstance puts the setup
 * data in a static field and the account id in the arguments; onCreateDialog reads both and picks
 * one of three modes (token revalidation, authorization code, or plain password), which decides
 * which views show and how the positive button is labelled. The positive button either starts an
 * external sign-in flow or writes the typed password into the account and launches the settings
 * check; the negative button cancels and posts a login-failed notification. A static re-login flag
 * and account id are shared with other code through static accessors; the id goes back to -1 when
 * the dialog is cancelled or dismissed.
 */
package com.huawei.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.NotificationController;
import com.android.email.PetalMailHelper;
import com.android.email.activity.setup.AccountCheckSettingsFragment;
import com.android.email.activity.setup.CheckSettingsProgressDialogFragment;
import com.android.email.activity.setup.ScreenShotUtils;
import com.android.email.activity.setup.SetupDataFragment;
import com.android.email.oauth20.OAuth2Utils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.huawei.email.R;
import com.huawei.email.activity.authcode.QqLoginGuideActivity;
import com.huawei.email.activity.authcode.SinaLoginGuideActivity;
import com.huawei.email.activity.authcode.netease.NetEaseLoginGuideActivity;
import com.huawei.email.utils.SetupUtil;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.Locale;

/**
 * Login again dialog
 */
public class ReLoginDialog extends DialogFragment implements DialogInterface.OnClickListener,
        TextWatcher {
    private static final String KEY_ACCOUNTID = "accountId";

    private static final String TAG = "ReLoginDialog";

    private AlertDialog mDialog;

    private String mEmailAddress;

    private String mHostAuthRecv;

    /**
     * True when the stored credential is OAuth2-style or the address supports the mail helper's
     * feature; it hides the password box and relabels the positive button.
     */
    private boolean mIsUseOAuth2Mechanism = false;

    private RelativeLayout mAccountPasswordContainer;

    private EditText mNewPasswordEditText;

    private TextView mSignInFailedMessage;

    private TextView mOAuth2SignInFailedMessage;

    private TextView mAccountName;

    private TextView mAccountNameAuth;

    Button mAutoGetAuthCodeView;

    private boolean mShowPassWordInInitial = false;

    /**
     * True for addresses that pass one of three provider checks; it shows the button that starts a
     * guide for getting an authorization code.
     */
    private boolean mIsAuthCodeLogin = false;

    /**
     * Because the activity has been destroyed, so based on this dialog
     * account generation relogin fragment.
     */
    private static SetupDataFragment sSetupData;

    /**
     * Flag in re-login
     */
    private static boolean sRelogin = false;

    /**
     * Save re-login account ID UI capture and off-screen was placed on the
     * background to take account of re-login account ID invalid
     */
    private static long sReloginAccountId = -1;

    /**
     * -1 means no account is being signed in again; other code reads this through
     * getReloginAccountId.
     */
    public static void setReloginAccountId(long accountId) {
        sReloginAccountId = accountId;
    }

    public static void resetReloginAccountId() {
        sReloginAccountId = -1;
    }

    public static long getReloginAccountId() {
        return sReloginAccountId;
    }

    public static boolean getIsRelogin() {
        return sRelogin;
    }

    public static void setIsRelogin(boolean isRelogin) {
        sRelogin = isRelogin;
    }

    /**
     * Save data to re-login
     */
    public static ReLoginDialog getInstance(SetupDataFragment setupData) {
        // setupData and its account must be non-null. Each call overwrites the static setup data,
        // so every instance reads the latest one. Not cancelable, so the back key or a touch
        // outside cannot close it without a button.
        ReLoginDialog f = new ReLoginDialog();
        Bundle args = new Bundle();
        sSetupData = setupData;
        args.putLong(KEY_ACCOUNTID, sSetupData.getAccount().mId);
        f.setArguments(args);

        f.setCancelable(false);
        return f;
    }

    /**
     * Newly created dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();

        LayoutInflater inflateFactory = LayoutInflater.from(getActivity());
        if (null == inflateFactory) {
            LogUtils.debug(TAG, "onCreateDialog-> null == inflateFactory");
            return null;
        }

        // An id of 0 counts as missing, and a null dialog is returned.
        long accountID = getArguments().getLong(KEY_ACCOUNTID);
        if (0L == accountID) {
            LogUtils.debug(TAG, "onCreateDialog-> 0L == accountId");
            return null;
        }
        setReloginAccountId(accountID);

        if (sSetupData != null && sSetupData.getAccount() != null) {
            mEmailAddress = sSetupData.getAccount().mEmailAddress;

            String credential = sSetupData.getPassword();
            mHostAuthRecv = sSetupData.getHostAuthRecvAddr();
            // Computed before the views are inflated, because initViews and the button label
            // depend on it.
            mIsUseOAuth2Mechanism = OAuth2Utils.isAuth20Account(credential)
                    || PetalMailHelper.isSupportPetalMailFeature(mEmailAddress);
            LogUtils.info(TAG, "appauth->mIsUseOAuth2Mechanism: " + mIsUseOAuth2Mechanism);
        }

        // Must run after mEmailAddress is set; with a null address it returns false.
        mIsAuthCodeLogin = isAuthCodeLogin();

        View textEntryView = inflateFactory.inflate(R.layout.password_text_edit_entry, null);
        if (null == textEntryView) {
            LogUtils.debug(TAG, "onCreateDialog -> textEntryView is null");
            return null;
        }

        initViews(activity, mEmailAddress, textEntryView);
        // Restores whether the password was shown in clear text before a configuration change.
        mShowPassWordInInitial = HwUtils.decideWhetherShowPasswordLetterFromBundle(savedInstanceState);
        SetupUtil.setPasswordEyeListener(textEntryView, mNewPasswordEditText, true, mShowPassWordInInitial);
        if (mShowPassWordInInitial) {
            // if has set mShowPassWordInInitial true, remove it from bundle to avoid others not reset to false
            HwUtils.saveShowPasswordLetterStateToBundle(savedInstanceState, false);
        }
        // Puts the cursor after any text already there.
        mNewPasswordEditText.setSelection(mNewPasswordEditText.length());
        mNewPasswordEditText.addTextChangedListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                // Title of the password changing dialog
                .setTitle(getResources().getString(R.string.input_new_password_dialog))
                .setView(textEntryView)
                .setNegativeButton(R.string.cancel_action, this);

        if (mIsUseOAuth2Mechanism) {
            builder.setPositiveButton(R.string.oauth2_revalidation_button, this);
        } else {
            builder.setPositiveButton(R.string.okay_action, this);
        }

        mDialog = builder.create();
        return mDialog;
    }

    /**
     * Auth-code mode shows the guide button and a hint that accepts a code or a password;
     * otherwise the button is hidden and the hint is the plain password label.
     */
    private void setElementsVisibilityForAuthOrNot(Context context, View textEntryView) {
        String hint;
        if (mIsAuthCodeLogin) {
            mAutoGetAuthCodeView.setVisibility(View.VISIBLE);
            setAutoGetAuthCodeViewListener(context);
            hint = getResources().getString(R.string.authcode_or_password);
        } else {
            mAutoGetAuthCodeView.setVisibility(View.GONE);
            hint = getResources().getString(R.string.account_setup_basics_password_label);
        }
        mNewPasswordEditText.setHint(hint);
    }

    private void setAutoGetAuthCodeViewListener(Context context) {
        // The three address tests are independent, not exclusive, so each one that matches starts
        // its own guide activity.
        mAutoGetAuthCodeView.setOnClickListener(view -> {
            String lowerCaseEmail = mEmailAddress.toLowerCase(Locale.ENGLISH);
            if (lowerCaseEmail.contains("qq.com")) {
                LogUtils.info(TAG, "get qq authcode process");
                QqLoginGuideActivity.startQqLoginGuideActivity(context, mEmailAddress);
            }

            if (HwUtils.isNetEaseMail(lowerCaseEmail)) {
                LogUtils.info(TAG, "get netease authcode process");
                NetEaseLoginGuideActivity.startNeteaseAuthCodeLoginGuide(context, mEmailAddress);
            }

            if (lowerCaseEmail.contains("sina.com")) {
                LogUtils.info(TAG, "get sina authcode process");
                SinaLoginGuideActivity.startSinaLoginGuideActivity(context, mEmailAddress);
            }
        });
    }

    /**
     * Looks up every view first; visibility only changes when the static setup data holds an
     * account, otherwise the layout defaults stay. Token mode shows only the revalidation message,
     * while the other modes show the password box, the account name and a tip.
     */
    private void initViews(Context context, String emailAddress, View textEntryView) {
        mAccountPasswordContainer = (RelativeLayout) textEntryView
                .findViewById(R.id.account_password_container);
        mSignInFailedMessage = (TextView) textEntryView.findViewById(R.id.sign_in_failed_message);
        mOAuth2SignInFailedMessage = (TextView) textEntryView
                .findViewById(R.id.oauth2_sign_in_failed_message);
        mAccountName = (TextView) textEntryView.findViewById(R.id.account_name);
        mAccountNameAuth = (TextView) textEntryView.findViewById(R.id.account_name_auth);
        mAutoGetAuthCodeView = (Button) textEntryView.findViewById(R.id.auto_get_auth_code);
        mNewPasswordEditText = (EditText) textEntryView.findViewById(R.id.account_new_password);

        if (sSetupData != null && sSetupData.getAccount() != null) {
            if (mIsUseOAuth2Mechanism) {
                String message = getActivity().getResources()
                        .getString(R.string.oauth2_revalidation_message, emailAddress);
                mOAuth2SignInFailedMessage.setText(message);

                mOAuth2SignInFailedMessage.setVisibility(View.VISIBLE);
                mAccountName.setVisibility(View.GONE);
                mAccountPasswordContainer.setVisibility(View.GONE);
                mSignInFailedMessage.setVisibility(View.GONE);
            } else {
                mOAuth2SignInFailedMessage.setVisibility(View.GONE);
                mAccountPasswordContainer.setVisibility(View.VISIBLE);

                String tipMessage;
                if (mIsAuthCodeLogin) {
                    String authTip = getResources().getString(R.string.authcode_login_tip);
                    // The tip is filled with the numbers 1 and 2 and the auth-code tip string.
                    tipMessage = getResources().getString(R.string.try_login_again, Integer.valueOf(1),
                            Integer.valueOf(2), authTip);

                    mSignInFailedMessage.setText(tipMessage);
                    mAccountName.setVisibility(View.GONE);

                    mAccountNameAuth.setVisibility(View.VISIBLE);
                    mAccountNameAuth.setText(emailAddress);
                } else {
                    mAccountName.setVisibility(View.VISIBLE);
                    mAccountName.setText(emailAddress);
                    mAccountNameAuth.setVisibility(View.GONE);
                    tipMessage = getResources().getString(R.string.login_again);
                }
                mSignInFailedMessage.setText(tipMessage);
                mSignInFailedMessage.setVisibility(View.VISIBLE);
                setElementsVisibilityForAuthOrNot(context, textEntryView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the soft keyboard and blocks screen capture while the dialog is in front; onPause
        // allows capture again.
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setPositiveButtonEnable();
        ScreenShotUtils.disableScreenCapture(getActivity().getWindow(), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        ScreenShotUtils.disableScreenCapture(getActivity().getWindow(), false);
    }

    /**
     * Only ever disables the button, when the password is empty; afterTextChanged turns it back on
     * once text is typed. In token mode it is always enabled.
     */
    private void setPositiveButtonEnable() {
        if (mIsUseOAuth2Mechanism) {
            mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        } else {
            if (0 == mNewPasswordEditText.length()) {
                mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        }
    }

    /**
     * Login dialog box in the off screen dialog
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the shared account id however the dialog is closed.
        resetReloginAccountId();
    }

    /**
     * Password box with input detection
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any non-empty text enables OK, so a one-character password is accepted here.
        boolean isEnable = editable.length() > 0;
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isEnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        boolean isPasswordLetterShown = HwUtils.isPasswordLetterShown(mNewPasswordEditText);
        HwUtils.saveShowPasswordLetterStateToBundle(outState, isPasswordLetterShown);
    }

    /**
     * Sets the re-login flag before changing anything. The receive password is always replaced;
     * the send password is replaced only for imap or pop3, so other protocols keep their existing
     * send auth.
     */
    private void setAccountPassword(Account account, String newPassword) {
        // Set the flag to know it is in re-enter password state.
        setIsRelogin(true);

        HostAuth recvAuth = account.getOrCreateHostAuthRecv(getActivity());
        HostAuth sendAuth = account.getOrCreateHostAuthSend(getActivity());

        account.mHostAuthRecv = recvAuth;
        account.mHostAuthRecv.mPassword = newPassword;

        if (recvAuth.mProtocol.equals("imap")
                || recvAuth.mProtocol.equals("pop3")) {
            account.mHostAuthSend = sendAuth;
            account.mHostAuthSend.mPassword = newPassword;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        long accountId = getArguments().getLong(KEY_ACCOUNTID);
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Reloads the account from storage by id; if it no longer exists the click does
                // nothing more.
                Account account = Account.restoreAccountWithId(getActivity(), accountId);
                if (account == null) {
                    return;
                }
                LogUtils.debug(TAG, "appauth->onClick->BUTTON_POSITIVE");

                // The mail helper's feature check wins over the token flag, so such accounts never
                // reach the OAuth2 branch.
                if (PetalMailHelper.isSupportPetalMailFeature(account.getEmailAddress())) {
                    loginPetalMail(account.getEmailAddress());
                    return;
                }
                if (mIsUseOAuth2Mechanism) {
                    OAuth2Utils.startLoginActivityByHostAddress(getActivity(), mHostAuthRecv,
                            account.getEmailAddress());
                } else {
                    String newPassword = mNewPasswordEditText.getText().toString();
                    setAccountPassword(account, newPassword);

                    // Hands the updated account to the shared setup data, which the settings check
                    // uses.
                    if (sSetupData != null) {
                        sSetupData.setAccount(account);
                    }

                    initiateCheckSettingsFragment(3);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // On cancel, drop the re-login and show the login failed notification
                LogUtils.debug(TAG, "onClick->BUTTON_NEGATIVE");
                // Cancelling drops the re-login and shows the login-failed notification for this
                // account.
                dialog.cancel();
                resetReloginAccountId();
                NotificationController controller = NotificationController
                        .getInstance(getActivity());
                if (null != controller) {
                    controller.showLoginFailedNotification(accountId);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Both fragments are added in one transaction on the back stack, so the checker and its
     * progress dialog appear together and are popped together.
     */
    private void initiateCheckSettingsFragment(int checkMode) {
        AccountCheckSettingsFragment checkerFragment = AccountCheckSettingsFragment.newInstance(
                checkMode);
        CheckSettingsProgressDialogFragment dialogFragment =
                CheckSettingsProgressDialogFragment.newInstance(checkMode);
        getFragmentManager().beginTransaction()
                .add(checkerFragment, "AccountCheckSettingsFragment")
                .add(dialogFragment, "CheckProgressDialog")
                // Store the state of the activity before executing a transaction
                .addToBackStack("back")
                .commit();
    }

    private void loginPetalMail(final String emailAddress) {
        // The sign-in screen opens only when initialization reports success; a failure is silent.
        PetalMailHelper.getInstance().initPetalMailApi(result -> {
            if (result) {
                startPetalMailLoginActivity(emailAddress);
            }
        });
    }

    private void startPetalMailLoginActivity(String emailAddress) {
        Intent intent = PetalMailHelper.getInstance().getSignIntent(emailAddress, false);
        // A null intent is only logged, and no sign-in screen opens.
        if (intent == null) {
            LogUtils.error(TAG, "startPetalMailLoginActivity intent is null");
            return;
        }
        try {
            getActivity().startActivityForResult(intent, 10000);
        } catch (ActivityNotFoundException e) {
            LogUtils.error(TAG, "startPetalMailLoginActivity ActivityNotFound");
        } catch (SecurityException e) {
            LogUtils.error(TAG, "startPetalMailLoginActivity fail");
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Removes this fragment first so that showing it again does not add it twice; if
            // anything throws, the exception is logged and the dialog is not shown.
            manager.beginTransaction().remove(this).commit();
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            LogUtils.warn(TAG, "IllegalStateException occurs when ReLoginDialog show.", e);
        } catch (Exception e) {
            LogUtils.warn(TAG, "Exception occurs when ReLoginDialog show.", e);
        }
    }

    private boolean isAuthCodeLogin() {
        if (mEmailAddress == null) {
            return false;
        }
        // Lowercased with the English locale so the domain tests ignore case the same way on every
        // device.
        String lowerCaseEmail = mEmailAddress.toLowerCase(Locale.ENGLISH);
        return lowerCaseEmail.contains("qq.com")
                || HwUtils.isNetEaseMail(lowerCaseEmail)
                || lowerCaseEmail.contains("sina.com");
    }
}
