/*
 * Stores per-account settings in a private SharedPreferences file whose name joins "Account", a
 * hyphen and the account string, so each account gets its own file. Each getter reads one key with
 * a fixed default, and each setter writes that key with apply(), which updates memory at once and
 * writes the file in the background. An instance holds nothing beyond the file name and handle, so
 * get() can build a new one on every call.
 */
package com.android.mail.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/** Preferences of one account, in a file named after the account's address. */
public class AccountPreferences {
    private static final String PREFS_NAME_PREFIX = "Account";
    private static final String DEFAULT_INBOX_NOTIFICATIONS = "inbox-notifications-enabled";
    private final String mName;
    private final SharedPreferences mPrefs;

    public AccountPreferences(Context context, String account) {
        mName = PREFS_NAME_PREFIX + "-" + account;
        mPrefs = context.getApplicationContext().getSharedPreferences(mName, Context.MODE_PRIVATE);
    }

    public static AccountPreferences get(Context context, String account) {
        return new AccountPreferences(context, account);
    }

    public String getSharedPreferencesName() {
        return mName;
    }

    /**
     * Tells an explicit choice from the default: getDefaultInboxNotificationsEnabled() returns
     * true even while this returns false.
     */
    public boolean isDefaultInboxNotificationsEnabledSet() {
        return mPrefs.contains(DEFAULT_INBOX_NOTIFICATIONS);
    }

    public boolean getDefaultInboxNotificationsEnabled() {
        return mPrefs.getBoolean(DEFAULT_INBOX_NOTIFICATIONS, true);
    }

    public void setDefaultInboxNotificationsEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(DEFAULT_INBOX_NOTIFICATIONS, enabled).apply();
    }

    public void clearDefaultInboxNotificationsEnabled() {
        mPrefs.edit().remove(DEFAULT_INBOX_NOTIFICATIONS).apply();
    }

    public int getNumOfDismissesForAccountSyncOff() {
        return mPrefs.getInt("num-of-dismisses-account-sync-off", 0);
    }

    public void incNumOfDismissesForAccountSyncOff() {
        // Reads the current count (0 when unset) and writes it plus one, so after two calls on a
        // fresh file the getter returns 2.
        mPrefs.edit().putInt("num-of-dismisses-account-sync-off", getNumOfDismissesForAccountSyncOff() + 1).apply();
    }

    public boolean isManualSyncWhileRoaming() {
        return mPrefs.getBoolean("manual-sync-while-roaming", false);
    }

    public void setManualSyncWhileRoaming(boolean value) {
        mPrefs.edit().putBoolean("manual-sync-while-roaming", value).apply();
    }

    public boolean shouldNotifyOofWarning() {
        return mPrefs.getBoolean("notify-oof-warning", true);
    }

    /**
     * After this shouldNotifyOofWarning() returns false; nothing here sets the key back to true.
     */
    public void setNoLongerNotify() {
        mPrefs.edit().putBoolean("notify-oof-warning", false).apply();
    }

    public boolean getShouldDisplaySinaAuthCodeTipView() {
        return mPrefs.getBoolean("display-sina-auth-code-tip", true);
    }

    public void setShouldDisplaySinaAuthCodeTipView(boolean value) {
        mPrefs.edit().putBoolean("display-sina-auth-code-tip", value).apply();
    }

    public String getSignatureInlineImageKey() {
        return mPrefs.getString("signature-inline-image-key", "");
    }

    public void setSignatureInlineImageKey(String value) {
        mPrefs.edit().putString("signature-inline-image-key", value).apply();
    }

    public String getO365AccountUserId() {
        return mPrefs.getString("o365-account-user-id", null);
    }

    public void setO365AccountUserId(String userId) {
        mPrefs.edit().putString("o365-account-user-id", userId).apply();
    }

    /** Remembers the type of the system account that brokers this account's sign-in, if any. */
    public void setBrokerAccountType(android.accounts.Account brokerAccount) {
        // With no broker the value written is null, which the SharedPreferences editor treats as
        // removing the key.
        mPrefs.edit().putString("broker-account-type", brokerAccount == null ? null : brokerAccount.type).apply();
    }

    /** Bit mask of the folder types shown in the folder list. */
    public void setFolderVisibility(int folderVisibility) {
        mPrefs.edit().putInt("folder-visibility", folderVisibility).apply();
    }
}
