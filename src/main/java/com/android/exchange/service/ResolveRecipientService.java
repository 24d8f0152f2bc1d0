/*
 * Bound service that asks Exchange for the availability status of a list of meeting recipients and
 * returns the answer to the client that bound it. onBind records the service as its context,
 * stores the ResultReceiver from the Intent extra "receiver" and returns the binder stub. The
 * stub's getRecipientStatus checks its arguments and, under the service's monitor, either drops
 * the call because a query is already running or copies the request into fields and starts a
 * worker thread. That thread maps the organizer address to an Exchange account, runs an
 * EasRecipientStatusQuery and sends the resulting map back through the receiver.
 */
package com.android.exchange.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.exchange.eas.EasRecipientStatusQuery;

import java.util.HashMap;

public class ResolveRecipientService extends Service {
    private static final String TAG = "ResolveRecipientService";
    private String mOrganizerAddress;
    private String[] mRecipient;
    private ResultReceiver mResultReceiver;
    /**
     * Volatile so the worker thread's reset to false is visible to binder threads; while it is
     * true, a new getRecipientStatus call is dropped with a warning rather than queued.
     */
    private volatile boolean mIsJobInProgress = false;
    private Context mContext;
    private String mStartTime;
    private String mEndTime;
    private HashMap<String, String> mRecipientStatusMap = new HashMap<String, String>();

    private final IResolveRecipientService.Stub mBinder = new IResolveRecipientService.Stub() {
        @Override
        public void getRecipientStatus(String organizerAddress, String[] recipient, String startTime,
                String endTime) {
            // An empty organizer, start time or end time, or a null recipient array, rejects the
            // call; an empty recipient array is still accepted.
            if (!TextUtils.isEmpty(organizerAddress) && !TextUtils.isEmpty(startTime)
                    && !TextUtils.isEmpty(endTime) && recipient != null) {
                // Locking on the service makes the busy check and the field writes one step, so
                // two concurrent binder calls cannot both start a job.
                synchronized (ResolveRecipientService.this) {
                    if (mIsJobInProgress) {
                        LogUtils.warn(TAG, "Task running");
                        return;
                    }
                    mOrganizerAddress = organizerAddress;
                    mRecipient = recipient;
                    mStartTime = startTime;
                    mEndTime = endTime;
                    doJobInBackground();
                }
            } else {
                LogUtils.error(TAG, "Error in parameters for getting recipient status");
                return;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.info(TAG, "onCreate");
    }

    /** Called under the service's lock, after getRecipientStatus has checked no job is running. */
    private void doJobInBackground() {
        // Set while the caller still holds the lock, so the flag is already true before any other
        // request can check it.
        mIsJobInProgress = true;
        new Thread(mDoTask).start();
    }

    private Runnable mDoTask = new Runnable() {
        @Override
        public void run() {
            // mContext is only assigned in onBind, so a job started before any bind ends here
            // without replying.
            if (mContext == null) {
                LogUtils.warn(TAG, "Don't have reference to context");
                return;
            }
            EasRecipientStatusQuery easRecipientStatusQuery;
            Account account = null;
            if (!TextUtils.isEmpty(mOrganizerAddress)) {
                // The organizer address is used as the account name, with the Exchange account
                // type, to look up the matching provider account.
                android.accounts.Account androidAccount = new android.accounts.Account(
                        mOrganizerAddress, "com.android.email.exchange");
                account = Account.getExchangeAccount(mContext, androidAccount);
            }
            // When no Exchange account matches, this empty map is still sent, so a client with a
            // receiver gets a reply either way.
            HashMap<String, String> recipientStatusMap = new HashMap<String, String>();
            if (account != null) {
                easRecipientStatusQuery = new EasRecipientStatusQuery(mContext, account, mRecipient,
                        mStartTime, mEndTime);
                easRecipientStatusQuery.performOperation();
                recipientStatusMap = easRecipientStatusQuery.getRecipientStatus();
            }
            mRecipientStatusMap = recipientStatusMap;
            // Cleared before the reply is sent, so a new request can start while this result is
            // being delivered.
            mIsJobInProgress = false;
                if (mResultReceiver != null) {
                    Bundle resultData = new Bundle();
                resultData.putSerializable("status", recipientStatusMap);
                    // Result code 0 with the map stored under key "status".
                    mResultReceiver.send(0, resultData);
            } else {
                LogUtils.error(TAG, "resultReceiver not implemented or passed");
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.warn(TAG, "onDestroy");
        mResultReceiver = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (mContext == null) {
            mContext = this;
        }
        // Each bind reads the receiver from its Intent, replacing any receiver stored earlier.
        mResultReceiver = intent.getParcelableExtra("receiver");
        return mBinder;
    }
}
