/*
 * Overrides the default sync-rate hook. When manual sync in roaming is supported and both a
 * context and an account are given, it returns the account's own actual sync interval, computed
 * with its Exchange status. Otherwise the passed rate is kept.
 */
package com.huawei.email.service;

import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.huawei.email.activity.setup.HwCustSyncScheduleActivityImpl;

public class HwCustPeakSchedulingServiceImpl extends HwCustPeakSchedulingService {
    @Override
    public int getActualSyncIncludingRoamingCheck(Context context, Account account,
            int currentSyncRate) {
        if (!HwCustSyncScheduleActivityImpl.isSupportManualSyncInRoaming()
                || context == null || account == null) {
            return currentSyncRate;
        }
        // When manual sync in roaming is supported, use the account's actual sync interval.
        return account.getActualSyncInterval(context, account.isEasAccount(context));
    }
}
