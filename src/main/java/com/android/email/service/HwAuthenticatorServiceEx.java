/*
 * Provides the authenticator extension hook. getInstance uses the object returned by
 * HwExtensionUtils.createObj and falls back to this base class, whose setSyncTask does nothing.
 */
package com.android.email.service;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import com.huawei.extension.HwExtensionUtils;

public class HwAuthenticatorServiceEx {
    public static HwAuthenticatorServiceEx getInstance() {
        HwAuthenticatorServiceEx instance = (HwAuthenticatorServiceEx) HwExtensionUtils.createObj(
                HwAuthenticatorServiceEx.class);
        if (instance == null) {
            instance = new HwAuthenticatorServiceEx();
        }
        return instance;
    }

    public void setSyncTask(Bundle bundle, EmailServiceUtils.EmailServiceInfo info, Account acct, Context context) {

    }
}
