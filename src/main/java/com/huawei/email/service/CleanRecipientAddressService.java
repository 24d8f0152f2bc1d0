/*
 * Trims the recipient-address table once it holds more than 2000 rows, running as a lazily created
 * singleton intent handler. onHandleIntent counts the rows and, only above that limit, looks up
 * the oldest timestamp. If that timestamp is at least a year old, it calls the timestamp-based
 * clear with it; otherwise it calls the count-based clear.
 */
package com.huawei.email.service;

import android.content.Intent;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.huawei.emailcommon.provider.RecipientAddress;
import com.huawei.mail.utils.IntentHandlerThread;

public class CleanRecipientAddressService extends IntentHandlerThread {
    private static final int CLEAN_TABLE_COUNTS = 2000;

    /**
     * 365 days in milliseconds, 31,536,000,000; leap days are not counted.
     */
    private static final long ONE_YEAR_TIMESTAMP = 365L * 24 * 60 * 60 * 1000;

    /**
     * volatile, so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile CleanRecipientAddressService sInstance = null;

    private CleanRecipientAddressService() {
    }

    /**
     * Create singleton instance
     *
     * @return instance
     */
    public static CleanRecipientAddressService getInstance() {
        if (sInstance == null) {
            synchronized (CleanRecipientAddressService.class) {
                if (sInstance == null) {
                    sInstance = new CleanRecipientAddressService();
                }
            }
        }
        return sInstance;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.info("CleanRecipient", "onHandleIntent->action is "
                + LogUtils.getActionFromIntent(intent));

        EmailApplication context = EmailApplication.getActiveInstance();

        // Exactly 2000 rows does not trigger cleaning; 2001 rows does.
        if (RecipientAddress.getCount(context) > CLEAN_TABLE_COUNTS) {
            LogUtils.debug("CleanRecipient", "onHandleIntent-> clean RecipientAddress begin!!");
            long oldestTimestamp = RecipientAddress.getOldestTimestamp(context);
            if (isOldestTimeOverOneYear(oldestTimestamp)) {
                RecipientAddress.clearSomeAddressesOverTimestamp(context, oldestTimestamp);
                LogUtils.debug("CleanRecipient",
                        "onHandleIntent-> clean RecipientAddress by timestamp done!!");
            } else {
                RecipientAddress.clearAddresses(context);
                LogUtils.debug("CleanRecipient",
                        "onHandleIntent-> clean RecipientAddress by count done!!");
            }
        } else {
            LogUtils.debug("CleanRecipient",
                    "onHandleIntent-> clean RecipientAddress done, nothing changed!!");
        }
    }

    private boolean isOldestTimeOverOneYear(long oldestTimestamp) {
        LogUtils.debug("CleanRecipient", "isOldestTimeOverOneYear->oldestTimestamp = "
                + oldestTimestamp);
        boolean isOldestTimeOverOneYear = false;
        // A timestamp of 0 or below counts as not over a year, so the count-based clear runs.
        if (oldestTimestamp > 0) {
            long currentTimestamp = System.currentTimeMillis();
            long timeInterval = currentTimestamp - oldestTimestamp;
            LogUtils.debug("CleanRecipient", "isOldestTimeOverOneYear->time interval = "
                    + timeInterval);
            // For example, an entry 400 days old gives an interval above the constant and returns
            // true; one 364 days old returns false.
            if (timeInterval >= ONE_YEAR_TIMESTAMP) {
                isOldestTimeOverOneYear = true;
            }
        }
        return isOldestTimeOverOneYear;
    }
}
