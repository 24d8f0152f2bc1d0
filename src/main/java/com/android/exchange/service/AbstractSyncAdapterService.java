/*
 * Gives each PIM sync adapter service a connection to EasService: onCreate binds it, the
 * connection callback stores the binder interface under mServiceLock and wakes waiters, and
 * onDestroy unbinds. Binding completes through a callback, so sync threads must call
 * waitForService before they use mEasService. The static helper turns operation results into
 * SyncResult counters, and showAuthNotificationIfNeed reads them to prompt for a new sign-in.
 */
package com.android.exchange.service;

import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.os.IBinder;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.service.IEmailService;
import com.android.exchange.eas.EasOperation;
import com.huawei.exchange.utility.EasUtils;

/**
 * Base of the PIM sync adapter services: binds EasService, which does the syncing, and turns its
 * results into the SyncResult that the sync manager reads.
 */
public abstract class AbstractSyncAdapterService extends Service {
    private static final String TAG = "AbstractSyncAdapterService";
    /**
     * Longest time waitForService blocks, 10 seconds.
     */
    private static final long SERVICE_WAIT_MILLIS = 10 * 1000L;

    /**
     * Guards mEasService and is the monitor that waiters sleep on.
     */
    private final Object mServiceLock = new Object();
    /**
     * True only if bindService accepted the request, so onDestroy unbinds only a connection that
     * was made.
     */
    private boolean mBound;
    protected IEmailService mEasService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (mServiceLock) {
                mEasService = IEmailService.Stub.asInterface(binder);
                // Wakes every thread blocked in waitForService.
                mServiceLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mServiceLock) {
                // Cleared on disconnect, so later waitForService calls wait for a reconnect
                // instead of using a dead binder.
                mEasService = null;
            }
        }
    };

    protected abstract AbstractThreadedSyncAdapter getSyncAdapter();

    @Override
    public void onCreate() {
        super.onCreate();
        mBound = bindService(new Intent(this, EasService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (mBound) {
            unbindService(mConnection);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The sync manager gets the subclass's adapter binder, not EasService's.
        return getSyncAdapter().getSyncAdapterBinder();
    }

    /** Waits (on a sync thread) until EasService is bound; false if it did not come in time. */
    protected final boolean waitForService() {
        synchronized (mServiceLock) {
            // The deadline is fixed before the loop, so each wake-up only waits for the time left;
            // for example, woken after 4 s with no service, it waits at most 6 s more.
            long deadline = System.currentTimeMillis() + SERVICE_WAIT_MILLIS;
            while (mEasService == null) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    LogUtils.warn(TAG, "EasService was not bound in time");
                    return false;
                }
                try {
                    mServiceLock.wait(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller before giving up.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /** Counts a failed result into syncResult, so the sync manager backs off or gives up. */
    protected static void writeResultToSyncResult(int result, SyncResult syncResult) {
        // Auth errors, network and redirect failures, and hard data failures each set their own
        // field; any other result that isFatal counts as a parse exception, and non-fatal results
        // leave syncResult as it is.
        switch (result) {
            case EasOperation.RESULT_AUTHENTICATION_ERROR:
                syncResult.stats.numAuthExceptions++;
                break;
            case EasOperation.RESULT_NETWORK_PROBLEM:
            case EasOperation.RESULT_TOO_MANY_REDIRECTS:
                syncResult.stats.numIoExceptions++;
                break;
            case EasOperation.RESULT_HARD_DATA_FAILURE:
                syncResult.databaseError = true;
                break;
            default:
                if (EasOperation.isFatal(result)) {
                    syncResult.stats.numParseExceptions++;
                }
        }
    }

    /** Tells the user to sign in again when the server refused the account's credentials. */
    protected void showAuthNotificationIfNeed(SyncResult syncResult, int result, Account account) {
        // Also fires when an earlier result has already counted an auth exception into this
        // syncResult.
        if (result == EasOperation.RESULT_AUTHENTICATION_ERROR || syncResult.stats.numAuthExceptions > 0) {
            EasUtils.showAuthNotification(this, account.mId, null);
        }
    }
}
