/*
 * Returns the sync size for an account from a per-account preference when the
 * "em_download_syncsize" setting is exactly "true", and otherwise returns the given default.
 */
package com.android.email.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.emailcommon.provider.Account;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

public class HwCustImapServiceImpl extends HwCustImapService {
    public static final String SHARE_SYNCSIZE_FILE = "share_syncsize_file";

    @Override
    public int changeSyncSize(Context context, Account account, int steup) {
        // The feature flag is read through the app context, and the passed context only opens the
        // preferences.
        if (!("true".equals((HwUtility.settingExGetString(
               HwUtils.getAppContext(), "em_download_syncsize"))))) {
            return steup;
        }
        if (context == null || account == null) {
            return steup;
        }
        SharedPreferences pref = context.getSharedPreferences(SHARE_SYNCSIZE_FILE,
                Context.MODE_PRIVATE);
        if (pref != null) {
            // Get the user select syncsize value for this account
            return pref.getInt(account.mEmailAddress, steup);
        }
        return steup;
    }
}
