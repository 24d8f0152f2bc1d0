/*
 * Runs the account setup wizard as screens swapped into one container under CONTENT_TAG, with
 * mState tracking the step and surviving recreation along with the manual-login flag. onNextButton
 * reads the sign-in from the current screen. It then hands off to a provider's auth-code or OAuth
 * screen, fills the servers from the provider list and checks them, runs autodiscovery for
 * Exchange, or opens the manual server screen. A check runs as a settings-check fragment plus a
 * progress dialog that are added and removed together, and its callbacks lead to account creation,
 * an error dialog or the manual screen. createAccount saves the account in the background and, on
 * success, opens its inbox and, when the check reported a security policy, the security screen.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.PetalMailHelper;
import com.android.email.oauth20.OAuth2Utils;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.VendorPolicyLoader;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.email.activity.authcode.QqLoginGuideActivity;
import com.huawei.email.activity.authcode.SinaLoginGuideActivity;
import com.huawei.email.activity.authcode.netease.NetEaseLoginGuideActivity;
import com.huawei.email.utils.SetupUtil;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.api.PetalMailApi;
import com.huawei.mail.api.response.PetalMailResponse;
import com.huawei.mail.api.response.SignInResponse;

/**
 * The account setup wizard: provider logos and sign-in, then (when the provider is unknown or the
 * user asks) the manual server settings, a check of the settings against the servers, and the
 * new account's creation.
 */
public class AccountSetupFinal extends AccountSetupV4Activity implements LoginViewsProcessor.Callback,
        AccountSetupDefaultFragment.Callback, AccountServerBaseFragment.Callback, AccountCheckSettingsFragment.Callback,
        CheckSettingsErrorDialogFragment.Callback, CheckSettingsProgressDialogFragment.Callback,
        EncryptedPortCallbacks.SetupCallback {
    private static final String TAG = "AccountSetupFinal";
    private static final String EXTRA_FROM_ALL_IN_ONE = "FROM_ALL_IN_ONE";
    private static final String EXTRA_FROM_GUIDE = "FROM_GUIDE";
    private static final String EXTRA_OAUTH_ACCOUNT = "OAUTH_ACCOUNT";
    /**
     * Bundle keys for the two values kept across activity recreation.
     */
    private static final String SAVESTATE_STATE = "AccountSetupFinal.state";
    private static final String SAVESTATE_MANUAL = "AccountSetupFinal.manual";
    /**
     * Every wizard screen is added with this tag, so getContentFragment always finds the screen
     * now shown.
     */
    private static final String CONTENT_TAG = "AccountSetupFinal.content";
    /**
     * Also the guard in startCheck: while a fragment with this tag exists, no second check starts.
     */
    private static final String CHECK_TAG = "AccountCheckSettingsFragment";
    private static final String PROGRESS_TAG = "CheckProgressDialog";

    /** Screen shown: sign-in with provider logos. */
    static final int STATE_BASICS = 0;
    /** Screen shown: sign-in for the provider whose logo was chosen. */
    static final int STATE_LOGO_BASICS = 1;
    /** Settings being checked after automatic setup. */
    static final int STATE_CHECKING = 2;
    /** Screen shown: manual incoming/outgoing server settings. */
    static final int STATE_MANUAL = 3;
    /** The checked account is being created. */
    static final int STATE_CREATING = 4;

    /**
     * Bit flags that are combined, e.g. CHECK_INCOMING | CHECK_OUTGOING is 3.
     */
    private static final int CHECK_INCOMING = 1;
    private static final int CHECK_OUTGOING = 2;
    private static final int CHECK_AUTODISCOVER = 4;

    /** The current step, read by the error dialog to word its message. */
    public int mState = STATE_BASICS;
    /**
     * Set when the check finds a security policy; read after creation to open the security screen
     * too.
     */
    private boolean mIsSecurityRequired;

    /**
     * Taken from the sign-in screen at each Next and exposed through isManualLogin.
     */
    private boolean mIsManualLogin;
    private boolean mIsSupportOAuth20;
    /**
     * Set by the login views; in onNextButton the first true flag in the order QQ, Sina, NetEase,
     * OAuth 2.0 decides the hand-off.
     */
    private boolean mIsQqAutoGetAuthCode;
    private boolean mIsSinaAutoGetAuthCode;
    private boolean mIsNeteaseAutoGetAuthCode;
    /**
     * The settings matched to the typed domain in onNextButton, or null when no provider was
     * found.
     */
    private VendorPolicyLoader.Provider mProvider;
    /**
     * Carrier hooks used for the protocol type, provider templates, unencrypted-port warnings and
     * roaming settings.
     */
    private final HwCustAccountSetupFinal mCust =
            (HwCustAccountSetupFinal) HwCustUtils.createObj(HwCustAccountSetupFinal.class);

    /** Starts setup. fromAllInOne is true when started from the main screen. */
    public static void actionSetupFinal(Context context, boolean fromAllInOne) {
        final Intent intent = new Intent(context, AccountSetupFinal.class);
        intent.putExtra(EXTRA_FROM_ALL_IN_ONE, fromAllInOne);
        // Starting an activity from a context that is not an activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The intent that starts setup from the first-run guide. */
    public static Intent actionSetupFinalFromGuide(Context context) {
        final Intent intent = new Intent(context, AccountSetupFinal.class);
        intent.putExtra(EXTRA_FROM_GUIDE, true);
        return intent;
    }

    /** Finishes setup of an account whose OAuth 2.0 sign-in succeeded. */
    public static void actionSetupFinalFromOAuth2(Activity activity, Account account) {
        final Intent intent = new Intent(activity, AccountSetupFinal.class);
        // The account travels in the intent and is read back in onCreate.
        intent.putExtra(EXTRA_OAUTH_ACCOUNT, account);
        activity.startActivity(intent);
    }

    /** Sets the sync interval of the setup account to its receiving protocol's default. */
    public static void setDefaultsForProtocol(Context context, SetupDataFragment setupData) {
        final Account account = setupData.getAccount();
        // Without a receiving protocol no service can be looked up, so the interval is left
        // unchanged.
        if (account == null || account.mHostAuthRecv == null || account.mHostAuthRecv.mProtocol == null) {
            return;
        }
        final EmailServiceUtils.EmailServiceInfo info =
                EmailServiceUtils.getServiceInfo(context, account.mHostAuthRecv.mProtocol);
        // An unknown protocol also leaves the interval as it was.
        if (info == null) {
            return;
        }
        account.setSyncInterval(info.defaultSyncInterval);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the restore check, so it runs on every creation.
        mCust.getProtocolType(getIntent());
        if (savedInstanceState != null) {
            // After recreation the fragment manager restores the shown screens, so only the state
            // is read here; returning early avoids adding a second first screen on top.
            mState = savedInstanceState.getInt(SAVESTATE_STATE);
            mIsManualLogin = savedInstanceState.getBoolean(SAVESTATE_MANUAL);
            return;
        }
        final Account oauthAccount = getIntent().getParcelableExtra(EXTRA_OAUTH_ACCOUNT);
        if (oauthAccount != null) {
            mSetupData.setAccount(oauthAccount);
            // The sign-in screen has usually saved the account already; it only opens then.
            if (oauthAccount.isSaved()) {
                setResult(RESULT_OK);
                startActivity(SetupUtil.createOpenAccountInboxIntent(this, oauthAccount.mId));
                finish();
            } else {
                // An unsaved account goes straight to creation, with no settings check.
                createAccount();
            }
            return;
        }
        // The first screen is not on the back stack, so Back from it leaves the activity.
        showFragment(AccountSetupDefaultFragment.newInstance(), false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVESTATE_STATE, mState);
        outState.putBoolean(SAVESTATE_MANUAL, mIsManualLogin);
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        final android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(R.id.settings_container, fragment, CONTENT_TAG);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    private Fragment getContentFragment() {
        return getFragmentManager().findFragmentByTag(CONTENT_TAG);
    }

    public boolean isManualLogin() {
        return mIsManualLogin;
    }

    public VendorPolicyLoader.Provider getProvider() {
        return mProvider;
    }

    public void setIsUnencryptedPortFlag(boolean isUnencryptedPort) {
        mCust.setCustIsUnencryptedPortFlag(isUnencryptedPort);
    }

    @Override
    public void setIsQqAutoGetAuthCode(boolean qqAutoGetAuthCode) {
        mIsQqAutoGetAuthCode = qqAutoGetAuthCode;
    }

    @Override
    public void setIsSinaAutoGetAuthCode(boolean sinaAutoGetAuthCode) {
        mIsSinaAutoGetAuthCode = sinaAutoGetAuthCode;
    }

    @Override
    public void setIsNeteaseAutoGetAuthCode(boolean neteaseAutoGetAuthCode) {
        mIsNeteaseAutoGetAuthCode = neteaseAutoGetAuthCode;
    }

    @Override
    public void setIsSupportOAuth20(boolean supportOAuth) {
        mIsSupportOAuth20 = supportOAuth;
    }

    @Override
    public void onLogoItemClicked() {
        mState = STATE_LOGO_BASICS;
        showFragment(AccountSetupBasicsFragment.newInstance(), true);
    }

    @Override
    public void onBackPressed() {
        // Back pops one screen, so the state follows the screen left behind. Starting with the
        // first screen, a logo and manual settings, the stack holds 2 entries, so Back from manual
        // gives STATE_LOGO_BASICS. From the logo screen it holds 1, giving STATE_BASICS.
        if (mState == STATE_MANUAL || mState == STATE_LOGO_BASICS) {
            mState = getFragmentManager().getBackStackEntryCount() > 1 ? STATE_LOGO_BASICS : STATE_BASICS;
        }
        super.onBackPressed();
    }

    @Override
    public void onNextButton() {
        final Fragment content = getContentFragment();
        // On the server screen Next does not sign in again. The screen collects its fields and
        // returns which servers to check.
        if (content instanceof AccountServerBaseFragment) {
            final int checkMode = ((AccountServerBaseFragment) content).collectUserInputInternal();
            startCheck(checkMode);
            return;
        }
        final LoginViewsProcessor login = getLoginViewsProcessor(content);
        // Only the two sign-in screens carry login views; Next on any other screen does nothing.
        if (login == null) {
            return;
        }
        final String email = login.getEmail();
        // An address already set up opens a dialog and stops; invalid addresses skip this lookup.
        if (AccountSettingsUtils.EMAIL_VALIDATOR.isValid(email) && isDuplicate(email)) {
            HwUtils.showFragment(getFragmentManager(),
                    DuplicateAccountDialogFragment.newInstance(email, mSetupData.getFlowMode()), "DuplicateAccount");
            return;
        }
        // The hand-offs below open another activity and leave this screen and its state as they
        // are.
        if (mIsQqAutoGetAuthCode) {
            QqLoginGuideActivity.startQqLoginGuideActivity(this, email);
            return;
        }
        if (mIsSinaAutoGetAuthCode) {
            SinaLoginGuideActivity.startSinaLoginGuideActivity(this, email);
            return;
        }
        if (mIsNeteaseAutoGetAuthCode) {
            NetEaseLoginGuideActivity.startNeteaseAuthCodeLoginGuide(this, email);
            return;
        }
        if (mIsSupportOAuth20) {
            OAuth2Utils.startLoginActivityByEmailAddress(this, email);
            return;
        }
        mIsManualLogin = login.isManualSetup();
        final String password = login.getPassword();
        final String user = login.getUser();
        mSetupData.setEmail(email);
        mSetupData.setPassword(password);
        // An empty user name is stored as null.
        mSetupData.setUser(TextUtils.isEmpty(user) ? null : user);
        final Account account = mSetupData.getAccount();
        account.setEmailAddress(email);
        account.setDisplayName(email);
        final boolean isEas = mSetupData.isEasAccount();
        // Both servers get the same login, with the user name falling back to the email address.
        if (mIsManualLogin) {
            // The manual screen starts from the sign-in just entered.
            final String userName = TextUtils.isEmpty(user) ? email : user;
            account.getOrCreateHostAuthRecv(this).setLogin(userName, password);
            account.getOrCreateHostAuthSend(this).setLogin(userName, password);
            showManualSettings();
            return;
        }
        // No current provider is passed, so the domain is always looked up in the provider list.
        mProvider = AccountSettingsUtils.updateProvider(this, null, isEas, email, account);
        // When the carrier hook's restoreTemplate returns true, the provider is not applied and
        // setup goes on as for an unknown provider.
        if (mProvider != null && !mCust.restoreTemplate(mProvider)) {
            mProvider.expandTemplates(email, TextUtils.isEmpty(user) ? email : user, isEas);
            // Templates that do not parse also fall through to the Exchange or manual path below.
            if (applyProvider(account, password)) {
                // A carrier may first warn about an unencrypted port; the check then starts from
                // onDialogSetupCompleted.
                if (mCust.checkUnencryptedPortForPreConfigAutoSetup(this, getFragmentManager(), mProvider,
                        mSetupData, CHECK_INCOMING | CHECK_OUTGOING)) {
                    return;
                }
                mState = STATE_CHECKING;
                startCheck(CHECK_INCOMING | CHECK_OUTGOING);
                return;
            }
        }
        if (isEas) {
            // Exchange with no known provider: the server is left blank and autodiscovery, run
            // with the address and password, fills it in.
            account.getOrCreateHostAuthRecv(this).setConnection("eas", null, HostAuth.PORT_UNKNOWN, HostAuth.FLAG_SSL);
            account.mHostAuthRecv.setLogin(email, password);
            mState = STATE_CHECKING;
            startCheck(CHECK_AUTODISCOVER);
            return;
        }
        // An unknown provider: the server screen starts from the sign-in just entered.
        final String userName = TextUtils.isEmpty(user) ? email : user;
        account.getOrCreateHostAuthRecv(this).setLogin(userName, password);
        account.getOrCreateHostAuthSend(this).setLogin(userName, password);
        showManualSettings();
    }

    /**
     * Returns the login views of either sign-in screen, or null for any other screen.
     */
    private static LoginViewsProcessor getLoginViewsProcessor(Fragment content) {
        if (content instanceof AccountSetupDefaultFragment) {
            return ((AccountSetupDefaultFragment) content).getLoginViewsProcessor();
        }
        if (content instanceof AccountSetupBasicsFragment) {
            return ((AccountSetupBasicsFragment) content).getLoginViewsProcessor();
        }
        return null;
    }

    private boolean isDuplicate(String email) {
        // Any saved account with the same address counts as a duplicate.
        return Account.restoreAccountWithAddress(this, email) != null;
    }

    /** Fills the servers from the provider's expanded settings; false if they don't parse. */
    private boolean applyProvider(Account account, String password) {
        try {
            final HostAuth recvAuth = account.getOrCreateHostAuthRecv(this);
            // Throws URISyntaxException when the expanded template is not a valid URI, which makes
            // the method return false.
            recvAuth.setHostAuthFromString(mProvider.incomingUri);
            recvAuth.setLogin(mProvider.incomingUsername, password);
            final HostAuth sendAuth = account.getOrCreateHostAuthSend(this);
            sendAuth.setHostAuthFromString(mProvider.outgoingUri);
            sendAuth.setLogin(mProvider.outgoingUsername, password);
            // The protocol is set first so setDefaultsForProtocol reads the matching service's
            // sync interval.
            mSetupData.setIncomingProtocol(this, recvAuth.mProtocol);
            setDefaultsForProtocol(this, mSetupData);
            return true;
        } catch (java.net.URISyntaxException e) {
            LogUtils.warn(TAG, "applyProvider->bad provider uri");
            return false;
        }
    }

    private void showManualSettings() {
        mState = STATE_MANUAL;
        // On the back stack, so Back returns to the sign-in screen.
        showFragment(AccountSetupInOutSettingFragment.newInstance(false), true);
    }

    private void startCheck(int checkMode) {
        final FragmentManager fm = getFragmentManager();
        // Keeps a second tap or callback from starting a check while one runs.
        if (fm.findFragmentByTag(CHECK_TAG) != null) {
            return;
        }
        // Allows state loss because checks also start from dialog and async callbacks that may
        // come after the state is saved, where commit would throw.
        fm.beginTransaction()
                .add(AccountCheckSettingsFragment.newInstance(checkMode), CHECK_TAG)
                .add(CheckSettingsProgressDialogFragment.newInstance(checkMode), PROGRESS_TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Removes the check and its progress dialog in one transaction, skipping whichever is already
     * gone.
     */
    private void dismissCheck() {
        final FragmentManager fm = getFragmentManager();
        final android.app.FragmentTransaction transaction = fm.beginTransaction();
        final Fragment check = fm.findFragmentByTag(CHECK_TAG);
        final Fragment progress = fm.findFragmentByTag(PROGRESS_TAG);
        if (check != null) {
            transaction.remove(check);
        }
        if (progress != null) {
            transaction.remove(progress);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onCheckSettingsComplete() {
        dismissCheck();
        createAccount();
    }

    @Override
    public void onCheckSettingsError(int errorCode, String message, String helpUrl, String emailAddress) {
        dismissCheck();
        // Only an automatic check falls back to the sign-in state; a check started from the manual
        // screen keeps STATE_MANUAL.
        if (mState == STATE_CHECKING) {
            mState = STATE_BASICS;
        }
        // No dialog is shown while the activity is closing.
        if (!isFinishing()) {
            HwUtils.showFragment(getFragmentManager(),
                    CheckSettingsErrorDialogFragment.newInstance(errorCode, message, helpUrl, emailAddress),
                    "CheckSettingsErrorDialog");
        }
    }

    @Override
    public void onCheckSettingsSecurityRequired(String cause) {
        // The policy found by the check goes with the account; once it exists the user is asked
        // to meet it (AccountSecurity).
        mIsSecurityRequired = true;
        // Goes on to create the account as if the check had passed; the flag adds the security
        // screen afterwards.
        onCheckSettingsComplete();
    }

    @Override
    public void onCheckSettingsReloginComplete(int loginFlag) {
        dismissCheck();
        // Only a loginFlag of 0 creates the account; any other value leaves the wizard on its
        // current screen.
        if (loginFlag == 0) {
            createAccount();
        }
    }

    @Override
    public void onCheckSettingsAutoDiscoverComplete(int resultCode) {
        dismissCheck();
        // 0: the servers were discovered and filled in, so they are checked next.
        if (resultCode == 0) {
            // Posted, so the old check's pending removal runs first.
            getWindow().getDecorView().post(() -> startCheck(CHECK_INCOMING));
        } else {
            // When discovery fails, the user enters the servers by hand.
            showManualSettings();
        }
    }

    @Override
    public void onCheckSettingsProgressDialogCancel() {
        dismissCheck();
        // Cancelling the progress dialog stops the check and, on the automatic path, returns to
        // sign-in.
        if (mState == STATE_CHECKING) {
            mState = STATE_BASICS;
        }
    }

    @Override
    public void onCheckSettingsErrorDialogEditSettings() {
        // Already on the manual screen, closing the dialog is enough to edit there.
        if (mState != STATE_MANUAL) {
            showManualSettings();
        }
    }

    @Override
    public void onCheckSettingsErrorDialogEditCertificate() {
        // Certificates are edited on the same manual server screen.
        onCheckSettingsErrorDialogEditSettings();
    }

    @Override
    public void onCheckAcceptAllCertificates() {
        final Account account = mSetupData.getAccount();
        // Both servers trust any certificate before they are checked again.
        account.getOrCreateHostAuthRecv(this).mFlags |= HostAuth.FLAG_TRUST_ALL;
        account.getOrCreateHostAuthSend(this).mFlags |= HostAuth.FLAG_TRUST_ALL;
        startCheck(CHECK_INCOMING | CHECK_OUTGOING);
    }

    @Override
    public void onCheckSettingNoHWPermissionError() {
        mState = STATE_BASICS;
    }

    @Override
    public void onDialogSetupCompleted(int checkMode) {
        // Reached after a carrier warning on the automatic path, so the check counts as automatic.
        mState = STATE_CHECKING;
        startCheck(checkMode);
    }

    @Override
    public void onDialogSettingsCompleted(int checkMode) {
        // Reached from the manual screen, so the state stays STATE_MANUAL.
        startCheck(checkMode);
    }

    @Override
    public void onDialogCancelled() {
        mState = STATE_BASICS;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10000: the hosted-mail sign-in that the login screen started.
        if (requestCode != 10000) {
            return;
        }
        final PetalMailHelper helper = PetalMailHelper.getInstance();
        final PetalMailResponse response =
                helper.parsePetalMailResponse(PetalMailApi.PetalMailResponseType.SIGN_RESPONSE, data);
        // Proceeds only with a result code of 0 and a SignInResponse that passes
        // isValidSignInResponse; otherwise it logs and stays on the current screen.
        if (resultCode != 0 || !(response instanceof SignInResponse)
                || !PetalMailHelper.isValidSignInResponse((SignInResponse) response)) {
            LogUtils.info(TAG, "onActivityResult->petalMail sign-in ended without an account");
            return;
        }
        final SignInResponse signIn = (SignInResponse) response;
        // Fills the setup account's server and login data from the sign-in.
        helper.buildAuthData(mSetupData, signIn);
        mSetupData.getAccount().setDisplayName(signIn.getMailAddress());
        createAccount();
    }

    @Override
    public void onAccountServerSaveComplete() {
        createAccount();
    }

    /** Saves the checked account, adds it to AccountManager and opens its inbox. */
    private void createAccount() {
        // Set before the background work, so the error dialog and Back see creation as under way.
        mState = STATE_CREATING;
        final Account account = mSetupData.getAccount();
        final Context context = getApplicationContext();
        // The carrier hook may change the setup data before the account object is saved.
        mCust.checkAndUpdateManualInRoamingSetting(context, mSetupData);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the main thread because AccountSettingsUtils.createAccount blocks until
                // AccountManager answers.
                return AccountSettingsUtils.createAccount(context, account);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The task can finish after the activity has closed; nothing is started then.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (!success) {
                    LogUtils.warn(TAG, "createAccount->AccountManager did not add the account");
                    HwUtils.showToastShort(context, R.string.account_setup_failed_dlg_title);
                    // Back to the sign-in state so the user can try again.
                    mState = STATE_BASICS;
                    return;
                }
                // A caller waiting for the result (the main screen with no account) reloads then.
                setResult(RESULT_OK);
                startActivity(SetupUtil.createOpenAccountInboxIntent(AccountSetupFinal.this, account.mId));
                // Started after the inbox, so it opens on top of it.
                if (mIsSecurityRequired) {
                    startActivity(AccountSecurity.actionUpdateSecurityIntent(AccountSetupFinal.this, account.mId, true));
                }
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
