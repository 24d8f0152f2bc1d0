/*
 * Decides whether an Exchange sync request should be dropped while the device is roaming, but only
 * when a system property enables manual-only sync in roaming. A pull-to-refresh request, or one
 * that targets exactly one outbox mailbox, always proceeds. Otherwise, on an active roaming
 * network, the code starts a service in the email package, calls the helper that triggers periodic
 * sync for all accounts, and lets the account's own manual-in-roaming flag decide.
 */
package com.android.exchange.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

public class HwCustEmailSyncAdapterServiceImpl extends HwCustEmailSyncAdapterService {
    private static final String TAG = "HwCustEmailSyncAdapterServiceImpl";
    /**
     * Read once at class load; only the exact value "true" turns the policy on, so with the
     * "false" default shouldStopSync returns false at once.
     */
    private static final boolean IS_SUPPORT_MANUAL_IN_ROAMING_POLICY = "true".equals(HwUtility
            .operateSystemPropertiesString("ro.config.email_manual_roam", "false", "get"));
    private static final String EMAIL_SERVICE_FOR_NON_ROAMING_SCHEDULER = "com.huawei.email.service.StartRoamingJobService";

    public static boolean isSupportManualSyncInRoaming() {
        return IS_SUPPORT_MANUAL_IN_ROAMING_POLICY;
    }

    @Override
    public boolean shouldStopSync(Context context, Bundle extras, Account account) {
        if (isSupportManualSyncInRoaming() && context != null && extras != null) {
            boolean isPullDone = extras.getBoolean("__pullToRefreshDone__", false);
            long[] mailboxIds = Mailbox.getMailboxIdsFromBundle(extras);
            // True only when the bundle names exactly one mailbox and that mailbox is the outbox,
            // so pending mail is still sent in roaming; two ids, even if one is the outbox, do not
            // count.
            boolean isSyncingOutBox = mailboxIds != null && mailboxIds.length == 1 &&
                    Mailbox.getMailboxType(context, mailboxIds[0]) == Mailbox.TYPE_OUTBOX;
            LogUtils.info(TAG, "shouldStopSync isPullToRefreshDone=" + isPullDone + " " +
                    "isOutboxSync" + isSyncingOutBox);
            if (!isPullDone && !isSyncingOutBox) {
                Object objService = context.getSystemService("connectivity");
                // Without a ConnectivityManager the roaming state is unknown, so the sync is
                // allowed.
                if (!(objService instanceof ConnectivityManager)) {
                    return false;
                }
                NetworkInfo networkInfo = ((ConnectivityManager) objService).getActiveNetworkInfo();
                // No active network, or a non-roaming one, falls through to the final return
                // false.
                if (networkInfo != null && networkInfo.isRoaming()) {
                    Intent startRoamingScheduler = new Intent();
                    ComponentName comp = new ComponentName(HwUtils.getEmailPackageName(),
                            EMAIL_SERVICE_FOR_NON_ROAMING_SCHEDULER);
                    startRoamingScheduler.setComponent(comp);
                    context.startService(startRoamingScheduler);
                    LogUtils.info(TAG, "shouldStopSync: device in roaming. stopping sync schedulers");
                    HwUtils.triggerPeriodSyncForAllAccounts(context);
                    // when manual sync in roaming is supported only
                    // for some accounts we skip sync for the accounts.
                    // if manual sync roaming is not supported for some
                    // accounts it is ok to sync those accounts.
                    if (account != null) {
                        // With a null account the service start and the periodic-sync call above
                        // still run, but the sync is not stopped.
                        return account.getIsManualSyncInRoaming();
                    }
                }
            }
        }
        return false;
    }
}
