/*
 * Default hooks for the roaming sync-off and manual-sync tips in the conversation sync-disabled
 * tip view. The dismiss counters are left untouched, setManualSyncTip does nothing, and both
 * boolean queries return false, so this default never shows the roaming tip.
 */
package com.android.mail.ui;

import android.content.Context;

import com.android.mail.preferences.AccountPreferences;
import com.android.mail.providers.Account;

public class HwCustConversationSyncDisabledTipView {
    public void incNumOfDismissesForAccountRoamingSyncOff(Context context, AccountPreferences mAccountPrefs, int itemId) {
        return;
    }

    public void resetNumOfDismissesForAccountRoamingSyncOff(Context context, AccountPreferences mAccountPrefs) {
        return;
    }

    public boolean shouldDisplayRoamingSyncOffTip(Context context, AccountPreferences mAccountPrefs, int itemId) {
        return false;
    }

    public boolean isCalculateReasonManualSync(Context context, Account mAccount, AccountPreferences mAccountPrefs) {
        return false;
    }

    public void setManualSyncTip(ConversationSyncDisabledTipView conversationSyncDisabledTipView, int syncReason, AccountPreferences mAccountPrefs, Account mAccount) {
        return;
    }
}
