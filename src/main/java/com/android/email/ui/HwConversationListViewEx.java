/*
 * Provides the conversation-list sync check with a default that always allows syncing; getInstance
 * prefers an instance from HwExtensionUtils.createObj and falls back to this base class when that
 * returns null.
 */
package com.android.email.ui;

import android.content.Context;

import com.huawei.extension.HwExtensionUtils;

public class HwConversationListViewEx {
    public static HwConversationListViewEx getInstance() {
        HwConversationListViewEx hwConversationListViewEx = (HwConversationListViewEx) HwExtensionUtils.createObj(HwConversationListViewEx.class);
        if (hwConversationListViewEx == null) {
            return new HwConversationListViewEx();
        }
        return hwConversationListViewEx;
    }

    public boolean needDoSync(Context mContext, String mAddress, int mAccount) {
        return true;
    }
}
