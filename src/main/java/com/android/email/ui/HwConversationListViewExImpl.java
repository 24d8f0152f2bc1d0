/*
 * Refines the sync check: only when draft sync is enabled and mAccount is 4 does it look up the
 * account by address, and it then refuses sync when no account is found or when the account uses
 * POP3.
 */
package com.android.email.ui;

import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

public class HwConversationListViewExImpl extends HwConversationListViewEx {
    @Override // com.android.email.ui.HwConversationListViewEx
    public boolean needDoSync(Context mContext, String mAddress, int mAccount) {
        boolean isDraftSync = HwUtility.isEnableSyncDraft() && mAccount == 4;
        if (!isDraftSync) {
            return true;
        }
        Account accountObj = Account.restoreAccountWithAddress(mContext, mAddress);
        if (accountObj == null) {
            return false;
        }
        return !HwUtils.isPop3Account(accountObj.getProtocol(mContext));
    }
}
