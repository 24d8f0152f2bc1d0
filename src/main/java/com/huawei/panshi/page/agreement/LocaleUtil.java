package com.huawei.panshi.page.agreement;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.network.networkkit.api.RomUtil;
import com.huawei.hms.network.networkkit.api.NetworkLogger;

import java.util.Locale;

public class LocaleUtil {
    public static String getLanguage(Context context) {
        String languageStr = context.getResources().getConfiguration().locale.getLanguage().toLowerCase(Locale.getDefault());
        NetworkLogger.logInfo("LanguageUtil", "languageStr:" + languageStr, true);
        return languageStr;
    }

    public static String getLocaleString(Context context) {
        // A null context yields "" instead of throwing.
        if (context == null) return "";
        String localeString;

        // The result has two parts joined by '-' when RomUtil.getScript(context) is empty and
        // three parts otherwise. The uppercased RomUtil.getRegion(context) is always last, and the
        // lowercased language is always first.
        if (TextUtils.isEmpty(RomUtil.getScript(context))) {
            localeString = LocaleUtil.getLanguage(context) + "-" + RomUtil.getRegion(context).toUpperCase(Locale.getDefault());
        } else {
            localeString = LocaleUtil.getLanguage(context) + "-" +
                    RomUtil.getScript(context) + "-" + RomUtil.getRegion(context).toUpperCase(Locale.getDefault());
        }

        return localeString;
    }
}
