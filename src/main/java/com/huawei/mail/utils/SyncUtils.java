/*
 * Starts a mailbox sync through the email service on behalf of an AIDL caller. Input and network
 * checks run first, and a network failure also shows a toast. The caller's extras are then marked
 * as coming from AIDL. The service is picked by host when one is given, or by mailbox id
 * otherwise. The return value reports whether the request was handed to the service.
 */
package com.huawei.mail.utils;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.service.EmailServiceProxy;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

public class SyncUtils {

    private static final String TAG = "SyncUtils";

    private SyncUtils() {

    }

    public static boolean startSyncFromAidl(Context context, Account account, long mailboxId,
            String host, Bundle extras) {
        LogUtils.info(TAG, "startSyncFromAidl");
        if (context == null || account == null || extras == null) {
            LogUtils.warn(TAG,
                    "startSyncFromAidl-> context , account or bundle is null, can not start sync");
            return false;
        }
        if (!HwUtils.isNetworkInfoAvailable(context)) {
            LogUtils.warn(TAG, "startSyncFromAidl-> network is not available");
            HwUtils.showToastShort(context, R.string.notification_failed_tips_ex_toast);
            return false;
        }
        // This writes into the caller's own Bundle, so the caller sees the "_isFromAIDL_" flag
        // afterwards. It happens only after the null and network checks pass.
        extras.putBoolean("_isFromAIDL_", true);
        EmailServiceProxy service;
        try {
            // An empty or null host means the service is resolved from the mailbox's account;
            // otherwise the host name selects it directly.
            if (TextUtils.isEmpty(host)) {
                service = EmailServiceUtils.getServiceForAccount(context, mailboxId);
            } else {
                service = EmailServiceUtils.getService(context, host);
            }
            service.startSyncFromAIDL(mailboxId, account, extras);
        } catch (RemoteException e) {
            LogUtils.error(TAG, "startSync->remoteException");
            return false;
        }
        return true;
    }
}
