package com.android.mail.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.RingtoneUtil;

public class VipPreferences {
    /**
     * This one editor is shared by every setter, and this class never calls apply or commit on it
     * itself.
     */
    private final SharedPreferences.Editor mEditor;
    private final Context mContext;
    private final SharedPreferences mSharedPreferences;

    public VipPreferences(Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(
                buildSharedPrefsName(), Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    /**
     * Get is follow system notification set.
     *
     * @return true if follow system notification set ,else false
     */
    public boolean isFollowSystemNotificationSet() {
        // This only checks that the key exists, so a stored false still counts as set.
        return mSharedPreferences.contains(
                "follow_system_notification-sound");
    }

    /**
     * Get is follow system notification.
     *
     *
     * @return true if follow system notification, else false.
     */
    public boolean isFollowSystemNotification() {
        return mSharedPreferences.getBoolean(
                "follow_system_notification-sound", false);
    }

    /**
     * Get notification ringtone uri.
     *
     *
     * @return notification ringtone uri
     */
    public String getNotificationRingtoneUri() {
        LogUtils.debug("PreferenceKeys", "addVipSetting->getNotificationRingtoneUri");
        // The default ringtone is looked up on every call, even when a value is stored, because
        // the argument is evaluated first.
        return mSharedPreferences.getString(
                "notification-ringtone",
                RingtoneUtil.getDefaultRingtoneUri(mContext).toString());
    }

    /**
     * Set notification ringtone uri.
     *
     * @param context context.
     * @param value notification ringtone uri
     * @param isDefault is default
     */
    public void setNotificationRingtoneUri(Context context, String value,
                                           boolean isDefault) {
        RingtoneUtil.putRingtoneInfoToPref(context, mEditor, value, isDefault);
    }

    /**
     * Get is notification vibrate set.
     *
     *
     * @return true if is notification vibrate, else false.
     */
    public boolean isNotificationVibrateEnabled() {
        // Vibrate and banners default to true when unset, while follow-system defaults to false.
        return mSharedPreferences.getBoolean(
                "notification-vibrate", true);
    }

    /**
     * Get is notification banners set.
     *
     * @return true if is notification banners, else false.
     */
    public boolean isNotificationBanners() {
        return mSharedPreferences.getBoolean(
                "notification-banners", true);
    }

    /**
     * Get shared preference name.
     *
     *
     * @return shared preference name
     */
    private String buildSharedPrefsName() {
        // Changing this name would open a different, empty file and lose the stored VIP settings.
        return "Vip_notificaiton_preferences";
    }

    /**
     * Some common constants associated with Preferences.
     */
    public static final class PreferenceKeys {
    }
}
