/*
 * Runs the one-at-a-time setup of accounts pushed by device management. A single shared presenter
 * acts as the list adapter for the records held by MdmAccountDataSource, showing each record's
 * name, status text and progress bar. doLogin picks a record, sets mIsAddingAccount and starts an
 * AccountCheckTask on the thread pool. That task validates the server settings, creates the
 * account and saves its policy preferences, then either starts a task for the next record that is
 * not logged in or, when none is left, clears the flag and may return to AllInOneActivity.
 * Data-source changes arrive through onChange, which reloads the list and posts to a main-thread
 * handler that refreshes the rows and, if the app is in the foreground, resumes logging in.
 */
package com.huawei.emailmdm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.android.email.activity.setup.AccountSecurity;
import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.mail.Sender;
import com.android.email.mail.Store;
import com.android.email.provider.EmailProvider;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.mail.preferences.AccountPreferences;
import com.android.mail.utils.AccountUtils;
import com.huawei.email.R;
import com.huawei.email.activity.MessageCompose;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.work.activity.AllInOneActivity;

import java.util.ArrayList;

/**
 * About Mdm Certification Scenario:
 * When push a new account,then do the end-user check,and a dialog will show,
 * we must ensure dialog shown only once,even if trigger mdm account dataset
 * changed,multiple accounts push at the same time,these will cause multiple
 * callbacks to call the doLogin().
 *
 * About Login Scenario:
 * There can only be one account logining at the same time.If an account is
 * logining,the doLogin() function should return.
 * When an account check finish,onFinishAddAccount() in AccountCheckTask
 * calls backToConversationList() in occasions.
 */
public class AccountSettingPresenter extends BaseAdapter
                        implements MdmAccountDataSource.Callback,
                        HwAccountSettingPresenterEx.Callback {
    private static final String TAG = "HwEmailMDM->AccountSettingPresenter->";

    /**
     * Created lazily by getInstance and then shared, so the account list, the adding flag and the
     * attached screen are common to every caller.
     */
    private static AccountSettingPresenter sInstance;

    /**
     * Application context from HwUtils, used for notifications, preferences, background checks,
     * starting AllInOneActivity and as the fallback inflation context.
     */
    private Context mContext;

    private MdmAccountDataSource mAccountDataSource;

    /**
     * Screen that currently shows the list; it may be null or already destroyed, which
     * getActivityContext checks before using it.
     */
    private MdmAccountSettingActivity mMdmAccountSettingActivity;

    /**
     * Replaced as a whole by updateAccountList. getView, doLogin, reTry, reLogin and the position
     * getters index straight into it with no range check; only handleCertificationBlockAction(int,
     * boolean) checks the range.
     */
    private ArrayList<LoginRecord> mAccountList =
                new ArrayList<LoginRecord>();

    /**
     * Set by doLogin when a task starts and cleared only when the task chain finds no next record
     * or a task is cancelled, so doLogin refuses new work for the whole chain.
     */
    private boolean mIsAddingAccount = false;

    /**
     * Shared helper that supplies status strings, certification-block checks and the forced S/MIME
     * policy; setActivity binds it to the screen and this presenter.
     */
    HwAccountSettingPresenterEx mPresenterEx = HwAccountSettingPresenterEx.getInstance();


    /**
     * Bound to the main looper, so the adapter refresh and any follow-up login run on the main
     * thread whichever thread calls updateAccountList.
     */
    private Handler mMainThreadHandler =
            new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
            // Work continues only while the app is in the foreground. An empty list means nothing
            // is left to add, so the screen is left. Otherwise the setting screen is brought up
            // and the first record that is not logged in is started with -1; doLogin returns early
            // if a check is already running, so repeated data changes do not start a second task.
            if (EmailApplication.isFromForeground()) {
                LogUtils.info(TAG, " Email goes to foreground, doLogin.");
                if (mAccountList.isEmpty()) {
                    backToConversationList();
                } else {
                    startActivityIfNeed(EmailApplication.getCurrentForegroundActivity());
                    doLogin(-1);
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The data source gets this presenter as its callback, so its later changes come back through
     * onChange and updateAccountList.
     */
    private AccountSettingPresenter() {
        mContext = HwUtils.getAppContext();
        mAccountDataSource = new MdmAccountDataSource(mContext, this);
        mAccountList = mAccountDataSource.getAccountList();
    }

    /**
     * Caches the three row views in the row's tag so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        TextView accountName;
        ProgressBar progress;
        TextView loginStatus;

        public void setLoginStatus(Context context, String status, int statusCode) {
            if (context == null || loginStatus == null) {
                return;
            }
            loginStatus.setText(status);
            // Status 2 is what onPreExecute sets when a check starts, and 1 is what reTry and
            // onSucceed set before logging in again. Both get the loading colour; any other code,
            // such as the 3 given to a successful check, uses the secondary colour.
            if (statusCode == 2
                    || statusCode == 1) {
                loginStatus.setTextColor(context.getColor(R.color.mdm_account_item_loading_color));
            } else {
                loginStatus.setTextColor(context.getColor(R.color.secondary_text_color));
            }
        }
    }

    /**
     * Synchronized so that two first calls racing each other still create just one presenter.
     */
    public static synchronized AccountSettingPresenter getInstance() {
        if (null == sInstance) {
            sInstance = new AccountSettingPresenter();
        }
        return sInstance;
    }

    public void setActivity(MdmAccountSettingActivity activity) {
        mMdmAccountSettingActivity = activity;
        // The helper is re-initialised with each new screen, so its dialogs and callbacks follow
        // the latest activity.
        mPresenterEx.init(activity, this);
    }

    public void doLogin(int position) {
        // Only one account may be added or logining at a time.
        if (mIsAddingAccount|| hasAccountLogining()) {
            LogUtils.warn(TAG, ";doLogin mIsAddingAccount = " + mIsAddingAccount
                                + ",hasAccountLogining,return");
            return;
        }
        LogUtils.debug(TAG, " doLogin position = " + position);
        LoginRecord accountToAdd = null;
        // -1 lets the data source choose the first record that is not logged in. Any other value
        // indexes mAccountList directly, for example reTry(2) logs in the third row.
        if (position == -1) {
            accountToAdd = mAccountDataSource.getFirstUnLoginAccount();
        } else {
            accountToAdd = mAccountList.get(position);
        }
        if (accountToAdd == null) {
            LogUtils.warn(TAG, " doLogin next record is null,return");
            return;
        }
        LogUtils.debug(TAG, "doLogin->loginRecord: " + accountToAdd.toString());
        // Set before the task starts, so any doLogin call made while the chain runs returns at the
        // guard above.
        mIsAddingAccount = true;
        // THREAD_POOL_EXECUTOR runs the check in parallel with other AsyncTasks instead of waiting
        // in the default serial queue.
        new AccountCheckTask(accountToAdd).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean hasAccountLogining() {
        return mAccountDataSource.hasAccountLogining();
    }

     /**
     * Start MdmAccountSettingActivity from the given activity if there are accounts to add.
     * @param activity Current foreground activity.
     */
    public void startActivityIfNeed(Activity activity) {
        // Nothing is started when there are no records or no activity. Compose and AccountSecurity
        // screens are never replaced by the setting screen.
        if (mAccountDataSource.getAccountList().size() == 0 || activity == null) {
            LogUtils.info(TAG, "startActivityifneed there is no account to add");
            return;
        }
        if (activity instanceof MessageCompose) {
            LogUtils.info(TAG, "startActivityIfNeed->activity instanceof other activity");
            return;
        }
        if (activity instanceof AccountSecurity) {
            // There is no need to startActivity to MdmAccountSettingActivity.
            LogUtils.info(TAG, "startActivityIfNeed->activity instanceof other activity");
            return;
        }
        // Already on the setting screen, so only the pending notification is cleared; the tag and
        // id match the other cancel calls in this class.
        if (activity instanceof MdmAccountSettingActivity) {
            // There is no need to startActivity to MdmAccountSettingActivity
            NotificationManager mgr = (NotificationManager)mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null) {
                mgr.cancel("mdm_notification", 10);
            }
            return;
        }
        Intent intent = new Intent(activity, MdmAccountSettingActivity.class);
        // CLEAR_TOP finishes any activities above an existing setting screen in the task and
        // brings that screen forward, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            activity.startActivity(intent);
            // Cancel the notification if it exists.
            NotificationManager mgr = (NotificationManager)mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is cleared only after startActivity returns; if the launch throws,
            // the catch skips this and leaves it.
            if (mgr != null) {
                mgr.cancel("mdm_notification", 10);
            }
        } catch (ActivityNotFoundException e) {
            LogUtils.info(TAG, "startActivity error");
        }
    }

    @Override
    public int getCount() {
        return mAccountList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAccountList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable when the list is reloaded and rows
        // shift.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated with the live setting screen when there is one, otherwise with the
        // application context.
        Context ctx = getActivityContext();
        if (view == null) {
            view = View.inflate(ctx, R.layout.mdm_add_account_list_item, null);
            holder = new ViewHolder();
            holder.accountName = (TextView) view.findViewById(R.id.account_name);
            holder.progress = (ProgressBar) view.findViewById(R.id.item_progress);
            holder.loginStatus = (TextView) view.findViewById(R.id.account_status);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.accountName.setText(mAccountList.get(position).getAccountName());
        // The text comes from the helper, while the colour is chosen from the record's raw status
        // code in ViewHolder.setLoginStatus.
        holder.setLoginStatus(ctx, mPresenterEx.getLoginStatusString(mContext, mAccountList.get(position)),
        mAccountList.get(position).getStatus());

        // The spinner shows only for records that the record itself reports as logging in,
        // independent of the status colour.
        if (mAccountList.get(position).isLogining()) {
            // Show the progress bar
            holder.progress.setVisibility(View.VISIBLE);
        } else {
            // Hide the progress bar
            holder.progress.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onChange() {
        LogUtils.info(TAG, "onChange,updateAccountList");
        // Called by the data source whenever its records change.
        updateAccountList();
    }

    public int getStatus(int position) {
        return mAccountList.get(position).getStatus();
    }

    public String getEmailAddress(int position) {
        return mAccountList.get(position).getAccountName();
    }

    /**
     * Synchronized on the presenter. It clears the notification first, then empties the data
     * source's records.
     */
    public synchronized void clearAccountData() {
        // Cancel the notification if it exists.
        NotificationManager mgr = (NotificationManager)mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) {
            mgr.cancel("mdm_notification", 10);
        }
        mAccountDataSource.clearAccountList();
    }

    public void resetLoginStatus() {
        mAccountDataSource.resetLoginStatus(true);
    }

    public String getEasUser(int position) {
        return mAccountList.get(position).getEasUser();
    }

    public boolean isEasAccount(int position) {
        return mAccountList.get(position).isEasAccount();
    }

    public String getPassword(int position) {
        return mAccountList.get(position).getPassword();
    }

    /**
     * Leaves the MDM flow: finishes the setting screen, clears all pushed records and opens
     * AllInOneActivity in a fresh task above home. NEW_TASK is required because mContext is the
     * application context, not an activity.
     */
    public void backToConversationList() {
        if (mMdmAccountSettingActivity != null) {
            mMdmAccountSettingActivity.finish();
        }
        clearAccountData();
        Intent intentBackToEmailActivity = new Intent(mContext, AllInOneActivity.class);
        intentBackToEmailActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        try {
            mContext.startActivity(intentBackToEmailActivity);
        } catch(ActivityNotFoundException e) {
            LogUtils.info(TAG, "start AllInOneActivity ActivityNotFoundException");
        }
    }

    /**
     * Refused while any record is logging in. Otherwise the record is set back to status 1, which
     * shows the loading colour, and logged in by index; doLogin can still refuse if a chain is
     * running.
     */
    public void reTry(int position) {
        if (hasAccountLogining()) {
            LogUtils.info(TAG, " has account logining,no need to retry");
            return;
        }
        LoginRecord currentRecord = mAccountList.get(position);
        mAccountDataSource.updateAccountStatus(currentRecord,
                            1);
        doLogin(position);
    }

    /**
     * Writes the corrected address, Exchange user and password into the record through the data
     * source, then logs in that same row.
     */
    public void reLogin(String email, String easUser, String password, int position) {
        if (hasAccountLogining()) {
            LogUtils.info(TAG, " hasaccount logining,return");
            return;
        }
        LoginRecord currentRecord = mAccountList.get(position);
        mAccountDataSource.updateAccountInfo(currentRecord, email, easUser, password);
        doLogin(position);
    }

    public MdmAccountDataSource getAccountDataSource() {
        return mAccountDataSource;
    }

    /**
     * The list is re-read on the calling thread, but the row refresh and any resume of logins
     * happen when the handler processes the empty message on the main thread.
     */
    public void updateAccountList() {
        mAccountList = mAccountDataSource.getAccountList();
        LogUtils.info(TAG, "updateAccountList mAccountList length =" + mAccountList.size());
        Message msg = Message.obtain();
        mMainThreadHandler.sendMessage(msg);
    }

    /**
     * If current handling record is success , save to SharePref.
     */
    private void saveMdmAccountPolicyToSharePref(LoginRecord currentRecord) {
        if (currentRecord != null && !TextUtils.isEmpty(currentRecord.getType())) {
            MdmAccountPolicyPreferences preferences = MdmAccountPolicyPreferences.get(mContext,
                    currentRecord.getAccountName(), currentRecord.getType());
            if (currentRecord.getStatus() == 3) {
                preferences.setAccountAddedByMdm(true);
                preferences.setAddAccountMdmClient(currentRecord.getMdmClientName());
                preferences.setAccountId(currentRecord.getId());
                if (currentRecord.isEasAccount()) {
                    ExchangeAccount account = currentRecord.getEasAccount();
                    preferences.setAllowHtmlDisplay(account.isDisplayHtmlEnable());
                    preferences.setAllowEmailForwarding(account.isForwardEmailEnable());
                    preferences.setAllowScreenCapture(account.isScreenShotEnable());
                    preferences.setCalendarSyncValue(account.getCalendarSyncValue());
                    preferences.setContactsSyncValue(account.getContactsSyncValue());
                }
            } else {
                LogUtils.warn(TAG, "saveMdmAccountPolicyToSharePref-->"
                        + "currentRecord not login success!");
                preferences.setAccountAddedByMdm(false);
            }
        } else {
            LogUtils.warn(TAG, "saveMdmAccountPolicyToSharePref-->"
                    + "currentRecord is null or currentRecord.getType() is empty!");
        }
    }

    /**
     * Falls back to the application context once the screen is gone, so getView never inflates
     * with a destroyed activity.
     */
    private Context getActivityContext() {
        if (mMdmAccountSettingActivity != null && !mMdmAccountSettingActivity.isDestroyed()) {
            return mMdmAccountSettingActivity;
        } else {
            return mContext;
        }
    }

    public void handleCertificationBlockAction(int position, boolean isReset) {
        // Positions outside the current list are ignored silently.
        if (position >= 0 && position < mAccountList.size()) {
            handleCertificationBlockAction(mAccountList.get(position), isReset);
        }
    }

    public void handleCertificationBlockAction(LoginRecord loginRecord, boolean isReset) {
        mPresenterEx.handleCertificationBlockAction(loginRecord, isReset);
    }

    /**
     * Called by the helper when certification of an address succeeds. The first record whose name
     * equals the address is set to status 1 and logged in by index; if none matches, nothing
     * happens.
     */
    @Override
    public void onSucceed(String email) {
        int listLength = mAccountList.size();
        for (int index = 0; index < listLength; index++) {
            LoginRecord record = mAccountList.get(index);
            if (TextUtils.equals(record.getAccountName(), email)) {
                // Certification of this account succeeded:
                // first prepare load, then call doLogin()
                mAccountDataSource.updateAccountStatus(record, 1);
                doLogin(index);
                break;
            }
        }
    }

    /**
     * Checks and adds a single record. Its result code goes from doInBackground through
     * getLoginStatus into the record's status, and onFinishAddAccount chains the next record
     * itself instead of going through doLogin, so mIsAddingAccount stays set across the chain.
     */
    private class AccountCheckTask extends AsyncTask<Void, Integer, Integer> {
        private LoginRecord mCurrentRecord;

        AccountCheckTask(LoginRecord record) {
            mCurrentRecord = record;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the thread that calls executeOnExecutor, before any background work, so the
            // row switches to status 2 and its loading colour at once.
            mAccountDataSource.updateAccountStatus(mCurrentRecord,
                    2);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            LogUtils.debug(TAG, "doInBackground start.");
            int resultCode = 0;
            // Network access is checked first, so 19, which becomes status 6, is returned even
            // before the record is checked for null.
            if (!HwUtils.isNetworkInfoAccessable(mContext)) {
                return 19;
            }
            if (mCurrentRecord == null) {
                LogUtils.info(TAG, "doInBackground->mCurrentRecord is null, return!");
                // 0 has no case in getLoginStatus, so it ends as the default status 5.
                return resultCode;
            }

            LogUtils.info(TAG, "doInBackground->mCurrentRecord.toString: " + mCurrentRecord.toString());
            boolean isEasAccount = mCurrentRecord.isEasAccount();

            // if there is a existed account equal to current checking record , we don't do checking cause it will be success surely
            boolean currentisHandled = mCurrentRecord.processRepeatAccount(mContext);
            LogUtils.info(TAG, "doInBackground->currentisHandled " + currentisHandled);

            // Converted even for a repeated record, because a null account still ends the check
            // with 0.
            Account account = mCurrentRecord.toAccount();
            if (account == null) {
                LogUtils.warn(TAG, "doInBackground->record convert acount: account is null!");
                return resultCode;
            }
            LogUtils.info(TAG, "doInBackground->account: " + account.toString());

            // The checks run in order: a certification block gives 1003, an empty password gives
            // 1000 without contacting the server, and only otherwise is the server checked. A
            // repeated record skips all three and is treated as success with -1, so no second
            // account is created.
            if (!currentisHandled) {
                if (mPresenterEx.isCertificationBlocked(mCurrentRecord)) {
                    resultCode = 1003;
                } else if (mCurrentRecord.isPasswordEmpty()){
                    resultCode = 1000;
                    LogUtils.info(TAG, "doInBackground->current record's password is empty!");
                } else {
                    resultCode = checkAccountSettings(account, isEasAccount);
                }

                // Only a successful check creates the account. The id is stored even when it is
                // -1; in that case the result falls to 0, so the record ends with status 5.
                if (resultCode == -1) {
                    long accountId = addNewAccount(account);
                    mCurrentRecord.setId(accountId);
                    if (accountId == -1) {
                        resultCode = 0;
                    }
                }
            } else {
                resultCode = -1;
            }
            LogUtils.info(TAG, "doInBackground end.");
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            LogUtils.debug(TAG, "onPostExecute result = " + result);
            // Runs on the main thread, so the status update, the preferences and the next task all
            // happen there.
            onFinishAddAccount(result);
        }

        @Override
        protected void onCancelled(Integer result) {
            LogUtils.warn(TAG, "onCancelled result =" +  result);
            int status = getLoginStatus(result);
            mAccountDataSource.updateAccountStatus(mCurrentRecord, status);
            saveMdmAccountPolicyToSharePref(mCurrentRecord);
            mIsAddingAccount = false;
        }

        private int checkAccountSettings(Account account, boolean isEasAccount) {
            // The server's code replaces this default. A MessagingException supplies its own type
            // as the code, and any other exception gives 0.
            int resultCode = -1;
            String resultMessage = "";
            try {
                Bundle bundle = Store.getInstance(account, mContext).checkSettings();
                // The validated protocol version is written into the account, so the commits in
                // addNewAccount store it.
                account.mProtocolVersion = bundle.getString(
                                        "validate_protocol_version");
                resultCode = bundle.getInt("validate_result_code");
                resultMessage = bundle.getString("validate_error_message");
                LogUtils.info(TAG, "checkAccountSettings resultCode =" + resultCode
                        + ";resultMessage =" + resultMessage);
                if (resultCode == 7) {
                    // Security policies required counts as a successful check.
                    LogUtils.debug(TAG, " AccountCheckTask.doInBackground()->SECURITY_POLICIES_REQUIRED");
                    resultCode = -1;
                }
                LogUtils.warn(TAG, "doInBackground->resultCode:" + resultCode
                        + " resultMessage =" + resultMessage);

                // Only non-Exchange accounts get a Sender, which is obtained and closed here.
                if (!isEasAccount) {
                    Sender.getInstance(mContext, account).close();
                }
            } catch (final MessagingException me) {
                resultCode = me.getExceptionType();
                resultMessage = me.toString();
            } catch (final Exception e) {
                resultCode = 0;
                resultMessage = "unknown exception";
            } finally {
                LogUtils.warn(TAG, "doInBackground->resultCode =" + resultCode
                        + " resultMessage =" + resultMessage);
            }
            // && binds tighter than ||, so a message that contains "password error" maps to 1000
            // for any account, while code 5 maps to 1000 only for Exchange. For example, an
            // Exchange check that returns 5 ends as 1000 and then status 4.
            if (resultMessage != null && resultMessage.contains("password error")
                        || (isEasAccount && resultCode == 5)) {
                resultCode = 1000;
                LogUtils.warn(TAG, " password error");
            }
            return resultCode;
        }

        private long addNewAccount(Account account) {
            // The order matters: the account is committed with sync inhibited, registered with the
            // account manager, given inbox notifications, committed again without the flag, and
            // only then are services enabled, automatic sync set and a first sync requested. If
            // registration fails, -1 is returned before any of the later steps.
            mPresenterEx.addForceSmimePolicy(account, mCurrentRecord);
            // Mark the account as "inhibit sync" while we finish setting it up.
            account.mFlags |= 0x10;
            AccountSettingsUtils.commitSettings(mContext, account);
            final boolean saveAsDefault = true;
            final EmailServiceUtils.AccountSyncOption accountSyncOption = new EmailServiceUtils.AccountSyncOption(
                    saveAsDefault,mCurrentRecord.isSyncCalendar(),
                    mCurrentRecord.isSyncContacts(), mCurrentRecord.isSyncTasks(),
                    mCurrentRecord.isSyncNotes());
            if (!AccountSettingsUtils.isCreateSuccess(EmailServiceUtils.setupAccountManagerAccount(mContext,
                    account, accountSyncOption, null /*callback*/))) {
                LogUtils.warn(TAG, "addNewAccount: add new account manager fail!");
                return -1;
            }
            new AccountPreferences(mContext, account.getEmailAddress())
                    .setDefaultInboxNotificationsEnabled(true);
            // Now remove the inhibit flag
            account.mFlags &= ~0x10;
            AccountSettingsUtils.commitSettings(mContext, account);
            // Start up services based on new account(s)
            EmailProvider.setServicesEnabledAsync(mContext);
            // Trigger an initial sync for the new account.

            setSyncAutomatically(account);
            LogUtils.info(TAG, "addNewAccount->syncAccount " + account.toString());
            AccountUtils.syncAccount(mContext, account);
            return account.getId();
        }

        private void setSyncAutomatically(Account account) {
            // An unsaved account has no row yet, so no sync settings are made for it.
            if (account == null || !account.isSaved()) {
                return;
            }
            android.accounts.Account act = null;
            // The account-manager type follows the record: the Exchange type for Exchange records,
            // the plain email type otherwise.
            if(mCurrentRecord.isEasAccount()) {
                act = new android.accounts.Account(account.mEmailAddress,
                        "com.android.email.exchange");
            } else {
                act = new android.accounts.Account(account.mEmailAddress,
                        "com.android.email");
            }
            // Email sync is always turned on; contacts, calendar, tasks and notes are turned on
            // only where the record asks for them.
            ContentResolver.setSyncAutomatically(act, "com.android.email.provider", true);
            LogUtils.info(TAG, " mCurrentRecord.isSyncCalendar(): "
                    + mCurrentRecord.isSyncCalendar());
            if (mCurrentRecord.isSyncContacts()) {
                ContentResolver.setSyncAutomatically(act, "com.android.contacts", true);
            }
            LogUtils.info(TAG, " mCurrentRecord.isSyncContacts(): "
                    + mCurrentRecord.isSyncContacts());
            if (mCurrentRecord.isSyncCalendar()) {
                ContentResolver.setSyncAutomatically(act, "com.android.calendar", true);
            }
            LogUtils.info(TAG, " mCurrentRecord.isSyncTasks(): "
                    + mCurrentRecord.isSyncTasks());
            if (mCurrentRecord.isSyncTasks()) {
                ContentResolver.setSyncAutomatically(act, "com.huawei.provider.notepad.exchange.task", true);
            }
            LogUtils.info(TAG, " mCurrentRecord.isSyncNotes(): "
                    + mCurrentRecord.isSyncNotes());
            if (mCurrentRecord.isSyncNotes()) {
                ContentResolver.setSyncAutomatically(act, "com.huawei.provider.notepad.exchange.note", true);
            }
        }

        private void onFinishAddAccount(int resultCode) {
            LogUtils.debug(TAG, "onFinishAddAccount result =" + resultCode);
            // The status is written before the preferences are saved, because
            // saveMdmAccountPolicyToSharePref decides between success and failure from that
            // status.
            int loginStatus = getLoginStatus(resultCode);
            mAccountDataSource.updateAccountStatus(mCurrentRecord, loginStatus);
            saveMdmAccountPolicyToSharePref(mCurrentRecord);

            LoginRecord nextRecord = mAccountDataSource.getFirstUnLoginAccount();
            if (nextRecord == null) {
                LogUtils.info(TAG, "onFinishAddAccount->nextRecord is null.");
                mIsAddingAccount = false;
                // Returns to the conversation list only when every record succeeded and the app is
                // in front; otherwise the screen stays up so failed rows can be retried.
                if (mAccountDataSource.isAllSuccess() && EmailApplication.isFromForeground()) {
                    LogUtils.info(TAG, "onFinishAddAccount-> all success");
                    backToConversationList();
                }
            } else {
                LogUtils.info(TAG, "onFinishAddAccount->nextRecord: " + nextRecord.toString());
                // The next record is started directly, with no doLogin guard, so the chain keeps a
                // single task running at a time.
                new AccountCheckTask(nextRecord).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        private int getLoginStatus(int resultCode) {
            // Codes are mapped as follows: -1 gives 3, 1003 gives the helper's block status, 19
            // gives 6, 1000 gives 4, and anything else, such as 0 or an unlisted server code,
            // stays 5. For example, an empty password returns 1000 and becomes status 4.
            int status = 5;
            switch (resultCode) {
                case -1:
                    status = 3;
                    break;
                case 1003:
                    status = mPresenterEx.getCertBlockStatus();
                    // The block action runs whenever this mapping meets 1003, so both a normal
                    // finish and a cancelled task trigger it, with isReset set to false.
                    handleCertificationBlockAction(mCurrentRecord, false);
                    break;
                case 19:
                    status = 6;
                    break;
                case 1000:
                    status = 4;
                    break;
            }
            return status;
        }
    };

}
