/*
 * Gives empty default hooks that the account settings fragment calls for its custom preferences:
 * sync size, attachment download limit, sent-mail ringtone, and notification and vibration state.
 * Each method here either does nothing or returns false, so these features stay off unless a
 * subclass overrides them.
 */
package com.android.email.activity.setup;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.android.emailcommon.provider.Account;

public class HwCustAccountSettingsFragment {
    public void initSettingsView(Context context, Account account,
            PreferenceCategory dataUsageCategory) {
    }

    public void deleteAccount() {
    }

    public void addAutoDownloadSizeLimitPreference(Context context,
            PreferenceCategory dataUsageCategory, Account account,
            AccountSettingsFragment settingsFragment, boolean isExchangeAccount) {
    }

    public void enableDisableLimitPreference(AccountSettingsFragment settingsFragment,
            boolean autoDownload) {
    }

    public void setLimitPreferenceSummary(Context context, Account account,
            AccountSettingsFragment settingsFragment, boolean autoDownload) {
    }

    /**
     * False here means the attachment download limit counts as switched off.
     */
    public boolean isAttLimitEnabled() {
        return false;
    }

    /**
     * Returns false for every key, including null.
     */
    public boolean shouldKeepDividerLine(String prefsKey) {
        return false;
    }

    public void createOutgoingMailPreference(Context context,
            PreferenceCategory inBoxCategory, com.android.mail.providers.Account account) {
    }

    public void updateEmailNotificationStatus(Context context, boolean isChecked) {
    }

    public void updateVibrationStatus(Context context, boolean isChecked) {
    }

    public void deleteOutboxPrefInfo(Context context) {
    }

    public void setAttIncomingEmailTitle(Preference preference) {
    }
}
