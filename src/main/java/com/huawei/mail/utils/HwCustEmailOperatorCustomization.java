/*
 * Default hook that never disables SMTP login; subclasses may override it.
 */
package com.huawei.mail.utils;

import android.content.Context;

public class HwCustEmailOperatorCustomization {
    public boolean isDisableSmtpLogin(Context context, String email) {
        return false;
    }
}
