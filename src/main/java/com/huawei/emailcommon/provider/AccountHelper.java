/*
 * Manages Android periodic and one-time syncs for a mail account through ContentResolver.
 * updateAccountSyncInterval and removePeriodicSync act on the mail provider authority. For
 * accounts of the exchange type they also act on the contacts, calendar and two notepad
 * authorities. removePeriodicSync leaves in place periodic syncs whose extras carry the push-only
 * key, the same key that restartPush puts in its request. restartPush and requestSync only queue a
 * single sync with no retry.
 */
package com.huawei.emailcommon.provider;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.PeriodicSync;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.emailcommon.utility.HwUtils;

public class AccountHelper {
    /**
     * 调用ContentResolver.addPeriodicSync函数，传period参数进行同步
     * 定时同步一次性传period修改不生效，需要先关闭同步。然后再传period
     */
    public static void updateAccountSyncInterval(int syncInterval,
            android.accounts.Account account) {

        // A null account is logged and ignored, so no authority is touched.
        if (null == account) {
            LogUtils.error("AccountHelper", "updateAccountSyncInterval->android account is null.");
            return;
        }

        // The mail authority is updated for every account type.
        addPeriodicSyncIfNeeded(syncInterval, account, "com.android.email.provider");

        // 仅Exchange账号需要对联系人、日历和记事本进行同步设置
        if ("com.android.email.exchange".equals(account.type)) {
            addPeriodicSyncIfNeeded(syncInterval, account, "com.android.contacts");
            addPeriodicSyncIfNeeded(syncInterval, account, "com.android.calendar");
            addPeriodicSyncIfNeeded(syncInterval, account, "com.huawei.provider.notepad.exchange.note");
            addPeriodicSyncIfNeeded(syncInterval, account, "com.huawei.provider.notepad.exchange.task");
        }
    }

    /**
     * Leaves the periodic syncs of one authority as at most one entry with the requested period,
     * or none when syncInterval is 0 or less. Authorities that HwUtils.isValidAuthority rejects
     * are skipped.
     */
    private static void addPeriodicSyncIfNeeded(int syncInterval,
            android.accounts.Account account, String authority) {
        if (!HwUtils.isValidAuthority(authority)) {
            LogUtils.warn("AccountHelper", "addPeriodicSyncIfNeeded->authority is NOT valid, authority:" + authority
                    + " ;account:" + HwUtils.convertAndroidAccountAddress(account)
                    + "; syncInterval:" + syncInterval);
            return;
        }

        // syncInterval is in minutes and the sync API takes seconds, so 15 becomes 15 * 60000 /
        // 1000 = 900. The cast to long comes before the multiply, so a large interval does not
        // overflow int.
        long pollFrequency = (long) syncInterval * 60000 / 1000; // 转换单位
        LogUtils.info("AccountHelper", "addPeriodicSyncIfNeeded->account:" + HwUtils.convertAndroidAccountAddress(account)
                + "; authority:" + authority + "; syncInterval:" + syncInterval);
        boolean hasSamePeriodSync = false;
        for (PeriodicSync sync : ContentResolver.getPeriodicSyncs(account, authority)) {
            // Removes every sync when syncing is off, every sync with another period, and any
            // second sync with the right period, so only the first match survives. Example:
            // interval 15 with existing periods 900, 3600 and 900 keeps the first 900 and removes
            // the other two.
            if (syncInterval <= 0 || sync.period != pollFrequency || hasSamePeriodSync) {
                LogUtils.info("AccountHelper", "addPeriodicSyncIfNeeded->removePeriodicSync-> sync.period:" + sync.period
                        + "s" + "; account:" + HwUtils.convertAndroidAccountAddress(account));
                ContentResolver.removePeriodicSync(account, authority, sync.extras);
            } else {
                LogUtils.info("AccountHelper",
                        "addPeriodicSyncIfNeeded->hasSamePeriodSync.pollFrequency=%s", pollFrequency);
                hasSamePeriodSync = true;
            }
        }
        // A new sync is added only when none with the right period was kept, so a matching entry
        // is never doubled.
        if (syncInterval > 0 && !hasSamePeriodSync) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("__isPeriodSync__", true);
            bundle.putBoolean("__isUpdateUISyncStatus__", false);
            LogUtils.info("AccountHelper",
                    "addPeriodicSyncIfNeeded->addPeriodicSync->requestSync-> pollFrequency:" + pollFrequency + "s; %s, %s, %s.",
                    HwUtils.convertAndroidAccountAddress(account), authority, bundle);
            ContentResolver.addPeriodicSync(account, authority, bundle, pollFrequency);
        }
    }

    /**
     * 取消账号定时同步
     */
    public static void removePeriodicSync(android.accounts.Account account) {
        // A null account is logged and ignored.
        if (null == account) {
            LogUtils.error("AccountHelper", "removePeriodicSync->android account is null.");
            return;
        }
        for (PeriodicSync sync : ContentResolver.getPeriodicSyncs(account, "com.android.email.provider")) {
            // A sync with null extras counts as not push-only and is removed along with the
            // others.
            final Bundle b = sync.extras;
            // remove all sync except push only sync.
            if (b == null || !b.containsKey("__push_only__")) {
                LogUtils.info("AccountHelper", "removePeriodicSync->removePeriodicSync-> sync.period:" + sync.period + "s" + "; account name:"
                        + HwUtils.convertAddress(account.name));
                ContentResolver.removePeriodicSync(account, "com.android.email.provider", sync.extras);
            }
        }
        // 仅Exchange账号需要对联系人、日历和记事本进行设置
        if ("com.android.email.exchange".equals(account.type)) {
            // For the extra authorities, the removal is left to HwUtils.removePeriodicSyncs.
            HwUtils.removePeriodicSyncs(account, "com.android.contacts");
            HwUtils.removePeriodicSyncs(account, "com.android.calendar");
            HwUtils.removePeriodicSyncs(account, "com.huawei.provider.notepad.exchange.note");
            HwUtils.removePeriodicSyncs(account, "com.huawei.provider.notepad.exchange.task");
        }
    }

    /**
     * Queues one sync for the mail provider flagged as user-requested and push-only, with no retry
     * and a callback URI and method for status. account must be non-null because its name is read
     * for the log line.
     */
    public static void restartPush(android.accounts.Account account) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        bundle.putBoolean("__isUserRequest__", true);
        bundle.putBoolean("__push_only__", true);
        bundle.putString("callback_uri",
                EmailContent.CONTENT_URI.toString());
        bundle.putString("callback_method", "sync_status");
        bundle.putBoolean("__isUpdateUISyncStatus__", false);
        ContentResolver.requestSync(account, "com.android.email.provider", bundle);
        LogUtils.info("AccountHelper", "restartPush->requestSync-> EmailProvider startSync %s, %s, %s",
                HwUtils.convertAddress(account.name), "com.android.email.provider",
                bundle.toString());
    }

    public static void requestSync(android.accounts.Account account) {
        // A null account does nothing; otherwise a manual, no-retry sync is queued with the UI
        // status flag set to false.
        if (null != account) {
            LogUtils.info("AccountHelper", "requestSync");
            final Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
            extras.putBoolean("__isUserRequest__", true);
            extras.putBoolean("__isUpdateUISyncStatus__", false);
            ContentResolver.requestSync(account, "com.android.email.provider", extras);
        }
    }
}
