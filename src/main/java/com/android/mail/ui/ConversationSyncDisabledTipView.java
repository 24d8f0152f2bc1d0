/*
 * Decides whether the sync-off tip appears in the conversation list and records its dismissal.
 * calculateReasonSyncOff checks, in order, the device-wide auto-sync switch, the account's own
 * sync setting and a customization check, returning the first that applies. getShouldDisplayInList
 * recomputes that reason each time it is asked and stores it, and dismiss uses the stored reason
 * to pick which counter to raise. bindAccount must run first for the account-level checks to see
 * an account.
 */
package com.android.mail.ui;

import android.content.ContentResolver;
import android.content.Context;

import com.android.mail.preferences.AccountPreferences;
import com.android.mail.preferences.MailPrefs;
import com.android.mail.providers.Account;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.work.email.EmailModule;

/**
 * List tip shown while mail does not sync on its own: the device's auto-sync is off (reason 1),
 * the account's sync is off (2), or the account syncs by hand while roaming (3). Dismissing it
 * counts a dismissal for that reason; it shows only while none is counted.
 */
public class ConversationSyncDisabledTipView extends ConversationTipsView {
    private static final int NONE = 0;
    private static final int AUTO_SYNC_OFF = 1;
    private static final int ACCOUNT_SYNC_OFF = 2;
    private static final int ROAMING_SYNC_OFF = 3;
    /**
     * Null when no customization class is present; every use checks for that except the roaming
     * case, which is reached only when it is not null.
     */
    private static final HwCustConversationSyncDisabledTipView CUST = (HwCustConversationSyncDisabledTipView)
            HwCustUtils.createObj(HwCustConversationSyncDisabledTipView.class, new Object[0]);

    private Account mAccount;
    private AccountPreferences mAccountPreferences;
    private int mReasonSyncOff = NONE;

    public ConversationSyncDisabledTipView(Context context) {
        super(context);
    }

    public void bindAccount(Account account, EmailModule emailModule) {
        mAccount = account;
        // Preferences are per email address; without an account, the account-level dismissal count
        // is not read and the tip stays hidden for reason 2.
        mAccountPreferences = account == null ? null : AccountPreferences.get(getContext(), account.getEmailAddress());
    }

    public int getReasonSyncOff() {
        return mReasonSyncOff;
    }

    /** Why the account's mail does not sync on its own, or 0 when it does. */
    public static int calculateReasonSyncOff(Context context, MailPrefs mailPrefs, Account account,
            AccountPreferences accountPreferences) {
        if (!ContentResolver.getMasterSyncAutomatically()) {
            return AUTO_SYNC_OFF;
        }
        // Skipped when the account lacks a sync authority or manager type, so such accounts never
        // report reason 2.
        if (account != null && account.syncAuthority != null && account.accountManagerType != null
                && !ContentResolver.getSyncAutomatically(new android.accounts.Account(account.getEmailAddress(),
                        account.accountManagerType), account.syncAuthority)) {
            return ACCOUNT_SYNC_OFF;
        }
        if (CUST != null && CUST.isCalculateReasonManualSync(context, account, accountPreferences)) {
            return ROAMING_SYNC_OFF;
        }
        return NONE;
    }

    @Override
    public boolean getShouldDisplayInList(int position) {
        // Recomputed on every call so the tip follows sync settings changed while the list is
        // open.
        mReasonSyncOff = calculateReasonSyncOff(getContext(), mMailPrefs, mAccount, mAccountPreferences);
        switch (mReasonSyncOff) {
            case AUTO_SYNC_OFF:
                // The device-wide reason uses app-wide preferences, so one dismissal hides it for
                // every account.
                mIsShown = mMailPrefs.getNumOfDismissesForAutoSyncOff() == 0;
                break;
            case ACCOUNT_SYNC_OFF:
                mIsShown = mAccountPreferences != null && mAccountPreferences.getNumOfDismissesForAccountSyncOff() == 0;
                break;
            case ROAMING_SYNC_OFF:
                // CUST is not null here, since reason 3 comes only from it.
                mIsShown = CUST.shouldDisplayRoamingSyncOffTip(getContext(), mAccountPreferences, mReasonSyncOff);
                break;
            default:
                mIsShown = false;
                break;
        }
        if (mIsShown) {
            // Views are checked only when the tip shows, before the customization adjusts its text
            // for the reason.
            checkViews();
            if (CUST != null) {
                CUST.setManualSyncTip(this, mReasonSyncOff, mAccountPreferences, mAccount);
            }
        }
        return mIsShown;
    }

    @Override
    protected int getTipsTextResId() {
        return R.string.email_sync_disabled;
    }

    @Override
    public void dismiss() {
        // The reason stored by the last getShouldDisplayInList picks the counter; with reason 0 no
        // counter changes and only the animation runs.
        if (mReasonSyncOff == AUTO_SYNC_OFF) {
            mMailPrefs.incNumOfDismissesForAutoSyncOff();
        } else if (mReasonSyncOff == ACCOUNT_SYNC_OFF && mAccountPreferences != null) {
            mAccountPreferences.incNumOfDismissesForAccountSyncOff();
        } else if (mReasonSyncOff == ROAMING_SYNC_OFF && CUST != null) {
            CUST.incNumOfDismissesForAccountRoamingSyncOff(getContext(), mAccountPreferences, mReasonSyncOff);
        }
        startDestroyAnimation();
    }
}
