/*
 * Default hook that returns the given sync rate unchanged; HwCustPeakSchedulingServiceImpl
 * overrides it for roaming.
 */
package com.huawei.email.service;

import android.content.Context;

import com.android.emailcommon.provider.Account;

public class HwCustPeakSchedulingService {
    public int getActualSyncIncludingRoamingCheck(Context context, Account account,
            int currentSyncRate) {
        return currentSyncRate;
    }
}
