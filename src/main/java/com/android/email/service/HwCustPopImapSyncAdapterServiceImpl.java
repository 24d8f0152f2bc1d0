/*
 * Decides whether a sync should stop while the device is roaming. When manual sync in roaming is
 * supported, a sync that is neither a pull-to-refresh nor a lone outbox sync checks the active
 * network; if it is roaming, it schedules the network-change job, triggers periodic sync for all
 * accounts, and returns the account's manual-sync-in-roaming setting. Every other path returns
 * false.
 */
package com.android.email.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.email.activity.setup.HwCustSyncScheduleActivityImpl;
import com.huawei.email.service.NetworkChangeJobService;
import com.huawei.emailcommon.utility.HwUtils;

public class HwCustPopImapSyncAdapterServiceImpl extends HwCustPopImapSyncAdapterService {

    private static final String TAG = "HwCustPopImapSyncAdapterServiceImpl";

    @Override
    public boolean shouldStopSync(Context context, Bundle extras, Account theAccount) {
        if (HwCustSyncScheduleActivityImpl.isSupportManualSyncInRoaming() && context != null && extras != null) {
            boolean hasPullToRefreshDone = extras.getBoolean("__pullToRefreshDone__", false);
            boolean isOutboxSync = false;
            long[] mailboxIds = Mailbox.getMailboxIdsFromBundle(extras);
            // Only a single mailbox id of outbox type counts: two ids that include the outbox
            // leave isOutboxSync false, so that sync is still checked for roaming.
            if (mailboxIds != null && mailboxIds.length == 1
                    && Mailbox.getMailboxType(context, mailboxIds[0]) == Mailbox.TYPE_OUTBOX) {
                isOutboxSync = true;
            }
            LogUtils.info(TAG, "shouldStopSync isPullToRefreshDone=" + hasPullToRefreshDone +  " isOutboxSync" + isOutboxSync);
            if (!hasPullToRefreshDone && !isOutboxSync) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // No active network reads as not roaming, so the sync goes on.
                NetworkInfo info = cm.getActiveNetworkInfo();
                boolean roaming = (info != null && info.isRoaming());
                if (roaming) {
                    // Both calls run before the account check, so they happen even when theAccount
                    // is null.
                    NetworkChangeJobService.scheduleJob(context);
                    HwUtils.triggerPeriodSyncForAllAccounts(context);
                    if (theAccount != null) {
                        // A true setting stops this sync, and with no account the sync goes on.
                        return theAccount.getIsManualSyncInRoaming();
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }
}
