/*
 * Runs Exchange task-list syncs for the Android sync framework. getSyncAdapter lazily builds one
 * process-wide SyncAdapterImpl under a static lock and returns it to the base class. For each
 * request, onPerformSync tags the extras with the tasks mailbox type, waits for the Exchange
 * service and maps the Android account to its Exchange provider account. For upload requests, it
 * also checks that the tasks provider has dirty rows. performSync then either forwards a push-only
 * request as pushModify, or runs a full sync through mEasService and copies the result into the
 * SyncResult. When a push account finishes its initial sync, it also requests a ping.
 */
package com.android.exchange.service;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.IEmailService;
import com.android.emailcommon.utility.TasksContract;
import com.android.exchange.eas.EasPing;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.exchange.utility.EasUtils;

import java.util.Optional;

public class TaskSyncAdapterService extends AbstractSyncAdapterService {
    private static final String TASK_LOG_TAG = "Exchange->TaskSyncAdapterService->eastask->";
    private static final Object SYNC_ADAPTER_LOCK = new Object();
    /**
     * Static, so every instance of this service in the process hands out the same adapter; it is
     * created only in getSyncAdapter.
     */
    private static AbstractThreadedSyncAdapter sSyncAdapter = null;

    private class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        public SyncAdapterImpl(final Context context) {
            // Allowing parallel syncs lets the framework run syncs for different accounts at the
            // same time on separate threads, so onPerformSync must not keep per-sync state in
            // fields.
            super(context, true /* autoInitialize */, true /* allowParallelSyncs */);
        }

        @Override
        public void onPerformSync(final Account account, final Bundle extras, final String authority,
                final ContentProviderClient provider, final SyncResult syncResult) {
            LogUtils.info(TASK_LOG_TAG,
                    "onPerformSync tasks starting %s, %s-spot-",
                    HwUtils.convertAndroidAccountAddress(account), extras.toString());
            // Marks the extras with the tasks mailbox type before they reach the service call in
            // performSync.
            EasUtils.addSyncAdapterServiceType(extras, Mailbox.TYPE_TASKS);
            // If the Exchange service is not ready, the sync ends here and nothing is written into
            // syncResult.
            final boolean serviceReady = waitForService();
            if (!serviceReady) {
                return;
            }
            final com.android.emailcommon.provider.Account exeAccount =
                    com.android.emailcommon.provider.Account.getExchangeAccount(TaskSyncAdapterService.this,
                    account);
            // An Android account with no matching Exchange provider account gets no task sync.
            if (exeAccount == null){
                LogUtils.warn(TASK_LOG_TAG,
                        "onPerformSync() - Could not find an Account, skipping tasks sync.");
                return;
            }
            boolean isUploading = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD);
            // For an upload request, the sync is skipped when no task rows are dirty, so a trigger
            // with nothing to send never reaches the server.
            if (isUploading) {
                if (!isTasksDirty(account.name, "com.android.email.exchange")) {
                    return;
                }
            }
            performSync(account, extras, syncResult, exeAccount);
        }

        /**
         * Returns true only when the dirty-task cursor has at least one row. A missing cursor, an
         * empty cursor or any exception yields false, and any cursor that was obtained is closed
         * in finally on every path.
         */
        boolean isTasksDirty(String accountName, String accountType) {
            Cursor changesCursor = null;
            try {
                Optional<Cursor> optChangesCursor = TasksContract.getDirtyTasks(getContext(),
                        accountName, accountType);
                if (!optChangesCursor.isPresent()) {
                    LogUtils.error(TASK_LOG_TAG,
                            "Null changes cursor in TaskSyncAdapterService");
                    return false;
                }
                changesCursor = optChangesCursor.get();
                if (!changesCursor.moveToFirst()) {
                    LogUtils.debug(TASK_LOG_TAG,
                            "No Task changes for %s", HwUtils.convertAddress(accountName));
                    return false;
                } else {
                    return true;
                }
            } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
                LogUtils.error(TASK_LOG_TAG,
                        "isTasksDirty-> exception: %s", e.getClass().getName());
            } catch (Exception e) {
                LogUtils.error(TASK_LOG_TAG,
                        "isTasksDirty-> Unknown exception: %s", e.getClass().getName());
            } finally {
                if (changesCursor != null) {
                    changesCursor.close();
                }
            }
            return false;
        }

        private void performSync(final Account account, final Bundle extras,
                final SyncResult syncResult, final com.android.emailcommon.provider.Account exeAccount) {
            try {
                boolean pushOnly = Mailbox.isPushOnlyExtras(extras);
                final IEmailService service = mEasService;
                // A push-only request only asks the service to refresh push for the account; no
                // result code is written into syncResult on this branch.
                if (pushOnly) {
                    LogUtils.info(TASK_LOG_TAG,
                            "onPerformSync tasks: mailbox push only");
                    if (service != null) {
                        try {
                            service.pushModify(exeAccount.mId);
                        } catch (RemoteException e) {
                            LogUtils.error(TASK_LOG_TAG, e,
                                    "While trying to pushModify within onPerformSync", e);
                        }
                    }
                } else {
                    try {
                        LogUtils.debug(TASK_LOG_TAG,
                                "onPerformSync->sync start.");
                        // Captured before the sync so the code can tell afterwards whether this
                        // sync replaced the initial sync key.
                        boolean isFirstSyncBefore = EasUtils.isInitialSyncKeyForMailbox(getContext(),
                                exeAccount.mId, Mailbox.TYPE_TASKS);
                        final int result = mEasService.sync(exeAccount.mId, extras);
                        writeResultToSyncResult(result, syncResult);
                        showAuthNotificationIfNeed(syncResult, result, exeAccount);
                        // Example: a push account (interval -2) whose tasks mailbox had the
                        // initial key before the sync and a real key after it has just finished
                        // its first sync, so a ping is requested to begin push; later syncs start
                        // with a real key and skip the request.
                        int syncInterval = exeAccount.getActualSyncInterval(getContext(), true);
                        // -2 is the push sync interval
                        if (syncInterval == -2 &&
                                isFirstSyncBefore && !EasUtils.isInitialSyncKeyForMailbox(
                                        getContext(), exeAccount.mId, Mailbox.TYPE_TASKS)) {
                            LogUtils.info(TASK_LOG_TAG,
                                    "onPerformSync->auto push & init synckey, do requestsyc..acct:" +
                                    HwUtils.convertAndroidAccountAddress(account));
                            EasPing.requestPing(account);
                        }
                    } catch (final RemoteException e) {
                        LogUtils.error(TASK_LOG_TAG, e,
                                "While trying to sync within onPerformSync", e);
                    }
                }
                // Runs after either branch, including when a RemoteException was caught and logged
                // inside it.
                HwUtils.clearStatsExceptionsInSyncResult(syncResult);
                LogUtils.info(TASK_LOG_TAG,
                        "onPerformSync tasks finished %s, %s-spot-",
                        HwUtils.convertAndroidAccountAddress(account), extras.toString());
            } catch (BadParcelableException e) {
                LogUtils.warn(TASK_LOG_TAG,
                        "onPerformSync -> BadParcelableException: ", e);
            } catch (Exception e) {
                LogUtils.warn(TASK_LOG_TAG, "onPerformSync -> Exception: ", e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    protected AbstractThreadedSyncAdapter getSyncAdapter() {
        // The static lock makes the null check and the creation one step, so concurrent callers
        // cannot build two adapters.
        synchronized (SYNC_ADAPTER_LOCK) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapterImpl(this);
            }
            return sSyncAdapter;
        }
    }
}
