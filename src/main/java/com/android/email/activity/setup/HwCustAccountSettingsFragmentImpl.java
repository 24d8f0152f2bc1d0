/*
 * Adds custom preferences to an account's settings screen and keeps their values in
 * SharedPreferences. For IMAP accounts, when the em_download_syncsize setting reads "true",
 * initSettingsView adds a sync size list that is stored per email address, and deleteAccount
 * removes that entry. When the attachment auto-download limit is on, a limit preference opens
 * AccountSettingsSizeLimitFragment and shows the account's limit in megabytes. When send and
 * receive tones are supported, createOutgoingMailPreference adds a sent-mail ringtone switch and
 * records the account. The notification, vibration and delete methods then write or remove keys of
 * the form address-suffix in OutboxPref.
 */
package com.android.email.activity.setup;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.service.HwCustAttachmentServiceUtilsImpl;
import com.android.emailcommon.provider.Account;
import com.android.mail.utils.HwCustNotificationUtilsImpl;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.RingtoneUtil;
import com.huawei.mail.ui.EmuiListPreference;

public class HwCustAccountSettingsFragmentImpl extends HwCustAccountSettingsFragment {
    /**
     * Contains the Preference that control the sync size of an mail account
     */
    private EmuiListPreference mListPreference;

    /**
     * Account the preferences are being modified for.
     */
    private Account mAccount;

    /**
     * shareFile
     */
    private SharedPreferences mPrefs;

    /**
     * Preference file that stores one int sync size per email address.
     */
    private final static String SHARE_SYNCSIZE_FILE = "share_syncsize_file";

    /**
     * Used when an address has no stored size, and written into the list as the string "20480".
     */
    private final static int SYNC_SIZE_DEFAULT = 20480;

    public static final String NOTIFICATIONS_ENABLED = "notifications-enabled";

    public static final String NOTIFICATION_VIBRATE = "notification-vibrate";

    public static final String SENT_RINGTONE_SWITCH = "sent-ring-tone-switch";

    /**
     * SharedPreferences file shared by the sent ringtone switch and the notification and vibration
     * flags.
     */
    public static final String OUTBOX_PREF = "OutboxPref";

    /**
     * Key of the existing preference that the sent ringtone switch is made dependent on.
     */
    private static final String NOTIFICATION_RINGTONE = "notification-ringtone";

    private static final String NOTIFICATION_RINGTONE_SENT = "notification-ringtone-sent";

    private static final String DELIMITER_DASH = "-";

    /**
     * This switch preference is used for sending email ringtone.
     */
    private SwitchPreference mOutboxRingtone;

    /**
     * Argument key under which the account is passed to the size limit fragment.
     */
    private static final String EXTRA_PARCELABLE_ACCOUNT = "account";

    /**
     * KILO * KILO is one megabyte, 1048576 bytes.
     */
    private static final int KILO = 1024;

    // set attachment download limit
    private static final String PREFERENCE_ATT_DOWNLOAD_LIMIT = "att_download_limit";

    /**
     * Order 19 puts the limit preference directly before the auto sync in Wi-Fi switch, which is
     * moved to order 20.
     */
    private static final int ORDER_LIMIT_PREFERENCE = 19;

    private static final int ORDER_AUTO_SYNC_IN_WIFI_PREFERENCE = 20;

    /**
     * Set only by createOutgoingMailPreference. Until then the update and delete methods return
     * without doing anything.
     */
    private com.android.mail.providers.Account mUiAccount;

    /**
     * Opens the attachment size limit screen for one account when the limit preference is clicked.
     */
    static class SizePreferenceClickListener implements Preference.OnPreferenceClickListener {
        final AccountSettingsFragment settingsFragment;

        final Account account;

        SizePreferenceClickListener(AccountSettingsFragment fragment, Account account1) {
            settingsFragment = fragment;
            account = account1;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final Fragment sizeLimitFragment = new AccountSettingsSizeLimitFragment();
            final PreferenceActivity activity = (PreferenceActivity) settingsFragment.getActivity();
            // A fragment with no activity cannot open a screen, but the click is still reported as
            // handled.
            if (activity == null) {
                return true;
            }
            Bundle arg = new Bundle();
            arg.putParcelable(EXTRA_PARCELABLE_ACCOUNT, account);
            sizeLimitFragment.setArguments(arg);
            // The size limit fragment replaces the content only inside
            // AccountSettingsDetailsActivity, and it goes on the back stack so Back returns to the
            // settings. In any other activity the click has no visible effect.
            if (settingsFragment.getActivity() instanceof AccountSettingsDetailsActivity) {
                FragmentTransaction fragmentTransaction = settingsFragment
                        .getFragmentManager().beginTransaction();
                fragmentTransaction.replace(android.R.id.content, sizeLimitFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
            return true;
        }
    }

    @Override
    public void initSettingsView(Context context, Account account, PreferenceCategory dataUsageCategory) {
        // The whole sync size feature depends on this setting being exactly "true". Any other
        // value, including null, leaves the screen unchanged.
        final String isChinaOn = HwUtility.settingExGetString(HwUtils.getAppContext(), "em_download_syncsize");
        if ("true".equals(isChinaOn)) {
            if (context == null || account == null || dataUsageCategory == null) {
                return;
            }
            // Only accounts whose receive protocol is IMAP get the sync size option.
            if (account.mHostAuthRecv == null || !HwUtils.isImapAccount(account.mHostAuthRecv.mProtocol)) {
                return;
            }
            // deleteAccount and the change listener below rely on these two fields.
            mAccount = account;
            mPrefs = context.getSharedPreferences(SHARE_SYNCSIZE_FILE, 0);
            // Set Sync size controls
            mListPreference = new EmuiListPreference(context);
            mListPreference.setTitle(R.string.account_setup_options_mail_sync_size_label);
            mListPreference.setEntries(context.getResources().getTextArray(
                    R.array.account_setup_options_mail_sync_size_entries));
            mListPreference.setEntryValues(context.getResources().getTextArray(
                    R.array.account_setup_options_mail_sync_size_values));
            // The stored int becomes a string so it can match an entry value. With no stored
            // entry, the default 20480 is used.
            mListPreference.setValue(String.valueOf(mPrefs.getInt(mAccount.mEmailAddress, SYNC_SIZE_DEFAULT)));
            mListPreference.setSummary(mListPreference.getEntry());
            mListPreference.setDialogTitle(R.string.account_setup_options_mail_sync_size_label);
            mListPreference.setOrder(3);
            mListPreference.setLayoutResource(R.layout.custom_common_preference_layout);
            mListPreference.setWidgetLayoutResource(R.layout.preference_widget_arrow);
            mListPreference
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        public boolean onPreferenceChange(final Preference preference,
                                                          final Object newValue) {
                            // The chosen entry value, which is expected to parse as an int.
                            String summary = newValue.toString();
                            setListPreferenceSummary(summary);
                            if (mPrefs != null && mAccount.mEmailAddress != null) {
                                try {
                                    // A value that is not a number is logged and not stored, even
                                    // though the list value was already updated on the line above.
                                    int syncSize = Integer.parseInt(summary);
                                    mPrefs.edit().putInt(mAccount.mEmailAddress, syncSize)
                                            .commit();
                                } catch (NumberFormatException e) {
                                    LogUtils.error("LogUtils",
                                            "onPreferenceChange: summary is not number");
                                }
                            }
                            // Returning false stops the framework from applying and saving the
                            // value itself. setListPreferenceSummary has already set it, and the
                            // int is kept in mPrefs.
                            return false;
                        }
                    });
            dataUsageCategory.addPreference(mListPreference);

        }
    }

    private void setListPreferenceSummary(String summary) {
        // An unknown value gives index -1 and falls back to the first label. For example, "999"
        // with no matching entry shows entries[0]. The value is set even when there are no
        // entries.
        int index = mListPreference.findIndexOfValue(summary);
        CharSequence[] array = mListPreference.getEntries();
        if (array != null && array.length > 0) {
            index = (index < 0 || index >= array.length) ? 0 : index;
            mListPreference.setSummary(array[index]);
        }
        mListPreference.setValue(summary);
    }

    @Override
    public void deleteAccount() {
        // Removes the per-address sync size only when initSettingsView has set mAccount for an
        // IMAP account and the setting still reads "true".
        if ("true".equals(HwUtility.settingExGetString(HwUtils.getAppContext(), "em_download_syncsize")) && mAccount != null
                && HwUtils.isImapAccount(mAccount.mHostAuthRecv.mProtocol)) {
            if (mPrefs != null) {
                mPrefs.edit().remove(mAccount.mEmailAddress).commit();
            }
        }
    }

    /**
     * add limit download size preference item for the current account
     */
    @Override
    public void addAutoDownloadSizeLimitPreference(Context context,
            PreferenceCategory dataUsageCategory, Account account,
            AccountSettingsFragment settingsFragment, boolean isExchangeAccount) {
        // Missing inputs are logged and no preference is added.
        if ((context == null) || (dataUsageCategory == null) || (account == null)) {
            LogUtils.warn("LogUtils",
                    "addAutoDownloadSizeLimitPreference->context or dataUsageCategory or account is null");
            return;
        }
        // check if this fragment and feature is enabled
        if (!HwCustAttachmentServiceUtilsImpl.IS_LIMIT_ATTACHMENT_AUTO_DOWNLOAD || settingsFragment == null) {
            LogUtils.info("LogUtils",
                    "addAutoDownloadSizeLimitPreference->settingsFragment or not limit attachment auto download");
            return;
        }

        // add limit size preference
        Preference preference = new Preference(context);
        // The key lets enableDisableLimitPreference and setLimitPreferenceSummary find this
        // preference later through findPreference.
        preference.setKey(PREFERENCE_ATT_DOWNLOAD_LIMIT);
        dataUsageCategory.addPreference(preference);
        preference.setOrder(ORDER_LIMIT_PREFERENCE);
        preference.setTitle(R.string.account_settings_att_download_limit_label);
        preference.setLayoutResource(R.layout.custom_common_preference_layout);
        preference.setWidgetLayoutResource(R.layout.preference_widget_arrow);
        preference.setOnPreferenceClickListener(new SizePreferenceClickListener(settingsFragment,
                account));

        // set preference settings
        preference.setEnabled((account.getFlags() & Account.FLAGS_BACKGROUND_ATTACHMENTS) != 0);
        // The summary is the account's download limit in whole megabytes, produced by
        // getEntryString.
        preference.setSummary(getEntryString(context, account.getDownloadLimit()));

        // move the auto-sync-in-wifi setting after the limit preference
        if (isExchangeAccount) {
            Preference autoSyncInWifiPreference = settingsFragment
                    .findPreference("account_auto_sync_in_wifi");
            if (autoSyncInWifiPreference instanceof SwitchPreference) {
                ((SwitchPreference) autoSyncInWifiPreference)
                        .setOrder(ORDER_AUTO_SYNC_IN_WIFI_PREFERENCE);
            }
        }
    }

    @Override
    public void enableDisableLimitPreference(AccountSettingsFragment settingsFragment,
            boolean enabled) {
        // Whether should enable or disable the limit preference
        if (!HwCustAttachmentServiceUtilsImpl.IS_LIMIT_ATTACHMENT_AUTO_DOWNLOAD
                || settingsFragment == null) {
            return;
        }
        Object object = settingsFragment.findPreference(PREFERENCE_ATT_DOWNLOAD_LIMIT);
        // findPreference may return null or a different type, and in either case nothing changes.
        Preference preference = (object instanceof Preference) ? (Preference) object : null;
        if (preference == null) {
            return;
        }
        preference.setEnabled(enabled);
    }

    @Override
    public void setLimitPreferenceSummary(Context context, Account account,
            AccountSettingsFragment settingsFragment, boolean limitAutoDownload) {
        // setting limit preference summary
        if ((context == null) || (account == null) || (settingsFragment == null)
                || !HwCustAttachmentServiceUtilsImpl.IS_LIMIT_ATTACHMENT_AUTO_DOWNLOAD) {
            return;
        }
        // update limit preference summary if all limit download settings is enabled
        if (limitAutoDownload) {
            Object object = settingsFragment.findPreference(PREFERENCE_ATT_DOWNLOAD_LIMIT);
            Preference preference = (object instanceof Preference) ? (Preference) object : null;
            if (preference == null) {
                return;
            }
            preference.setSummary(getEntryString(context, account.getDownloadLimit()));
        }
    }

    @Override
    public boolean isAttLimitEnabled() {
        return HwCustAttachmentServiceUtilsImpl.IS_LIMIT_ATTACHMENT_AUTO_DOWNLOAD;
    }

    @Override
    public boolean shouldKeepDividerLine(String prefsKey) {
        // True only when the limit feature is on and the key is exactly
        // account_background_attachments_divider_line. Every other key, including empty or null,
        // gives false.
        return !(!HwCustAttachmentServiceUtilsImpl.IS_LIMIT_ATTACHMENT_AUTO_DOWNLOAD
                || TextUtils.isEmpty(prefsKey)
                || !"account_background_attachments_divider_line"
                .equals(prefsKey));
    }

    /**
     * get a string like the following: Up to 50M
     *
     * @param context The context
     * @param syncLimit The limit in bytes
     * @return The string that we'll show to the user
     */
    private String getEntryString(Context context, long syncLimit) {
        // limits outside 1M..50M fall back to 50M
        if (syncLimit < KILO * KILO
                || syncLimit > 50L * KILO * KILO) {
            syncLimit = 50L * KILO * KILO;
        }
        // Integer division gives whole megabytes. For example, 5,500,000 bytes becomes 5, and 60
        // MB, having been clamped above, becomes 50.
        syncLimit /= KILO * KILO;
        // The format receives the "up to" text, the number and the megabyte unit, in that order.
        return context.getString(R.string.size_limit_format,
                context.getString(R.string.att_download_size_upto), syncLimit, context
                        .getString(R.string.message_view_attachment_megabytes_ex));
    }

    @Override
    public void createOutgoingMailPreference(Context context,
            PreferenceCategory inBoxCategory, com.android.mail.providers.Account account) {
        // Nothing is added unless send and receive tones are supported and all inputs are present.
        if (!HwCustNotificationUtilsImpl.isSupportSendToneandReceiveTone() || context == null
                || account == null || inBoxCategory == null) {
            return;
        }
        // Recorded so that later notification, vibration and delete calls know which address to
        // build keys from.
        mUiAccount = account;
        mOutboxRingtone = new SwitchPreference(context);
        mOutboxRingtone.setKey(NOTIFICATION_RINGTONE_SENT);
        // The switch is added to the category before setDependency, so the dependency key can be
        // looked up in the hierarchy the switch now belongs to.
        inBoxCategory.addPreference(mOutboxRingtone);
        mOutboxRingtone.setDependency(NOTIFICATION_RINGTONE);
        // Order 2 sets the switch's position within the inbox category.
        mOutboxRingtone.setOrder(2);
        final SharedPreferences outboxPreferences = context.getSharedPreferences(OUTBOX_PREF, 0);
        mOutboxRingtone.setTitle(R.string.account_settings_ringtone_sent);
        // The summary names the default sent tone. If its URI or its title is empty, no summary is
        // set.
        String uri = RingtoneUtil.getRingtoneUriByDisplayNameEx(context,
                HwCustNotificationUtilsImpl.DEFAULT_EMAIL_RINGTONE_SEND);
        if (!TextUtils.isEmpty(uri)) {
            Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(uri));
            if (ringtone != null) {
                String ringtoneName = ringtone.getTitle(context);
                if (!TextUtils.isEmpty(ringtoneName)) {
                    mOutboxRingtone.setSummary(ringtoneName);
                }
            }
        }
        if (outboxPreferences == null) {
            return;
        }
        // Reads the per-address switch state, which defaults to on when no value is stored.
        mOutboxRingtone.setChecked(outboxPreferences.getBoolean(
                account.getEmailAddress() + DELIMITER_DASH + SENT_RINGTONE_SWITCH, true));
        mOutboxRingtone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference,
                    final Object newValue) {
                if (outboxPreferences == null) {
                    return false;
                }
                // A value that is not Boolean is rejected and not stored. Returning true for a
                // Boolean lets the switch update its checked state.
                if (newValue instanceof Boolean) {
                    boolean isSwitchOn = (boolean) newValue;
                    // apply writes in the background, unlike the commit used for the sync size.
                    outboxPreferences.edit()
                            .putBoolean(mUiAccount.getEmailAddress() + DELIMITER_DASH
                                    + SENT_RINGTONE_SWITCH, isSwitchOn).apply();
                } else {
                    LogUtils.warn("LogUtils", "onPreferenceChange: newValue is not boolean");
                    return false;
                }
                return true;
            }
        });
    }

    @Override
    public void updateEmailNotificationStatus(Context context, boolean isChecked) {
        if (!HwCustNotificationUtilsImpl.isSupportSendToneandReceiveTone() || context == null
                || mUiAccount == null) {
            return;
        }
        SharedPreferences outboxPreferences = context.getSharedPreferences(OUTBOX_PREF, 0);
        if (outboxPreferences == null) {
            return;
        }
        outboxPreferences.edit().putBoolean(
                mUiAccount.getEmailAddress() + DELIMITER_DASH + NOTIFICATIONS_ENABLED,
                isChecked).apply();
    }

    @Override
    public void updateVibrationStatus(Context context, boolean isChecked) {
        if (!HwCustNotificationUtilsImpl.isSupportSendToneandReceiveTone() || context == null
                || mUiAccount == null) {
            return;
        }
        SharedPreferences outboxPreferences = context.getSharedPreferences(OUTBOX_PREF, 0);
        if (outboxPreferences == null) {
            return;
        }
        outboxPreferences.edit().putBoolean(
                mUiAccount.getEmailAddress() + DELIMITER_DASH + NOTIFICATION_VIBRATE, isChecked)
                .apply();
    }

    @Override
    public void deleteOutboxPrefInfo(Context context) {
        if (!HwCustNotificationUtilsImpl.isSupportSendToneandReceiveTone() || context == null
                || mUiAccount == null) {
            return;
        }
        SharedPreferences outboxPreferences = context.getSharedPreferences(OUTBOX_PREF, 0);
        if (outboxPreferences == null) {
            return;
        }
        // One editor removes all three per-address keys written by the switch listener and the two
        // update methods above.
        SharedPreferences.Editor editor = outboxPreferences.edit();
        editor.remove(mUiAccount.getEmailAddress() + DELIMITER_DASH + SENT_RINGTONE_SWITCH)
                .apply();
        editor.remove(mUiAccount.getEmailAddress() + DELIMITER_DASH + NOTIFICATIONS_ENABLED)
                .apply();
        editor.remove(mUiAccount.getEmailAddress() + DELIMITER_DASH + NOTIFICATION_VIBRATE)
                .apply();
    }

    @Override
    public void setAttIncomingEmailTitle(Preference inboxRingtone) {
        // The receive-tone title is used only when send and receive tones are supported.
        if (HwCustNotificationUtilsImpl.isSupportSendToneandReceiveTone() && inboxRingtone != null) {
            inboxRingtone.setTitle(R.string.account_settings_ringtone_receive);
        }
    }
}
