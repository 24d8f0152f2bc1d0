/*
 * Extension point for full sync whose default methods do nothing or return the protocol version
 * unchanged. getInstance returns the object HwExtensionUtils.createObj makes for this class and
 * falls back to a plain instance of this class when that call yields null, so callers always get a
 * non-null object.
 */
package com.android.exchange.eas;

import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.extension.HwExtensionUtils;

public class HwEasFullSyncOperationEx {
    public void upSyncDraft(Context context, Account account, Mailbox box, String protocolVersion) {
    }

    public String updateProtocolVersion(Context context, EasFullSyncOperation easFullSyncOperation,
            String protocolVersion) {
        return protocolVersion;
    }

    public static HwEasFullSyncOperationEx getInstance() {
        HwEasFullSyncOperationEx custEasFullSyncOperationEx = (HwEasFullSyncOperationEx) HwExtensionUtils
                .createObj(HwEasFullSyncOperationEx.class);
        if (custEasFullSyncOperationEx == null) {
            custEasFullSyncOperationEx = new HwEasFullSyncOperationEx();
        }
        return custEasFullSyncOperationEx;
    }
}
