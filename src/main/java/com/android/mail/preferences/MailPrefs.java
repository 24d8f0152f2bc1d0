/*
 * Holds app-wide settings in one private preferences file, reached through a lazily created
 * singleton. Boolean and counter writes go through two helpers that apply() their edits, and the
 * active notification set is copied both on the way in and on the way out.
 */
package com.android.mail.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** App-wide mail preferences, one file for the whole app. */
public final class MailPrefs {
    private static final String PREFS_NAME = "UnifiedEmail";
    private static MailPrefs sInstance;
    private final SharedPreferences mPrefs;

    private MailPrefs(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads calling for the first time still create a single instance;
     * the application context is kept, so the singleton holds no Activity.
     */
    public static synchronized MailPrefs get(Context context) {
        if (sInstance == null) {
            sInstance = new MailPrefs(context);
        }
        return sInstance;
    }

    private void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    private void inc(String key) {
        // Reads the stored count, 0 when unset, and writes it plus one; a fresh key reads 1 after
        // one call.
        mPrefs.edit().putInt(key, mPrefs.getInt(key, 0) + 1).apply();
    }

    public boolean needValidateAccountOnLaunch() {
        return mPrefs.getBoolean("validate-account-on-launch", false);
    }

    public void setNeedValidateAccountOnLaunch(boolean value) {
        putBoolean("validate-account-on-launch", value);
    }

    public boolean isListDisplayTypeChanged() {
        return mPrefs.getBoolean("list-display-type-changed", false);
    }

    public void setListDisplayTypeChanged(boolean value) {
        putBoolean("list-display-type-changed", value);
    }

    public boolean isShowAppbarTip() {
        // Defaults to true, so the tip shows until setIsShowAppbarTip(false) is called.
        return mPrefs.getBoolean("show-appbar-tip", true);
    }

    public void setIsShowAppbarTip(boolean value) {
        putBoolean("show-appbar-tip", value);
    }

    public void setShowSenderImages(Boolean value) {
        putBoolean("conversation-list-sender-image", value);
    }

    public int getAuthKeyIterationCount() {
        return mPrefs.getInt("auth-key-iteration-count", 0);
    }

    public void setAuthKeyIterationCount(int count) {
        mPrefs.edit().putInt("auth-key-iteration-count", count).apply();
    }

    public int getNumOfDismissesForAutoSyncOff() {
        return mPrefs.getInt("num-of-dismisses-auto-sync-off", 0);
    }

    public void incNumOfDismissesForAutoSyncOff() {
        inc("num-of-dismisses-auto-sync-off");
    }

    public int getNumOfDismissesForReadUnReadSortTip() {
        return mPrefs.getInt("num-of-dismisses-read-unread-sort", 0);
    }

    public void incNumOfDismissesForReadUnReadSortTip() {
        inc("num-of-dismisses-read-unread-sort");
    }

    public Set<String> getActiveNotificationSet() {
        // Copied because the set SharedPreferences returns must not be changed, while callers may
        // edit this one; an unset key gives an empty set.
        return new HashSet<>(mPrefs.getStringSet("active-notification-set", Collections.emptySet()));
    }

    public void cacheActiveNotificationSet(Set<String> notificationSet) {
        // Copying keeps later changes to the caller's set out of the stored value.
        mPrefs.edit().putStringSet("active-notification-set", new HashSet<>(notificationSet)).apply();
    }
}
