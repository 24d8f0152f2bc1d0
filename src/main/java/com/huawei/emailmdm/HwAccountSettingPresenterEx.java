/*
 * Supplies default, mostly no-op behaviour for certificate blocking, forced S/MIME and login
 * status. getInstance returns an object from HwExtensionUtils.createObj instead whenever that call
 * yields one.
 */
package com.huawei.emailmdm;

import android.app.Activity;
import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.huawei.extension.HwExtensionUtils;

public class HwAccountSettingPresenterEx {
    /**
     * Each call asks createObj again rather than caching, and falls back to a fresh default
     * instance when it returns null.
     */
    public static synchronized HwAccountSettingPresenterEx getInstance() {
        HwAccountSettingPresenterEx instance = (HwAccountSettingPresenterEx) HwExtensionUtils.createObj(HwAccountSettingPresenterEx.class);
        if (null == instance) {
            instance = new HwAccountSettingPresenterEx();
        }
        return instance;
    }

    public int getCertBlockStatus() {
        return 5;
    }

    public boolean isCertificationBlocked(final LoginRecord loginRecord) {
        return false;
    }

    public void addForceSmimePolicy(final Account safeAccount, final LoginRecord loginCredentialRecord) {
    }

    public void init(final Activity activity, final Callback callback) {
    }

    public String getLoginStatusString(final Context context, final LoginRecord loginCredentialRecord) {
        // Delegates to the record, so a null loginCredentialRecord throws NullPointerException.
        return loginCredentialRecord.getLoginStatusString(context);
    }

    public void handleCertificationBlockAction(final LoginRecord loginCredentialRecord, final boolean res) {
    }

    public interface Callback {
        void onSucceed(String data);
    }
}
