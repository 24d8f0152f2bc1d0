/*
 * Disables SMTP login for addresses ending with any comma-separated suffix listed in the
 * "hw_email_smtp_nologin" setting.
 */
package com.huawei.mail.utils;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.emailcommon.utility.HwUtility;

import java.util.Locale;

public class HwCustEmailOperatorCustomizationImpl extends HwCustEmailOperatorCustomization {
    @Override
    public boolean isDisableSmtpLogin(Context context, String email) {
        boolean ret = false;
        // Returns false for a null context or an empty address without reading the setting.
        if (context == null || TextUtils.isEmpty(email)) {
            return ret;
        }
        String emailConfig = HwUtility.settingExGetString(context, "hw_email_smtp_nologin");
        if (TextUtils.isEmpty(emailConfig)) {
            return ret;
        }
        String[] emailSuffix = emailConfig.split(",");
        for (String suffix : emailSuffix) {
            if (email.toLowerCase(Locale.ENGLISH).endsWith(suffix.toLowerCase(Locale.ENGLISH))) {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
