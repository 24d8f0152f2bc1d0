/*
 * Loads one account and its UI-provider row, fills a preference screen from them, and writes each
 * change back to the account row on a background thread. Edits arrive through onPreferenceChange,
 * which updates the in-memory account, the shown value and a ContentValues of changed columns.
 * Clicks open the sub-screens, and three of them are started for a result that onActivityResult
 * folds back into the account. The custom hooks and the S/MIME helper add and update their own
 * preferences on the same screen. Removal deletes the account through the provider and closes the
 * activity.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.baseutils.LogUtils;
import com.android.email.activity.eas.AccountSettingOutOfOfficeActivity;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.preferences.FolderPreferences;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.NotificationUtils;
import com.android.mail.utils.Utils;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.email.activity.AccountSettingsSignature;
import com.huawei.email.activity.setup.SyncScheduleActivity;
import com.huawei.emailcommon.utility.HwUtils;


/**
 * The settings of one account, shown in AccountSettingsDetailsActivity. The carrier hooks
 * (HwCustAccountSettingsFragment) add their preferences to it.
 */
public class AccountSettingsFragment extends PreferenceFragmentEx
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /** The id of the account whose settings are shown. */
    public static final String ARG_ACCOUNT_ID = "account_id";

    private static final String TAG = "AccountSettingsFragment";
    private static final int REQUEST_SIGNATURE = 1;
    private static final int REQUEST_POP3_DELETE = 2;
    private static final int REQUEST_SYNC_SCHEDULE = 3;
    /** The delete-policy bits that Pop3ServerSyncSettings returns when deletions go to the server. */
    private static final int RESULT_SERVER_DELETE = 12;
    /**
     * Bit in the same result extra that turns on local sync deletion.
     */
    private static final int RESULT_LOCAL_DELETE = 0x8000;
    /**
     * Delete policy set when either server-delete bit is present; otherwise the policy becomes 0.
     */
    private static final int DELETE_POLICY_ON_DELETE = 2;

    private final HwCustAccountSettingsFragment mHwCust = (HwCustAccountSettingsFragment) HwCustUtils
            .createObj(HwCustAccountSettingsFragment.class);
    private final HwAccountSettingsFragmentSmimeEx mSmimeEx = HwAccountSettingsFragmentSmimeEx.getInstance();

    private Account mAccount;
    private com.android.mail.providers.Account mUiAccount;
    /**
     * Protocol of the account, read once in onCreate; it decides which server entries stay on
     * screen.
     */
    private String mProtocol;

    public static Bundle buildArguments(long accountId) {
        Bundle args = new Bundle();
        args.putLong(ARG_ACCOUNT_ID, accountId);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getActivity();
        mAccount = Account.restoreAccountWithId(context, getArguments().getLong(ARG_ACCOUNT_ID, -1L));
        // A missing account closes the activity before any preference is inflated, which is why
        // onResume checks mAccount for null before reading its flags.
        if (mAccount == null) {
            LogUtils.warn(TAG, "onCreate->no account");
            getActivity().finish();
            return;
        }
        // The incoming host auth is loaded or created before the protocol is asked for.
        mAccount.getOrCreateHostAuthRecv(context);
        mProtocol = mAccount.getProtocol(context);
        // May be null when the provider returns no row; it is passed on as is to the quick
        // responses screen and the outgoing mail hook.
        mUiAccount = loadUiAccount(context, mAccount.mId);
        getActivity().setTitle(mAccount.mEmailAddress);
        // The preferences must be inflated before loadSettings looks them up by key.
        addPreferencesFromResource(R.xml.account_settings_preferences);
        loadSettings(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from AccountSettingsSizeLimitFragment, which sets the limit on this same account.
        mHwCust.setLimitPreferenceSummary(getActivity(), mAccount, this,
                mAccount != null && (mAccount.getFlags() & Account.FLAGS_BACKGROUND_ATTACHMENTS) != 0);
    }

    private static com.android.mail.providers.Account loadUiAccount(Context context, long accountId) {
        // try-with-resources closes the cursor on every path and skips the close when query
        // returns null; only the first row is read.
        try (Cursor c = context.getContentResolver().query(EmailProvider.uiUri("uiaccount", accountId),
                UIProvider.ACCOUNTS_PROJECTION, null, null, null)) {
            return c != null && c.moveToFirst() ? new com.android.mail.providers.Account(c) : null;
        }
    }

    private void loadSettings(Context context) {
        EditTextPreference description = (EditTextPreference) findPreference("account_description");
        description.setText(mAccount.mDisplayName);
        description.setSummary(mAccount.mDisplayName);
        description.setOnPreferenceChangeListener(this);

        EditTextPreference name = (EditTextPreference) findPreference("account_name");
        name.setText(mAccount.mSenderName);
        name.setSummary(mAccount.mSenderName);
        name.setOnPreferenceChangeListener(this);

        ListPreference window = (ListPreference) findPreference("account_sync_window");
        // The lookback is matched against the list's string values, so the summary shows its entry
        // label; getEntry gives null when no value matches.
        window.setValue(String.valueOf(mAccount.getSyncLookback()));
        window.setSummary(window.getEntry());
        window.setOnPreferenceChangeListener(this);

        boolean attachments = (mAccount.getFlags() & Account.FLAGS_BACKGROUND_ATTACHMENTS) != 0;
        SwitchPreference background = (SwitchPreference) findPreference("account_background_attachments");
        background.setChecked(attachments);
        background.setOnPreferenceChangeListener(this);

        SwitchPreference notify = (SwitchPreference) findPreference("account_notify");
        // The notify switch is not an account column: it lives in the inbox folder's preferences.
        notify.setChecked(inboxPreferences(context).areNotificationsEnabled());
        notify.setOnPreferenceChangeListener(this);

        for (String key : new String[] {"account_signature", "account_quick_responses",
                "account_check_frequency", "account_server_settings", "account_pop3_delete",
                "account_out_of_office", "account_remove"}) {
            // Every key here must exist in the XML, since a null result would throw; listeners are
            // set before the protocol-specific entries are removed.
            findPreference(key).setOnPreferenceClickListener(this);
        }
        PreferenceCategory servers = (PreferenceCategory) findPreference("account_servers");
        // The POP3 delete entry stays only for POP3 accounts and the out-of-office entry only for
        // EAS accounts.
        if (!HwUtils.isPop3Account(mProtocol)) {
            servers.removePreference(findPreference("account_pop3_delete"));
        }
        if (!HwUtils.isEasAccount(mProtocol)) {
            servers.removePreference(findPreference("account_out_of_office"));
        }

        PreferenceCategory dataUsage = (PreferenceCategory) findPreference("data_usage");
        mHwCust.initSettingsView(context, mAccount, dataUsage);
        mHwCust.addAutoDownloadSizeLimitPreference(context, dataUsage, mAccount, this,
                HwUtils.isEasAccount(mProtocol));
        mHwCust.createOutgoingMailPreference(context,
                (PreferenceCategory) findPreference("account_notifications"), mUiAccount);
        mSmimeEx.addSmimeSettingsPreference(context, (PreferenceCategory) findPreference("account_advanced"),
                mAccount, preference -> mSmimeEx.onPreferenceClick(getActivity(), mAccount));
    }

    private FolderPreferences inboxPreferences(Context context) {
        // The inbox id becomes part of the folder preferences key, together with the address.
        long inboxId = Mailbox.findMailboxOfType(context, mAccount.mId, Mailbox.TYPE_INBOX);
        return new FolderPreferences(context, mAccount.mEmailAddress, Long.toString(inboxId), true);
    }

    /**
     * Every branch returns false, so the preference never stores the value itself; each branch
     * sets its shown value by hand and the changed columns go to the account row.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();
        final ContentValues cv = new ContentValues();
        if ("account_description".equals(key)) {
            // Trimming first means a name of only spaces, say "  ", becomes empty and falls back
            // to the address.
            String text = newValue.toString().trim();
            // An account without a name is shown under its address.
            mAccount.mDisplayName = TextUtils.isEmpty(text) ? mAccount.mEmailAddress : text;
            cv.put("displayName", mAccount.mDisplayName);
            preference.setSummary(mAccount.mDisplayName);
            ((EditTextPreference) preference).setText(mAccount.mDisplayName);
        } else if ("account_name".equals(key)) {
            String text = newValue.toString().trim();
            // An empty sender name is refused with a toast and nothing is written.
            if (TextUtils.isEmpty(text)) {
                Toast.makeText(getActivity(), R.string.account_settings_name_empty, Toast.LENGTH_SHORT).show();
                return false;
            }
            mAccount.mSenderName = text;
            cv.put("senderName", text);
            preference.setSummary(text);
            ((EditTextPreference) preference).setText(text);
        } else if ("account_sync_window".equals(key)) {
            ListPreference window = (ListPreference) preference;
            // List values are strings, so they are parsed back to the int that the account stores.
            mAccount.setSyncLookback(Integer.parseInt(newValue.toString()));
            cv.put("syncLookback", mAccount.getSyncLookback());
            window.setValue(newValue.toString());
            window.setSummary(window.getEntry());
        } else if ("account_background_attachments".equals(key)) {
            boolean on = (Boolean) newValue;
            // The background-attachments bit is set or cleared without touching the other flags,
            // and the whole flags value is written.
            mAccount.setFlags(on ? mAccount.getFlags() | Account.FLAGS_BACKGROUND_ATTACHMENTS
                    : mAccount.getFlags() & ~Account.FLAGS_BACKGROUND_ATTACHMENTS);
            cv.put("flags", mAccount.getFlags());
            // The size-limit preference follows the switch: enabled and summarised only while
            // background download is on.
            mHwCust.enableDisableLimitPreference(this, on);
            mHwCust.setLimitPreferenceSummary(getActivity(), mAccount, this, on);
            ((SwitchPreference) preference).setChecked(on);
        } else if ("account_notify".equals(key)) {
            boolean on = (Boolean) newValue;
            // Only the inbox folder preferences and the notification channel change here, so the
            // branch returns before saveAccount.
            inboxPreferences(getActivity()).setNotificationsEnabled(on);
            mHwCust.updateEmailNotificationStatus(getActivity(), on);
            // The account's channel carries the choice: the next mail builds it again from it.
            NotificationUtils.MailNotificationChannel.deleteAccountChannel(getActivity(), mAccount.mEmailAddress);
            ((SwitchPreference) preference).setChecked(on);
            return false;
        } else {
            // Unknown keys change nothing.
            return false;
        }
        saveAccount(cv);
        return false;
    }

    private void saveAccount(final ContentValues cv) {
        // The account and application context are captured so the background write does not use
        // the fragment, which may be gone by then; the update result is not reported.
        final Account account = mAccount;
        final Context context = getActivity().getApplicationContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> account.update(context, cv));
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final Activity activity = getActivity();
        // Signature, check frequency and POP3 delete are started from the fragment, so their
        // results arrive in this fragment's onActivityResult.
        switch (preference.getKey()) {
            case "account_signature":
                Utils.safeStartActivityForResult(this,
                        AccountSettingsSignature.getIntentForSignature(activity, mAccount), REQUEST_SIGNATURE);
                return true;
            case "account_quick_responses":
                Utils.safeStartActivity(activity,
                        new Intent(activity, AccountSettingsEditQuickResponsesActivity.class)
                                .putExtra("account", mUiAccount));
                return true;
            case "account_check_frequency":
                Utils.safeStartActivityForResult(this, new Intent(activity, SyncScheduleActivity.class)
                        .putExtra("protocol", mProtocol).putExtra("accountId", mAccount.mId),
                        REQUEST_SYNC_SCHEDULE);
                return true;
            case "account_server_settings":
                Utils.safeStartActivity(activity, new Intent(activity, AccountServerSettingsActivity.class)
                        .putExtra("account_id", mAccount.mId));
                return true;
            case "account_pop3_delete":
                Utils.safeStartActivityForResult(this, new Intent(activity, Pop3ServerSyncSettings.class)
                        .putExtra("extra_account", mAccount), REQUEST_POP3_DELETE);
                return true;
            case "account_out_of_office":
                Utils.safeStartActivity(activity,
                        AccountSettingOutOfOfficeActivity.getIntentForOutOfOffice(activity, mAccount));
                return true;
            case "account_remove":
                showRemoveDialog(activity);
                return true;
            default:
                return false;
        }
    }

    private void showRemoveDialog(final Activity activity) {
        // Cancel has no listener and only dismisses; OK removes the account.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.delete_account_warning_title)
                .setMessage(mAccount.mEmailAddress)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> removeAccount(activity))
                .show();
    }

    private void removeAccount(final Activity activity) {
        // Hook cleanup and the task sync sign removal run first, while mAccount is still at hand.
        mHwCust.deleteAccount();
        mHwCust.deleteOutboxPrefInfo(activity);
        HwAccountSettingsFragmentEx.deleteTaskSyncSign(mAccount.mId, activity);
        final Context context = activity.getApplicationContext();
        final long accountId = mAccount.mId;
        // The provider delete runs on the thread pool with the application context, and the
        // activity finishes without waiting for it.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> context.getContentResolver()
                .delete(EmailProvider.uiUri("uiaccount", accountId), null, null));
        activity.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and a missing account leave everything unchanged.
        if (resultCode != Activity.RESULT_OK || mAccount == null) {
            return;
        }
        if (requestCode == REQUEST_POP3_DELETE && data != null) {
            int result = data.getIntExtra("extra_result", 0);
            // For example a result of 4 gives 4 & 12 = 4, so the policy becomes 2, and without the
            // 0x8000 bit local sync deletion is turned off; only the flags column is written back.
            mAccount.setDeletePolicy((result & RESULT_SERVER_DELETE) != 0 ? DELETE_POLICY_ON_DELETE : 0);
            mAccount.setLocalSyncDelete((result & RESULT_LOCAL_DELETE) != 0);
            ContentValues cv = new ContentValues();
            cv.put("flags", mAccount.getFlags());
            saveAccount(cv);
        } else if (requestCode == REQUEST_SIGNATURE && data != null) {
            mAccount.mSignature = data.getStringExtra("signature");
        } else if (requestCode == REQUEST_SYNC_SCHEDULE) {
            // The account is re-read so later writes from this screen start from what the schedule
            // screen left.
            mAccount.refresh(getActivity());
        }
    }
}
