/*
 * Runs the mail syncs of Exchange accounts that the sync framework starts. One adapter, built on
 * first use, maps the framework account to its Exchange account row. It stops early when that row
 * is missing, the account is on a security hold, or HW_CUST asks to stop. Otherwise it calls
 * mEasService either to modify push or to run a full sync. The sync's result code is written into
 * the framework's SyncResult and may raise an auth notification, and a ping can follow the inbox's
 * first completed sync.
 */
package com.android.exchange.service;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.TempDirectory;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.eas.EasPing;
import com.huawei.cust.HwCustUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.exchange.utility.EasUtils;

/**
 * The sync adapter of Exchange mail (the email authority for the Exchange account type): the sync
 * framework starts it, and it hands each sync to EasService, which runs the folder and mailbox
 * syncs, or restarts the account's push for a push-only request.
 */
public class EmailSyncAdapterService extends AbstractSyncAdapterService {
    private static final String TAG = "Exchange->EmailSyncAdapterService";
    /**
     * Static, so every binding in the process shares one adapter, and this lock keeps two
     * concurrent first binds from building two.
     */
    private static final Object SYNC_ADAPTER_LOCK = new Object();
    private static AbstractThreadedSyncAdapter sSyncAdapter = null;
    /**
     * May be null; onPerformSync checks for that before asking it whether to stop.
     */
    private static final HwCustEmailSyncAdapterService HW_CUST = (HwCustEmailSyncAdapterService) HwCustUtils
            .createObj(HwCustEmailSyncAdapterService.class, new Object[0]);

    @Override
    protected AbstractThreadedSyncAdapter getSyncAdapter() {
        // The adapter is an inner class, so it keeps the service instance that first built it as
        // its context for as long as the process lives.
        synchronized (SYNC_ADAPTER_LOCK) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapterImpl(this);
            }
            return sSyncAdapter;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    private class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        SyncAdapterImpl(Context context) {
            // Passes autoInitialize and allowParallelSyncs as true, so syncs of different accounts
            // may run at the same time.
            super(context, true, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                SyncResult syncResult) {
            LogUtils.info(TAG, "onPerformSync mail starting %s, %s-spot-",
                    HwUtils.convertAndroidAccountAddress(account), extras.toString());
            // The temp directory is set before any protocol work that may need it.
            TempDirectory.setTempDirectory(EmailSyncAdapterService.this);
            // waitForService comes from the base class; when it returns false the sync ends with
            // nothing written to syncResult.
            if (!waitForService()) {
                return;
            }
            // Null means no Exchange account row matches the framework account, so there is
            // nothing to sync.
            final com.android.emailcommon.provider.Account exeAccount =
                    com.android.emailcommon.provider.Account.getExchangeAccount(EmailSyncAdapterService.this, account);
            if (exeAccount == null) {
                LogUtils.warn(TAG, "onPerformSync() - Could not find an Account, skipping mail sync.");
                return;
            }
            // A held account returns here with syncResult untouched, so the framework sees no
            // error.
            if (com.android.emailcommon.provider.Account.isSecurityHold(EmailSyncAdapterService.this, exeAccount.mId)) {
                LogUtils.info(TAG, "onPerformSync: held until the device meets the account's policy");
                return;
            }
            if (HW_CUST != null && HW_CUST.shouldStopSync(EmailSyncAdapterService.this, extras, exeAccount)) {
                LogUtils.info(TAG, "onPerformSync: stopped while roaming");
                return;
            }
            try {
                // A push-only request only restarts push for the account: no folder sync runs and
                // no result is written.
                if (Mailbox.isPushOnlyExtras(extras)) {
                    mEasService.pushModify(exeAccount.mId);
                    return;
                }
                // Read before the sync, so that after it the code can tell whether this very sync
                // moved the inbox off its initial sync key.
                boolean isFirstSyncBefore = EasUtils.isInitialSyncKeyForMailbox(
                        getContext(), exeAccount.mId, Mailbox.TYPE_INBOX);
                // mEasService is a binder to the service; a RemoteException from it skips the
                // result handling below.
                final int result = mEasService.sync(exeAccount.mId, extras);
                writeResultToSyncResult(result, syncResult);
                showAuthNotificationIfNeed(syncResult, result, exeAccount);
                // -2 is the push sync interval
                if (exeAccount.getActualSyncInterval(getContext(), true) == -2 && isFirstSyncBefore
                        && !EasUtils.isInitialSyncKeyForMailbox(getContext(),
                                exeAccount.mId, Mailbox.TYPE_INBOX)) {
                    // Only fires when the account's interval is the push value, the inbox had its
                    // initial key before the sync and no longer has it after. For example,
                    // before=true and after=false on a push account requests a ping.
                    EasPing.requestPing(account);
                }
            } catch (RemoteException e) {
                // Logged only; syncResult keeps whatever was set before the failure, and the
                // closing log line still runs.
                LogUtils.error(TAG, e, "While trying to sync within onPerformSync", e);
            }
            LogUtils.info(TAG, "onPerformSync mail finished %s-spot-", HwUtils.convertAndroidAccountAddress(account));
        }
    }
}
