/*
 * Shared presenter logic for OAuth sign-in screens: it checks a signed-in account's server
 * settings, then either reuses a matching stored account or creates one and hands its row id to
 * the view. On construction a one-shot worker thread loads every stored account's lower-cased
 * address and row id into a map. A latch makes the duplicate checks wait until that load ends.
 * doCheckSettings drives the flow: checkAccountSettings probes the incoming and optionally the
 * outgoing server, then either permissions are requested or showConversationList runs
 * createAccountId and addNewAccount. The check methods block on database and network work.
 */
package com.android.email.oauth20;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.android.email.NotificationController;
import com.android.email.SecurityPolicy;
import com.android.email.activity.setup.AccountCheckSettingsFragment;
import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.activity.setup.CheckSettingsErrorDialogFragment;
import com.android.email.activity.setup.HwCustAccountSetupBasics;
import com.android.email.mail.Sender;
import com.android.email.mail.Store;
import com.android.email.provider.EmailProvider;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Policy;
import com.android.mail.preferences.AccountPreferences;
import com.android.mail.utils.AccountUtils;
import com.android.mail.utils.PermissionUtils;
import com.google.common.base.Preconditions;
import com.huawei.cust.HwCustUtils;
import com.huawei.emailcommon.utility.HwUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * doAuthentication, onAuthenticationFinished, the no-argument showConversationList and onDestroy
 * have empty bodies here, so calling them on this class has no effect.
 */
public class LoginBasePresenter {

    private static final String LOG_TAG = "oauth20->LoginBasePresenter";

    private static final String TAG_CHECK_SETTINGS_ERROR_DIALOG = "CheckSettingsErrorDialog";

    /**
     * Used for provider queries, settings commits, notifications and resources; the constructor
     * rejects null.
     */
    protected final Context mContext;

    /**
     * Weak so the presenter does not keep the view alive; each use first goes through
     * isViewAttached or a null check of get().
     */
    protected WeakReference<OAuth2Contract.View> mOAuth2LoginViewRef;

    /**
     * Read by checkSettingsByTrustAllCertificate but never assigned in this class, so it must be
     * set before that runs.
     */
    protected Account mAccount;

    /**
     * Taken once from the view in the constructor; used for the UI-thread error dialog, its
     * fragment manager, and permission checks and requests.
     */
    private Activity mActivity;

    /**
     * Keys are addresses lower-cased with Locale.ENGLISH, and a row with a null address is stored
     * under the null key; values are Account row ids. Only loadAllAccounts writes it, on the
     * worker thread, and it is read only after isDuplicate has waited on mAccountsLoaded.
     */
    private Map<String, Long> mExistingAccountsMap = new HashMap<>();

    /** Released once loadAllAccounts has finished filling mExistingAccountsMap. */
    private final CountDownLatch mAccountsLoaded = new CountDownLatch(1);

    /**
     * Constructor.
     */
    public LoginBasePresenter(@NonNull Context context, @NonNull OAuth2Contract.View view) {
        // Guava's checkNotNull throws NullPointerException at once when context is null.
        mContext = Preconditions.checkNotNull(context, "authStateManager cannot be null!");
        mOAuth2LoginViewRef = new WeakReference<OAuth2Contract.View>(view);

        mActivity = view.getActivity();

        // The single-thread executor runs the account load off the calling thread; calling
        // shutdown right after submit still lets the queued load finish, and then the thread ends.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.submit(
                () -> {
                    loadAllAccounts(context);
                });
        service.shutdown();
    }

    @WorkerThread
    private void loadAllAccounts(Context context) {
        LogUtils.info(LOG_TAG, "loadAllAccounts");
        // The selection keeps only accounts whose receive HostAuth key matches an existing
        // HostAuth row, through a subquery that joins the two tables.
        StringBuilder appendSelection = getAppendSelection();
        String[] projection = new String[] {"emailAddress", "_id"};

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Account.CONTENT_URI,
                    projection,
                    appendSelection.toString(),
                    null, null);

            // The indexes are looked up once by column name instead of relying on the projection
            // order.
            int emailPos = cursor.getColumnIndex("emailAddress");
            int rowIdPos = cursor.getColumnIndex("_id");
            String existingAccount;
            long existingRowId;
            while (cursor.moveToNext()) {
                existingAccount = cursor.getString(emailPos);
                if (existingAccount != null) {
                    // A fixed locale avoids locale-specific case rules such as the Turkish dotted
                    // and dotless i, so keys match the lower-cased lookups in isDuplicate and
                    // createAccountId.
                    existingAccount = existingAccount.toLowerCase(Locale.ENGLISH);
                }
                LogUtils.info(LOG_TAG, "loadAllAccounts->email: "
                        + HwUtils.convertAddress(existingAccount));
                existingRowId = cursor.getLong(rowIdPos);
                // When two rows share an address after lower-casing, the later row's id overwrites
                // the earlier one.
                mExistingAccountsMap.put(existingAccount, existingRowId);
            }
        } catch (SQLiteException e) {
            // A query failure leaves the map empty or partly filled, so addresses not yet loaded
            // count as new.
            LogUtils.warn(LOG_TAG, "loadAllAccounts: e: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Counting down in finally releases isDuplicate's waiters even when the query throws;
            // without it they would block forever.
            mAccountsLoaded.countDown();
        }
    }

    /**
     * Resolves or creates the account's row id. If the id is not -1 and the view is still
     * attached, it passes the account and id to the view's navigation method.
     */
    @WorkerThread
    public void showConversationList(final Account account) {
        long accountId = createAccountId(account);
        LogUtils.info(LOG_TAG, "showConversationList->accountId: " + accountId);
        if (accountId != -1L
                && isViewAttached()) {
            mOAuth2LoginViewRef.get().backToConversationListOrSetupOptions(account, accountId);
        }
    }

    /**
     * get account id
     * @param account account
     * @return accountId
     */
    public long createAccountId(Account account) {
        // A missing account or an empty address returns -1 after showing message code 3;
        // showConversationList treats -1 as a reason to stop.
        if (account == null || TextUtils.isEmpty(account.getEmailAddress())) {
            LogUtils.warn(LOG_TAG, "showConversationList: account is null.");
            if (isViewAttached()) {
                mOAuth2LoginViewRef.get().displayAuthLoginMsg(3);
            }
            return -1L;
        }
        long rowId;
        // isDuplicate may block until the load finishes. For example, signing in as a stored
        // address typed in different case yields that account's existing id and creates nothing
        // new.
        if (isDuplicate(account.getEmailAddress())) {
            // map keys are stored in lower case
            rowId = mExistingAccountsMap.get(account.getEmailAddress().toLowerCase(Locale.ENGLISH));
            // cancel LoginFailedNotification, avoid showing LoginFailedNotification
            NotificationController.getInstance(mContext)
                    .cancelLoginFailedNotification(rowId);
        } else {
            // A new address is committed and registered here; addNewAccount yields -1 if
            // registration fails.
            rowId = addNewAccount(account);
        }
        return rowId;
    }

    /**
     * Returns true only when the address matches a stored account that can still be restored and
     * whose receive HostAuth has a non-empty password. A match whose row can no longer be restored
     * gives false.
     */
    public boolean isShowDuplicate(String address) {
        if (isDuplicate(address)) {
            String key = address != null ? address.toLowerCase(Locale.ENGLISH) : null;
            // Unboxing the map value relies on isDuplicate having just confirmed that the key is
            // present.
            long rowId = mExistingAccountsMap.get(key);
            Account existingAccount = Account.restoreAccountWithId(mContext, rowId);
            if (existingAccount == null) {
                LogUtils.warn(LOG_TAG, "showDuplicate: account is null.");
                return false;
            }
            HostAuth recv = existingAccount.getOrCreateHostAuthRecv(mContext);
            return !TextUtils.isEmpty(recv.mPassword);
        } else {
            LogUtils.info(LOG_TAG, "showDuplicate: not duplicate.");
            return false;
        }
    }

    /**
     * Adds a pre-configured account to the AccountManager and save to database
     * @param account pre-configured account
     * @return account's Id
     */
    private long addNewAccount(Account account) {
        LogUtils.debug(LOG_TAG, "addNewAccount.");
        // set the new-account hold flag (0x10) while the account is being set up
        account.mFlags |= 0x10;
        // The first commit stores the account with the hold flag set; mId is read for the policy
        // only after this commit.
        AccountSettingsUtils.commitSettings(mContext, account);
        // checkAccountSettings sets mPolicy from the server's policy set when the incoming check
        // reports result code 7.
        if (account.mPolicy != null) {
            SecurityPolicy.getInstance(mContext).setAccountPolicy(
                    account.mId, account.mPolicy, null);
        }

        // The second and third sync options follow calendar, so they are true only for EAS
        // accounts; the first is always true and the last two are always false.
        final boolean calendar = account.isEasAccount(mContext);
        EmailServiceUtils.AccountSyncOption accountSyncOption =
                new EmailServiceUtils.AccountSyncOption(true, calendar, calendar, false, false);

        boolean success = AccountSettingsUtils.isCreateSuccess(
                EmailServiceUtils.setupAccountManagerAccount(mContext,
                        account, accountSyncOption, null));

        // On failure the later steps are skipped, so the committed row keeps the hold flag and no
        // sync starts.
        if (!success) {
            LogUtils.warn(LOG_TAG, "addNewAccount: add new account manager fail!");
            return -1L;
        }
        // save email notify option to AccountPreferences
        AccountPreferences mAccountPreferences = new AccountPreferences(
                mContext, account.getEmailAddress());
        mAccountPreferences.setDefaultInboxNotificationsEnabled(true);

        // clear the new-account hold flag and start syncing
        account.mFlags &= ~0x10;
        // The second commit has to follow the flag change; without it the stored row would keep
        // the hold flag.
        AccountSettingsUtils.commitSettings(mContext, account);
        EmailProvider.setServicesEnabledAsync(mContext);
        AccountUtils.syncAccount(mContext, account);

        // The id read here is the one the account holds after the commits above.
        return account.getId();
    }

    /**
     * check incoming and, unless incomingOnly is set, outgoing account settings
     *
     * @return account check result code, -1 when the check succeeded
     */
    private int checkAccountSettings(Account account, boolean incomingOnly) {
        LogUtils.debug(LOG_TAG, "checkAccountSettings");
        int resultCode;
        try {
            // Both Store.getInstance and checkSettings can throw MessagingException, which is
            // handled below.
            Store store = Store.getInstance(account, mContext);
            // Check incoming settings
            Bundle bundle = store.checkSettings();
            // The server's protocol version is stored on the account even when the result code
            // reports an error.
            String protocolVersion = bundle.getString("validate_protocol_version");
            account.mProtocolVersion = protocolVersion;
            resultCode = bundle.getInt("validate_result_code");
            String resultMessage = bundle.getString("validate_error_message");

            if (resultCode == 7) {
                LogUtils.debug(LOG_TAG, "checkAccountSettings->SECURITY_POLICIES_REQUIRED");
                // security hold flag
                account.mFlags |= 0x20;
                account.mPolicy = (Policy) bundle.getParcelable("validate_policy_set");
                // -1 means no error
                resultCode = -1;
            }
            LogUtils.info(LOG_TAG, "checkAccountSettings->resultCode:" + resultCode
                            + " resultMessage =" + resultMessage);
            // The outgoing check runs whenever the incoming check returned without throwing,
            // whatever its code was. If it throws, the catch below replaces the code: for example,
            // incoming code 7 becomes -1, and an outgoing failure then makes the result that
            // exception's type.
            if (!incomingOnly) {
                checkOutgoing(account);
            }
        } catch (MessagingException e) {
            // For other MessagingExceptions, just return an error code.
            LogUtils.warn(LOG_TAG, "checkAccountSettings->MessagingException " + e.toString());
            // The exception's type becomes the result code, and doCheckSettings treats any code
            // other than -1 as a failure.
            resultCode = e.getExceptionType();
            if (AccountCheckSettingsFragment.shouldTryTrustAllCertificates(
                resultCode, 1, account)) {
                // Possibly an untrusted certificate: ask the user to confirm in a dialog
                LogUtils.info(LOG_TAG, "doCheckSettings：Verified Failed. try to trust all " +
                        "Certificates");
                // The dialog is built and shown on the UI thread, while this method returns the
                // failure code straight away without waiting for the user.
                mActivity.runOnUiThread(() -> {
                    int error_ID = CheckSettingsErrorDialogFragment
                            .getErrorId(mActivity, e, incomingOnly, true);
                    final String errorString =
                            mContext.getResources().getString(error_ID);
                    final int reason =
                            CheckSettingsErrorDialogFragment
                                    .getReasonFromException(e, true);

                    CheckSettingsErrorDialogFragment dialogFragment =
                            CheckSettingsErrorDialogFragment.newInstance(reason,
                                    errorString, null, account.mEmailAddress);
                    HwUtils.showFragment(mActivity.getFragmentManager(), dialogFragment,
                            TAG_CHECK_SETTINGS_ERROR_DIALOG);
                });
            }
        } catch (Exception e) {
            // Catch-all for any other exception during "check settings"
            LogUtils.warn(LOG_TAG, "checkAccountSettings Unknown exception");
            // Any other exception maps to 0, which doCheckSettings treats as a failure.
            resultCode = 0;
        }
        return resultCode;
    }

    /**
     * Checks that the outgoing server opens and throws MessagingException when it cannot; the
     * sender is closed before the first open and after the last one.
     */
    private void checkOutgoing(Account account) throws MessagingException {
        Sender sender = Sender.getInstance(mContext, account);
        sender.close();
        // The split gives two parts only for an address with exactly one '@' and a non-empty part
        // after it; any other address gets a single open attempt.
        String[] accountInfo = account.mEmailAddress.split("@");
        if (accountInfo.length == 2 && AccountCheckSettingsFragment
                        .needToRetryCheckOutgoingServer(accountInfo[1])) {
            // Get smtp again if send open failed
            final int getSmtpRetryMaxTimes = 10;
            int repeatTimes = 0;
            // Up to 10 attempts are made. For example, failures on attempts 1 to 9 followed by
            // success on attempt 10 return normally, while a tenth failure rethrows that last
            // exception.
            while (repeatTimes < getSmtpRetryMaxTimes) {
                try {
                    sender.open();
                    break;
                } catch (MessagingException e) {
                    repeatTimes++;
                    if (repeatTimes >= getSmtpRetryMaxTimes) {
                        throw e;
                    }
                }
            }
        } else {
            sender.open();
        }
        sender.close();
    }

    private StringBuilder getAppendSelection() {
        return new StringBuilder()
                .append("Account")
                .append(".")
                .append("hostAuthKeyRecv")
                .append(" in ( select ")
                .append("Account")
                .append(".")
                .append("hostAuthKeyRecv")
                .append(" from ")
                .append("Account")
                .append(" join ")
                .append("HostAuth")
                .append(" where ")
                .append("HostAuth")
                .append(".")
                .append("_id")
                .append(" = ")
                .append("Account")
                .append(".")
                .append("hostAuthKeyRecv")
                .append(")");
    }

    /**
     * Blocks the caller on the latch until loadAllAccounts finishes; the latch also makes the
     * worker thread's map writes visible to this thread.
     */
    private boolean isDuplicate(String email) {
        String address = email;
        if (email != null) {
            address = email.toLowerCase(Locale.ENGLISH);
        }
        try {
            mAccountsLoaded.await();
        } catch (InterruptedException e) {
            // On interrupt it restores the thread's interrupt status and checks the map without
            // waiting any longer.
            Thread.currentThread().interrupt();
        }
        return mExistingAccountsMap != null && mExistingAccountsMap.containsKey(address);
    }

    /**
     * Check account configuration.
     */
    public void doCheckSettings(Account account) {
        // Runs the full check, including the outgoing server, and skips the permission step.
        doCheckSettings(account, false);
    }

    /**
     * Check account configuration.
     */
    public void doCheckSettings(Account account, boolean incomingChecked) {
        // incomingChecked both limits the check to the incoming server and turns on the permission
        // check below.
        int checkState = checkAccountSettings(account, incomingChecked);
        if (checkState == -1) {
            // Only when incomingChecked is set and sync permissions are missing: permissions are
            // requested, and this call ends without creating the account.
            if (shouldCheckPermissions(incomingChecked)) {
                LogUtils.info(LOG_TAG, "permissions are not granted, check permissions first");
                PermissionUtils
                        .checkPermissions(mActivity, PermissionUtils.getExchangeSyncPermissionList());
            } else {
                // Creates or reuses the account and navigates, on whatever thread called
                // doCheckSettings.
                this.showConversationList(account);
            }
        } else {
            LogUtils.warn(LOG_TAG, "doLogin：Verified Failed.");
            if (isViewAttached()) {
                mOAuth2LoginViewRef.get().displayAuthLoginMsg(3);
            }
        }
    }

    /** Starts the provider's sign-in for emailAddress; each provider's presenter does it its own way. */
    public void doAuthentication(String emailAddress) {
    }

    /** The sign-in screen that doAuthentication started came back. */
    public void onAuthenticationFinished(int requestCode, int resultCode, Intent data) {
    }

    /** Adds the signed-in account and opens its mail; the provider's presenter knows the account. */
    public void showConversationList() {
    }

    /** The sign-in screen closes. */
    public void onDestroy() {
    }

    public boolean isViewAttached() {
        return mOAuth2LoginViewRef != null && mOAuth2LoginViewRef.get() != null;
    }

    /**
     * set sync interval
     */
    public void setSyncInterval(Context context, Account account) {
        HwCustAccountSetupBasics hwCustAccountSetupBasics = (HwCustAccountSetupBasics)
                HwCustUtils.createObj(HwCustAccountSetupBasics.class, new Object[]{});
        // The customized interval applies only when customization is enabled and the receive
        // HostAuth has a protocol, and it gets 30 as its default; every other case sets 30
        // directly.
        if (hwCustAccountSetupBasics.isCustEnable()) {
            HostAuth httRecv = account.mHostAuthRecv;
            if (httRecv != null && httRecv.mProtocol != null) {
                int defaultValue = 30;
                int customizedInterval = hwCustAccountSetupBasics
                        .getCustBasedDefaultSyncInterval(context, httRecv.mProtocol,
                                account.getEmailAddress(), defaultValue);
                account.setSyncInterval(customizedInterval);
                return;
            }
        }
        account.setSyncInterval(30);
    }

    /**
     * set eas sync interval
     *
     * @param account account
     */
    public void setEasSyncInterval(Account account) {
        if (account == null) {
            LogUtils.warn(LOG_TAG, "setSyncInterval->account is null, return!");
            return;
        }
        // The protocol and the service info come from the active application instance, not from a
        // passed context.
        String protocol = account.getProtocolEx(EmailApplication.getActiveInstance());
        LogUtils.debug(LOG_TAG, "setSyncInterval->protocol: " + protocol);
        EmailServiceUtils.EmailServiceInfo info =
                EmailServiceUtils.getServiceInfo(EmailApplication.getActiveInstance(), protocol);
        // Missing service info or a missing sync-interval list falls back to 30; otherwise the
        // service's default interval is used.
        if (info == null || info.syncIntervals == null) {
            LogUtils.warn(LOG_TAG, "EmailServiceUtils.EmailServiceInfo for Exchange is null!");
            account.setSyncInterval(30);
        } else {
            LogUtils.debug(LOG_TAG, "setSyncInterval-> set default syncInterval: "
                    + info.defaultSyncInterval);
            account.setSyncInterval(info.defaultSyncInterval);
        }
    }

    /**
     * Returns true only when an activity exists, incomingChecked is set and the sync permission
     * list is not fully granted.
     */
    private boolean shouldCheckPermissions(boolean incomingChecked) {
        if (mActivity == null) {
            LogUtils.warn(LOG_TAG, "activity is null");
            return false;
        }
        boolean isGalContactsGranted;
        if (incomingChecked) {
            isGalContactsGranted = PermissionUtils.isPermissionListGranted(
                    PermissionUtils.getExchangeSyncPermissionList(), mActivity);
        } else {
            isGalContactsGranted = true;
        }

        return !isGalContactsGranted;
    }

    /**
     * Shows message code 2 on the calling thread. Then, on a worker thread, it sets the trust-all
     * flag on both HostAuths and reruns the full check, which needs mAccount and both of its
     * HostAuths to be non-null.
     */
    void checkSettingsByTrustAllCertificate() {
        OAuth2Contract.View oAuth2LoginView = mOAuth2LoginViewRef.get();
        if (oAuth2LoginView != null) {
            oAuth2LoginView.displayAuthLoginMsg(2);
            LogUtils.info(LOG_TAG, "checkSettingsByTrustAllCertificate display Loading");
        }
        // set trust Certificate flag setting when trust all certificates.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.submit(
                () -> {
                    LogUtils.info(LOG_TAG, "checkSettingsByTrustAllCertificate");
                    // trust-all-certificates flag
                    mAccount.mHostAuthRecv.mFlags |= 8;
                    mAccount.mHostAuthSend.mFlags |= 8;
                    doCheckSettings(mAccount);
                });
        service.shutdown();
    }

}
