/*
 * Draft-mailbox sync behavior gated by HwUtility.isEnableSyncDraft. A sync is requested for a
 * mailbox of type 3 without updating the UI sync status. The account's protocol decides whether
 * the draft box needs syncing. An insert is allowed only when its mailboxKey refers to a type-3
 * mailbox.
 */
package com.android.email.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

public class HwEmailProviderExImpl extends HwEmailProviderEx {
    public void requestSyncDraft(String protocol, Account emailAccount, Mailbox box, android.accounts.Account account) {
        // box is read before the other checks, so it must not be null. The request goes out only
        // when the feature is on, the mailbox type is 3, HwUtils allows it for this protocol and
        // account, and a platform account is given.
        if (HwUtility.isEnableSyncDraft() && box.mType == 3 && HwUtils.isAllowSyncDraft(protocol, emailAccount) && account != null) {
            Bundle args = Mailbox.createSyncBundle(box.mId);
            // Marks this sync so that it does not update the UI sync status.
            args.putBoolean("__isUpdateUISyncStatus__", false);
            ContentResolver.requestSync(account, "com.android.email.provider", args);
        }
    }

    public boolean needSyncDraftBox(String protocol, Account emailAccount) {
        if (HwUtility.isEnableSyncDraft()) {
            return HwUtils.isAllowSyncDraft(protocol, emailAccount);
        }
        return false;
    }

    /**
     * Returns false unless the feature is on, provider and values are present, the caller is the
     * mailbox provider, and values names a mailbox that loads and has type 3.
     */
    public boolean allowInsert(EmailProvider provider, ContentValues values, boolean mailboxProvider) {
        if (!HwUtility.isEnableSyncDraft() || provider == null || values == null || !mailboxProvider) {
            return false;
        }
        if (!values.containsKey("mailboxKey")) {
            return false;
        }
        Mailbox mailbox = provider.restoreMailboxWithId(values.getAsLong("mailboxKey").longValue());
        if (mailbox == null || mailbox.mType != 3) {
            return false;
        }
        return true;
    }
}
