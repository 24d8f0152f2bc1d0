/*
 * Provides draft-sync hooks with do-nothing defaults. getInstance asks HwExtensionUtils.createObj
 * for an extension object and falls back to a plain instance when that returns null. The defaults
 * request no sync, report that the draft box needs no sync, and refuse inserts.
 */
package com.android.email.provider;

import android.content.ContentValues;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.extension.HwExtensionUtils;

public class HwEmailProviderEx {
    /**
     * Synchronized, so concurrent callers go through createObj one at a time. On the fallback path
     * every call builds a new object.
     */
    public static synchronized HwEmailProviderEx getInstance() {
        HwEmailProviderEx instance = (HwEmailProviderEx) HwExtensionUtils.createObj(HwEmailProviderEx.class);
        if (instance == null) {
            instance = new HwEmailProviderEx();
        }
        return instance;
    }

    public void requestSyncDraft(String protocol, Account emailAccount, Mailbox box, android.accounts.Account account) {
        return;
    }

    public boolean needSyncDraftBox(String protocol, Account emailAccount) {
        return false;
    }

    public boolean allowInsert(EmailProvider provider, ContentValues values, boolean mailboxProvider) {
        return false;
    }
}
