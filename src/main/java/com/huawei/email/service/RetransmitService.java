/*
 * Runs a retry of sending mail for one account on the IntentService worker thread while holding a
 * partial wake lock so the CPU stays awake. The account id comes from the "account_id" extra, the
 * intent is marked as a retry, and its extras are handed to EmailServiceStub.sendMailImpl. The
 * wake lock is a single process-wide instance created lazily by getLock.
 */
package com.huawei.email.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.android.baseutils.LogUtils;
import com.android.email.service.EmailServiceStub;

/**
 * auto-retransmit service
 **/
public class RetransmitService extends IntentService {
    private static final String TAG = "RetransmitService";

    private static android.os.PowerManager.WakeLock mWakeLock;

    public RetransmitService() {
        super(RetransmitService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.info(TAG, "auto retry");
        PowerManager.WakeLock mWakeLock = null;
        try {
            mWakeLock = getLock(getApplicationContext());
            // The lock is reference counted, so acquiring only when it is not held keeps this
            // request to one acquire matched by one release.
            if (!mWakeLock.isHeld()) {
                 mWakeLock.acquire();
            }
            if (null == intent) {
                return;
            }
            long accountId = intent.getLongExtra("account_id", -1);
            if (accountId == -1) {
                return;
            }
            intent.putExtra("is_from_retry", true);
            // send the mail
            EmailServiceStub.sendMailImpl(getApplicationContext(), accountId, intent.getExtras());
        } finally {
            // Runs on every exit, including the early returns for a null intent or a missing
            // account id.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                    mWakeLock.release();
            }

        }
    }

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (mWakeLock == null) {
            PowerManager mgr =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EMAIL_RETRY_LOCK");
            mWakeLock.setReferenceCounted(true);
        }
        return mWakeLock;
    }
}
