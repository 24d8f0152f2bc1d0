/*
 * Base hook for Exchange send-retry behaviour, in which every method does nothing or returns its
 * default. getInstance lazily creates one shared instance through HwCustUtils.createObj, and
 * callers use whatever object that returns.
 */
package com.huawei.exchange.utility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.cust.HwCustUtils;

public class HwCustEasUtils {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile HwCustEasUtils sEasUtils;

    public static HwCustEasUtils getInstance() {
        if (sEasUtils == null) {
            synchronized (HwCustEasUtils.class) {
                if (sEasUtils == null) {
                    sEasUtils = (HwCustEasUtils) HwCustUtils.createObj(HwCustEasUtils.class, new Object[0]);
                }
            }
        }
        return sEasUtils;
    }

    public void retryOutboxSync(Context context, Intent intent) {
    }

    public void cancelRetryTimer(Context context, long accountId, long mailboxId, Bundle bundle) {
    }

    public void scheduleRetryTimer(Context context, long accountId, long mailboxId, int failSource, boolean isDraft) {
    }

    public boolean isRetransmissionEnabled() {
        return false;
    }

    /**
     * Returns exitStatus unchanged, so by default a failed large mail keeps its normal exit
     * status.
     */
    public int getExitStatusForFailedLargeMail(int result, int exitStatus) {
        return exitStatus;
    }
}
