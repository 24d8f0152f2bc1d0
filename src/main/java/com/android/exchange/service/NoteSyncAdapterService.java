/*
 * Runs Exchange note synchronization for the Android sync framework. One adapter, created lazily
 * and held in a static field guarded by a lock, takes each sync request. It tags the extras with
 * the notes mailbox type, stops early when waitForService reports false, and resolves the provider
 * account. Upload-only requests are dropped unless the notes provider reports local changes for
 * that account. Push-only requests call pushModify; all other requests run a full sync, copy its
 * result into the SyncResult, may show an auth notification, and may request a ping.
 */
package com.android.exchange.service;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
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
import com.android.emailcommon.utility.NotesContract;
import com.android.exchange.eas.EasPing;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.exchange.utility.EasUtils;

import java.util.Optional;

public class NoteSyncAdapterService extends AbstractSyncAdapterService {
    private static final Object SYNC_ADAPTER_LOCK = new Object();
    /**
     * Static, so every instance of this service hands the framework the same adapter; it keeps the
     * Context of the instance that created it.
     */
    private static AbstractThreadedSyncAdapter sSyncAdapter = null;

    @Override
    protected AbstractThreadedSyncAdapter getSyncAdapter() {
        // The lock makes concurrent first calls build only one SyncAdapterImpl; each later call
        // returns that same object.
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
            // The two flags are autoInitialize and allowParallelSyncs, so onPerformSync may run on
            // several threads at once for different accounts.
            super(context, true, true);
        }

        @Override
        public void onPerformSync(
                Account account,
                Bundle extras,
                String authority,
                ContentProviderClient provider,
                SyncResult syncResult) {
            LogUtils.info("Exchange->NoteSyncAdapterService->easnotes->", "onPerformSync notes starting %s-spot-",
                    HwUtils.convertAndroidAccountAddress(account));
            // The same Bundle is later passed to the Exchange service's sync call, so the type tag
            // must be added before any branch below reads it.
            EasUtils.addSyncAdapterServiceType(extras, Mailbox.TYPE_NOTES);
            if (!waitForService()) {
                return;
            }
            // If we've gotten here, we're okay to proceed.
            com.android.emailcommon.provider.Account systemAccount =
                    com.android.emailcommon.provider.Account.getExchangeAccount(NoteSyncAdapterService.this, account);
            // With no matching provider account, the method returns without touching syncResult,
            // so the framework sees an empty result.
            if (systemAccount == null) {
                LogUtils.warn("Exchange->NoteSyncAdapterService->easnotes->",
                        "onPerformSync could not find an Account, skipping notes sync.");
                return;
            }
            // An upload-only request is skipped when there are no local note changes.
            if (extras != null && extras.getBoolean("upload", false)
                    && !hasDirtyNotes(account)) {
                return;
            }
            performSync(account, extras, syncResult, systemAccount);
        }

        private void performSync(Account account, Bundle extras, SyncResult syncResult,
                com.android.emailcommon.provider.Account systemAccount) {
            try {
                // Reads the inherited service binding once; only the push-only branch checks this
                // local copy for null.
                IEmailService mEasService = NoteSyncAdapterService.this.mEasService;
                if (Mailbox.isPushOnlyExtras(extras)) {
                    LogUtils.info("Exchange->NoteSyncAdapterService->easnotes->",
                            "onPerformSync notes mailbox push only");
                    if (mEasService != null) {
                        try {
                            mEasService.pushModify(systemAccount.mId);
                        } catch (RemoteException e) {
                            LogUtils.error("Exchange->NoteSyncAdapterService->easnotes->",
                                    "While trying to pushModify within onPerformSync "
                                            + "catch RemoteException.");
                        }
                    }
                } else {
                    try {
                        LogUtils.info("Exchange->NoteSyncAdapterService->easnotes->",
                                "onPerformSync sync start.");
                        // Read before the sync runs so the check after it can compare the before
                        // and after states of the notes mailbox key.
                        boolean initSyncKey = EasUtils.isInitialSyncKeyForMailbox(getContext(),
                                systemAccount.mId, Mailbox.TYPE_NOTES);
                        int result = NoteSyncAdapterService.this.mEasService.sync(systemAccount.mId, extras);
                        // The integer status from the remote sync is converted into syncResult
                        // counters, and the auth notification check below reads those counters.
                        writeResultToSyncResult(result, syncResult);
                        // to show auth notification if needed
                        showAuthNotificationIfNeed(syncResult, result, systemAccount);
                        // In push mode, request a ping once the sync key has left its
                        // initial state during this sync.
                        if ((systemAccount.getActualSyncInterval(getContext(),
                                true) == -2)
                                && initSyncKey
                                && !EasUtils.isInitialSyncKeyForMailbox(getContext(),
                                systemAccount.mId, Mailbox.TYPE_NOTES)) {
                            LogUtils.info("Exchange->NoteSyncAdapterService->easnotes->",
                                    "onPerformSync auto push and init synckey,"
                                            + " do requestsyc acct: %s"
                                            + HwUtils.convertAndroidAccountAddress(
                                            account));
                            EasPing.requestPing(account);
                        }
                    } catch (RemoteException e) {
                        LogUtils.error("Exchange->NoteSyncAdapterService->easnotes->",
                                "While trying to sync within onPerformSync "
                                        + "catch RemoteException.");
                    }
                }
                // Runs after either branch, but only when no exception reached the outer catch
                // blocks below.
                HwUtils.clearStatsExceptionsInSyncResult(syncResult);
                LogUtils.info("Exchange->NoteSyncAdapterService->easnotes->",
                        "onPerformSync notes finished %s-spot-",
                        HwUtils.convertAndroidAccountAddress(account));
            } catch (BadParcelableException e) {
                LogUtils.warn("Exchange->NoteSyncAdapterService->easnotes->",
                        "onPerformSync -> BadParcelableException: ", e);
            } catch (Exception e) {
                LogUtils.warn("Exchange->NoteSyncAdapterService->easnotes->", "onPerformSync -> Exception: ", e);
            }
        }

        /**
         * Returns true only when the provider returns a cursor with at least one row. An empty
         * Optional, an empty cursor or any exception all give false, which makes onPerformSync
         * skip an upload-only request.
         */
        private boolean hasDirtyNotes(Account account) {
            boolean isDirtyNotesfound = false;
            Cursor cursor = null;
            try {
                final Optional<Cursor> notesAccountCursor =
                        NotesContract.getDirtyNotesInAccount(getContext(), account.name,
                                "com.android.email.exchange");
                if (notesAccountCursor.isPresent()) {
                    cursor = notesAccountCursor.get();
                    // moveToFirst is used only as an existence test, so one dirty row is enough
                    // and the rows themselves are never read.
                    if (cursor.moveToFirst()) {
                        isDirtyNotesfound = true;
                    } else {
                        LogUtils.debug("Exchange->NoteSyncAdapterService->easnotes->", "No notes changes for %s",
                                HwUtils.convertAddress(account.name));
                    }
                } else {
                    LogUtils.error("Exchange->NoteSyncAdapterService->easnotes->",
                            "Null changes cursor in NotesSyncAdapterService");
                }
            } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
                LogUtils.error("Exchange->NoteSyncAdapterService->easnotes->", "hasDirtyNotes-> exception: %s",
                        e.getClass().getName());
            } catch (Exception e) {
                LogUtils.error("Exchange->NoteSyncAdapterService->easnotes->", "hasDirtyNotes-> Unknown exception: %s",
                        e.getClass().getName());
            } finally {
                // Closed in finally so the cursor is released on the success path and on every
                // caught exception. It stays null if the Optional was empty or the query threw.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return isDirtyNotesfound;
        }
    }
}
