/*
 * Drives the roaming part of the sync-disabled tip. It decides whether the tip for reason 3 may
 * show, fills a separate roaming layout inside the tip view, and keeps a per-account dismiss
 * counter in the account's private SharedPreferences. Every overridden entry point first checks
 * HwCustSyncScheduleActivityImpl.isSupportManualSyncInRoaming() and does nothing, or returns
 * false, when it is off. setManualSyncTip starts a background task that reads the roaming policy
 * and the stored account's manual-sync-in-roaming flag. Back on the UI thread it shows either the
 * enable/no-thanks roaming layout or the plain tip with a policy text. Button clicks change the
 * counter or the account's roaming settings and then ask the conversation list to refresh.
 */
package com.android.mail.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.provider.EmailProvider;
import com.android.mail.preferences.AccountPreferences;
import com.android.mail.providers.Account;
import com.android.mail.utils.AccountUtils;
import com.huawei.email.R;
import com.huawei.email.activity.setup.HwCustSyncScheduleActivityImpl;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.work.email.EmailConversationListFragment;

public class HwCustConversationSyncDisabledTipViewImpl extends HwCustConversationSyncDisabledTipView {

    /**
     * Preference key for the per-account dismiss counter; any nonzero value keeps the roaming tip
     * hidden until the counter is reset to 0.
     */
    private static final String ACCOUNT_ROAMING_SYNC_OFF_DISMISSES = "num-of-dismisses-account-roaming-sync-off";

    private static final String TAG = "HwCustConversationSyncDisabledTipViewImpl";

    /**
     * True only for reason 3 with a dismiss counter of 0. After one dismiss the stored count is 1
     * and the result stays false until the reset method writes 0. A null context or null prefs
     * give false.
     */
    @Override
    public boolean shouldDisplayRoamingSyncOffTip(Context context, AccountPreferences accountPrefs, int reason) {
        if (!HwCustSyncScheduleActivityImpl.isSupportManualSyncInRoaming()) {
            return false;
        }
        // reason 3: auto sync is off while roaming
        return ((context != null) && (accountPrefs != null)) && (
            (reason == 3)
            && (context.getSharedPreferences(accountPrefs.getSharedPreferencesName(), Context.MODE_PRIVATE).getInt(ACCOUNT_ROAMING_SYNC_OFF_DISMISSES, 0)
            == 0));
    }

    /**
     * Delegates to the static variant so the reset is also reachable without an instance of this
     * class.
     */
    @Override
    public void resetNumOfDismissesForAccountRoamingSyncOff(Context context, AccountPreferences accountPrefs) {
        resetNumOfDismissesForAccountRoamingSyncOffInternal(context, accountPrefs);
    }

    /**
     * Static reset of the dismiss counter, gated by the same feature check as the instance
     * methods.
     */
    public static void resetNumOfDismissesForAccountRoamingSyncOffInternal(Context context, AccountPreferences accountPrefs) {
        if (HwCustSyncScheduleActivityImpl.isSupportManualSyncInRoaming()) {
            if ((context != null) && (accountPrefs != null)) {
                SharedPreferences prefs = context.getSharedPreferences(accountPrefs.getSharedPreferencesName(), Context.MODE_PRIVATE);
                // Writes only when the count is not already 0, so no editor is committed for a
                // no-op.
                if (prefs.getInt(ACCOUNT_ROAMING_SYNC_OFF_DISMISSES, 0) != 0) {
                    prefs.edit().putInt(ACCOUNT_ROAMING_SYNC_OFF_DISMISSES, 0).apply();
                }
            }
        }
    }

    /**
     * Counts dismisses for reason 3 only; other reasons leave the counter untouched.
     */
    @Override
    public void incNumOfDismissesForAccountRoamingSyncOff(Context context, AccountPreferences accountPrefs, int reason) {
        if (HwCustSyncScheduleActivityImpl.isSupportManualSyncInRoaming()) {
            if ((context != null) && (accountPrefs != null)) {
                if (reason != 3) {
                    return;
                }
                SharedPreferences prefs = context.getSharedPreferences(accountPrefs.getSharedPreferencesName(), Context.MODE_PRIVATE);
                int count = prefs.getInt(ACCOUNT_ROAMING_SYNC_OFF_DISMISSES, 0);
                // Read-then-write increment: a stored 0 becomes 1, which is enough to make
                // shouldDisplayRoamingSyncOffTip return false.
                prefs.edit().putInt(ACCOUNT_ROAMING_SYNC_OFF_DISMISSES, count + 1).apply();
            }
        }
    }

    /**
     * Returns true only when the active network is roaming and the account prefs mark manual sync
     * while roaming. Any other case with non-null arguments also resets the dismiss counter, so
     * the tip can appear again the next time roaming starts. Null arguments return false without a
     * reset.
     */
    @Override
    public boolean isCalculateReasonManualSync(Context context, Account mAccount, AccountPreferences accountPrefs) {
        if (!HwCustSyncScheduleActivityImpl.isSupportManualSyncInRoaming()) {
            return false;
        }
        if ((context == null) || (mAccount == null) || (accountPrefs == null)) {
            return false;
        } else {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo gives null when no network is active; the null check below
            // treats that as not roaming.
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if ((networkInfo != null) && networkInfo.isRoaming() && accountPrefs.isManualSyncWhileRoaming()) {
                return true;
            }
            resetNumOfDismissesForAccountRoamingSyncOff(context, accountPrefs);
            return false;
        }
    }

    /**
     * Prefers refreshing the conversation list fragment found under the tag
     * "tag-conversation-list" in the hosting Activity. Only when that lookup fails does it dismiss
     * the tip view directly.
     */
    private void refreshList(ConversationSyncDisabledTipView view) {
        if (view != null && view.getContext() instanceof Activity) {
            Activity activity = (Activity) view.getContext();
            Fragment fragment = activity.getFragmentManager().findFragmentByTag("tag-conversation-list");
            if (fragment instanceof EmailConversationListFragment) {
                ((EmailConversationListFragment) fragment).requestListRefresh();
                return;
            }
        }
        
        if (view != null) {
            view.dismiss();
        }
    }

    /**
     * For any reason other than 3 the roaming layout is hidden. For reason 3 the work starts only
     * while the active network is roaming; otherwise the layout is left as it was. The policy and
     * account reads run in ProcRoamingSyncOffTask, off the UI thread.
     */
    @Override
    public void setManualSyncTip(ConversationSyncDisabledTipView view, int reason, AccountPreferences accountPrefs,
        Account account) {
        if (!HwCustSyncScheduleActivityImpl.isSupportManualSyncInRoaming() || view == null) {
            return;
        }
        LinearLayout roamingLayout = (LinearLayout) view.findViewById(R.id.roaming_tip_layout);
        if (roamingLayout == null) {
            return;
        }
        if (reason != 3) {
            roamingLayout.setVisibility(View.GONE);
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) view.getContext()
            .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isRoaming()) {
            new ProcRoamingSyncOffTask(view, accountPrefs, account, reason).execute();
        }
    }

    /**
     * Returns two Booleans indexed by the constants below. The second slot stays null when the
     * policy is not set or no stored account matches the email address.
     */
    private class ProcRoamingSyncOffTask extends AsyncTask<Void, Void, Boolean[]> {
        static final int INDEX_ROAMING_POLICY = 0;

        static final int INDEX_ACCOUNT_MANUAL_SYNC_IN_ROAMING = 1;

        static final int RESULT_LENGTH = 2;

        ConversationSyncDisabledTipView mTipView;

        AccountPreferences mPrefs;

        Account mAccount;

        Context mContext;

        int mReason;

        ProcRoamingSyncOffTask(ConversationSyncDisabledTipView view, AccountPreferences accountPrefs, Account account,
            int reason) {
            mTipView = view;
            mPrefs = accountPrefs;
            mAccount = account;
            // Keeps the application context for the background reads instead of the view's
            // context.
            mContext = mTipView.getContext().getApplicationContext();
            mReason = reason;
        }

        @Override
        protected Boolean[] doInBackground(Void... params) {
            // Elements of a new Boolean array start as null, not false.
            Boolean[] b = new Boolean[RESULT_LENGTH];
            b[INDEX_ROAMING_POLICY] = HwCustSyncScheduleActivityImpl.isManualInRoamingPolicySet(mContext);
            // The account lookup by email address happens only when the roaming policy is set.
            if (b[INDEX_ROAMING_POLICY]) {
                com.android.emailcommon.provider.Account acc =
                    com.android.emailcommon.provider.Account.restoreAccountWithAddress(mContext, mAccount.getEmailAddress());
                if (acc != null) {
                    b[INDEX_ACCOUNT_MANUAL_SYNC_IN_ROAMING] = acc.getIsManualSyncInRoaming();
                }
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean[] result) {
            // Both the roaming layout and the regular swipeable content must exist; otherwise
            // nothing is changed.
            View roamingLayout = mTipView.findViewById(R.id.roaming_tip_layout);
            View tipContent = mTipView.findViewById(R.id.swipeable_content);
            if ((roamingLayout == null) || (tipContent == null)) {
                return;
            }
            // Without the policy the user is offered a choice: the roaming layout with "no thanks"
            // and "enable" buttons replaces the regular tip content.
            if (!result[INDEX_ROAMING_POLICY]) {
                Button cancel = (Button) mTipView.findViewById(R.id.cancel);
                Button enable = (Button) mTipView.findViewById(R.id.enable);
                TextView text1 = (TextView) mTipView.findViewById(R.id.text_line1);
                TextView text2 = (TextView) mTipView.findViewById(R.id.text_line2);
                if ((cancel == null) || (enable == null) || (text1 == null) || (text2 == null)) {
                    return;
                }
                text1.setText(R.string.notification_auto_sync_off_by_roaming_text1);
                text2.setText(R.string.notification_auto_sync_off_by_roaming_text2);
                setCancel(cancel);
                setEnable(enable);
                tipContent.setVisibility(View.GONE);
                roamingLayout.setVisibility(View.VISIBLE);
            } else if (Boolean.TRUE.equals(result[INDEX_ACCOUNT_MANUAL_SYNC_IN_ROAMING])) {
                // Policy set and account flagged for manual sync in roaming (Boolean.TRUE.equals
                // also covers a null slot): the regular content stays visible with a policy
                // message and no enable button.
                roamingLayout.setVisibility(View.GONE);
                tipContent.setVisibility(View.VISIBLE);
                ImageView dismiss = (ImageView) mTipView.findViewById(R.id.dismiss_button);
                TextView text = (TextView) mTipView.findViewById(R.id.tips);
                text.setText(R.string.notification_auto_sync_off_by_policy);
                // The dismiss icon behaves like the "no thanks" button: it counts one dismiss and
                // then refreshes.
                dismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mPrefs != null) {
                            getOwner().incNumOfDismissesForAccountRoamingSyncOff(
                                mTipView.getContext(), mPrefs, mReason);
                            getOwner().refreshList(mTipView);
                        }
                    }
                });
            } else {
                // should not get here
                LogUtils.debug(TAG, "abnormal branch, do nothing");
            }
        }

        /**
         * "No thanks" increments the dismiss counter, so shouldDisplayRoamingSyncOffTip returns
         * false afterwards, then refreshes the list or dismisses the tip.
         */
        private void setCancel(Button cancel) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPrefs != null) {
                        getOwner().incNumOfDismissesForAccountRoamingSyncOff(
                            mTipView.getContext(), mPrefs, mReason);
                        getOwner().refreshList(mTipView);
                    }
                }
            });
            cancel.setText(R.string.notification_tip_action_no_thanks);
        }

        /**
         * "Enable" clears the stored account's manual-roaming flag and starts syncing in the
         * background. It also clears the manual-sync-while-roaming preference, so the next
         * isCalculateReasonManualSync call returns false and resets the dismiss counter.
         */
        private void setEnable(Button enable) {
            enable.setText(R.string.notification_tip_action_enable);
            enable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enableRoamingPeriodidSync(mTipView.getContext(), mAccount);
                    if (mPrefs != null) {
                        // The provider update above runs even when mPrefs is null; only the
                        // preference change and the refresh depend on it.
                        mPrefs.setManualSyncWhileRoaming(false);
                        getOwner().refreshList(mTipView);
                    }
                }
            });
        }

        /**
         * Gives the click listeners the outer instance for the counter and refresh calls.
         */
        final HwCustConversationSyncDisabledTipViewImpl getOwner() {
            return HwCustConversationSyncDisabledTipViewImpl.this;
        }
    }

    /**
     * Looks up the stored account by email address, writes 0 to its isManualSyncInRoaming column,
     * then triggers a periodic sync, enables services and requests an account sync. Nothing
     * happens when the context or account is null, or when no stored account matches.
     */
    private static void enableRoamingPeriodidSync(final Context context, final Account account) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (context != null && account != null) {
                    com.android.emailcommon.provider.Account acc =
                        com.android.emailcommon.provider.Account.restoreAccountWithAddress(context, account.getEmailAddress());
                    if (acc != null) {
                        ContentValues values = new ContentValues();
                        values.put("isManualSyncInRoaming", 0);
                        acc.update(context, values);
                        HwUtils.triggerPeriodSync(context, acc.getId());
                        EmailProvider.setServicesEnabledAsync(context);
                        AccountUtils.syncAccount(context.getApplicationContext(), acc);
                    }
                }
                return null;
            }
        }.execute();
    }
}
