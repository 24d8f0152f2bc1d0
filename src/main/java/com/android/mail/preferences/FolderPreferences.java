/*
 * Keeps notification settings for one folder of one account in its own private preferences file,
 * named "Folder-", the account, a hyphen and the folder id. getDefaultPersistentId picks that
 * folder id, so every inbox can share the default inbox's file when asked to. Whether
 * notifications are on defaults by folder type, and the ringtone is written through the ringtone
 * utility.
 */
package com.android.mail.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;
import com.huawei.emailcommon.utility.RingtoneUtil;

/** Notification preferences of one folder of an account. */
public class FolderPreferences {
    private static final String NOTIFICATIONS_ENABLED = "notifications-enabled";
    private static final String VIBRATE = "notification-vibrate";
    private final Context mContext;
    private final boolean mIsInbox;
    private final SharedPreferences mPrefs;

    public FolderPreferences(Context context, String account, String folderId, boolean isInbox) {
        mContext = context;
        mIsInbox = isInbox;
        mPrefs = context.getSharedPreferences("Folder-" + account + "-" + folderId, Context.MODE_PRIVATE);
    }

    /**
     * The id under which a folder's preferences are kept: the persistent id of the account's
     * default inbox for any inbox when useDefault is set, else the folder's own persistent id.
     */
    public static String getDefaultPersistentId(Context context, Account account, Folder folder, boolean useDefault) {
        // Each check guards a possible null: when settings or the default inbox is missing, the
        // folder's own id is used.
        if (useDefault && folder.isInbox() && account.settings != null && account.settings.defaultInbox != null) {
            // With a default inbox URI ending in "/5" this returns "5"; for a non-inbox folder, or
            // with useDefault false, the folder's persistentId is used instead.
            String last = account.settings.defaultInbox.getLastPathSegment();
            if (last != null) {
                return last;
            }
        }
        return folder.persistentId;
    }

    public boolean isNotificationsEnabledSet() {
        return mPrefs.contains(NOTIFICATIONS_ENABLED);
    }

    public boolean areNotificationsEnabled() {
        // The default is mIsInbox: an inbox notifies until turned off, while other folders stay
        // quiet until turned on.
        return mPrefs.getBoolean(NOTIFICATIONS_ENABLED, mIsInbox);
    }

    public void setNotificationsEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public boolean isFollowSystemNotification() {
        return mPrefs.getBoolean("follow_system_notification-sound", false);
    }

    public String getNotificationRingtoneUri() {
        // Falls back to the default ringtone URI from the ringtone utility when none was saved.
        return mPrefs.getString("notification-ringtone", RingtoneUtil.getDefaultRingtoneUri(mContext).toString());
    }

    public void setNotificationRingtoneUri(Context context, String uri, boolean isFollowSystem) {
        // Hands an open editor to the ringtone utility, which writes the URI and the follow-system
        // flag.
        RingtoneUtil.putRingtoneInfoToPref(context, mPrefs.edit(), uri, isFollowSystem);
    }

    public boolean isNotificationsVibrateEnabledSet() {
        return mPrefs.contains(VIBRATE);
    }

    public boolean isNotificationVibrateEnabled() {
        return mPrefs.getBoolean(VIBRATE, false);
    }

    public void setNotificationVibrateEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(VIBRATE, enabled).apply();
    }
}
