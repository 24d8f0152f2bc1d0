/*
 * Stores and reads a per-user analytics reporting URL in that user's account preferences. setHaUrl
 * resolves the URL through GrsUtil from the stored registration country and saves it, and getHaUrl
 * only returns what a previous setHaUrl saved.
 */
package com.huawei.mail.api.utils;

import android.text.TextUtils;

import com.huawei.hms.network.networkkit.api.AccountSharedPreference;
import com.huawei.hms.network.networkkit.api.GrsUtil;

public class HaUrlUtil {

    public static String getHaUrl(String userName) {
        return new AccountSharedPreference(AccountSharedPreference.getAccountSpName(userName), "").getHaUrl();
    }

    public static void setHaUrl(String userName) {
        AccountSharedPreference accountSharedPreference = new AccountSharedPreference(
            AccountSharedPreference.getAccountSpName(userName), "");
        String countryCode = accountSharedPreference.getRegCountry();
        // A missing or empty registration country falls back to "CN", so a URL is still resolved
        // and saved.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "CN";
        }
        accountSharedPreference.setHaUrl(GrsUtil.getInstance().getHianalyticsDomainUrl(countryCode));
    }
}
