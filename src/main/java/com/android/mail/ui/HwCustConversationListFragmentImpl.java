/*
 * Asks the conversation list to refresh in three cases: once after the display type preference
 * changes, on a request made while the active network is roaming, and on connectivity broadcasts.
 * The last two apply only when manual sync in roaming is supported. setRoamingTipReceiver stores
 * the fragment and registers the receiver, and unregisterRoamingTipReceiver undoes both. The
 * receiver reaches the fragment through that stored field.
 */
package com.android.mail.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.baseutils.LogUtils;
import com.android.email.activity.setup.HwCustGeneralPreferencesImpl;
import com.android.mail.preferences.MailPrefs;
import com.huawei.email.activity.setup.HwCustSyncScheduleActivityImpl;
import com.huawei.work.email.EmailConversationListFragment;

public class HwCustConversationListFragmentImpl extends HwCustConversationListFragment {
    private static final String TAG = "HwCustConversationListFragmentImpl";

    @Override
    public void requestListRefreshIfNeeded(EmailConversationListFragment mailListFragment) {
        if (null == mailListFragment) {
            return;
        }

        boolean isListDisplayTypeChanged = false;
        boolean isNeedListRefresh = false;

        if (HwCustGeneralPreferencesImpl.IS_ENABLED_LIST_DISPLAY_TYPE) {
            // Reading the flag also clears it, so one display-type change yields one refresh.
            isListDisplayTypeChanged = isListDisplayTypeModified(mailListFragment.getContext());
        }

        // The roaming check is skipped when a display-type refresh is already due.
        if (HwCustSyncScheduleActivityImpl.isSupportManualSyncInRoaming()
                && !isListDisplayTypeChanged) {
            final Object connectivity = mailListFragment.getContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            // Returning here loses no refresh, because this branch runs only when no display-type
            // change is pending.
            if (!(connectivity instanceof ConnectivityManager)) {
                return;
            }
            final ConnectivityManager connMgr = (ConnectivityManager) connectivity;
            final NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
            if (activeInfo != null && activeInfo.isRoaming()) {
                isNeedListRefresh = true;
            }
        }
        if (isListDisplayTypeChanged || isNeedListRefresh) {
            mailListFragment.requestListRefresh();
        }
    }

    private boolean isListDisplayTypeModified(Context context) {
        if (null == context) {
            return false;
        }
        boolean isListDisplayTypeChanged = false;
        // The flag is reset before returning true, so a second call returns false until the
        // preference is set again.
        if (MailPrefs.get(context).isListDisplayTypeChanged()) {
            MailPrefs.get(context).setListDisplayTypeChanged(false);
            isListDisplayTypeChanged = true;
        }
        return isListDisplayTypeChanged;

    }

    private BroadcastReceiver roamingTipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // Other intents delivered to this receiver are ignored.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                updateRoamingTipView();
            }
        }
    };

    private EmailConversationListFragment mConversationListFragment;

    @Override
    public void setRoamingTipReceiver(Context context,
            EmailConversationListFragment conversationListFragment) {
        // The fragment is stored even when registration is skipped because the context is null.
        mConversationListFragment = conversationListFragment;
        if (context == null || mConversationListFragment == null) {
            return;
        }
        if (HwCustSyncScheduleActivityImpl.isSupportManualSyncInRoaming()) {
            final IntentFilter intentFilter = new IntentFilter();
            // This literal equals ConnectivityManager.CONNECTIVITY_ACTION, which onReceive
            // compares against.
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(roamingTipReceiver, intentFilter);
        }
    }

    @Override
    public void unregisterRoamingTipReceiver(Context context) {
        if (HwCustSyncScheduleActivityImpl.isSupportManualSyncInRoaming()
                && context != null && mConversationListFragment != null) {
            context.unregisterReceiver(roamingTipReceiver);
            mConversationListFragment = null;
        }
    }

    private void updateRoamingTipView() {
        // Null after unregistering, so a broadcast that arrives late does nothing.
        if (mConversationListFragment != null) {
            LogUtils.info(TAG, "Refreshing Message List");
            mConversationListFragment.requestListRefresh();
        }
    }
}
