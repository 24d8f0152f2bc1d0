package com.android.email.activity.setup;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.android.emailcommon.provider.Account;
import com.huawei.extension.HwExtensionUtils;

/**
 * For S/MIME.
 */
public class HwAccountSettingsFragmentSmimeEx {
    /**
     * Get instance.
     * @return HwAccountSettingsFragmentSmimeEx
     */
    public static HwAccountSettingsFragmentSmimeEx getInstance() {
        // The extension factory may return null, so this falls back to this base class, whose
        // methods do nothing.
        HwAccountSettingsFragmentSmimeEx impl = (HwAccountSettingsFragmentSmimeEx) HwExtensionUtils.createObj(
                HwAccountSettingsFragmentSmimeEx.class);
        if (impl == null) {
            impl = new HwAccountSettingsFragmentSmimeEx();
        }
        return impl;
    }

    /**
     * Add S/MIME Settings Preference.
     * @param context Context.
     * @param category PreferenceCategory.
     * @param accountSetting Account.
     * @param listener listener.
     */
    public void addSmimeSettingsPreference(Context context, PreferenceCategory category,
            Account accountSetting, Preference.OnPreferenceClickListener listener) {
    }

    /**
     * Process Preference Click.
     * @param context Context.
     * @param accountSetting Account.
     * @return When return true, it indicates the original processing logic does not need to be
     *     executed.
     */
    public boolean onPreferenceClick(Context context, final Account accountSetting) {
        // The base version always leaves the click to the caller's own handling.
        return false;
    }
}
