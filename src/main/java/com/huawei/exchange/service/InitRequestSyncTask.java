/*
 * Requests the account's syncs off the main thread. Email comes first, then contacts (type 66) and
 * calendar (type 65). Notes (type 70) and tasks (type 67) follow only when AccountUtils.isQqSuffix
 * is false for the account name. Each step is a call into EasUtils with the same context, account
 * and account id.
 */
package com.huawei.exchange.service;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.AccountUtils;
import com.huawei.exchange.utility.EasUtils;

public class InitRequestSyncTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "Exchange->InitRequestSyncTask";

    private final Context mContext;
    private final Account mAcct;
    private final long mAccountId;

    public InitRequestSyncTask(final Context context, final Account acct,
            long accountId) {
        this.mContext = context;
        this.mAcct = acct;
        this.mAccountId = accountId;
        LogUtils.info(TAG,"InitRequestSyncTask constructor->-foldersync-");
    }

    @Override
    protected Void doInBackground(Void... params) {
        LogUtils.info(TAG, "doInBackground->initEmailRequestSyncIfNeeded for email, accountId:"
                + mAccountId);
        EasUtils.initEmailRequestSyncIfNeeded(mContext, mAcct, mAccountId);

        LogUtils.info(TAG, "doInBackground->requestSyncIfNeeded for contacts, accountId:"
                + mAccountId);
        // contacts mailbox type
        EasUtils.requestSyncIfNeeded(mContext, mAcct, mAccountId, 66, true);

        LogUtils.info(TAG, "doInBackground->requestSyncIfNeeded for calendar, accountId:"
                + mAccountId);
        // calendar mailbox type
        EasUtils.requestSyncIfNeeded(mContext, mAcct, mAccountId, 65, true);

        LogUtils.info(TAG, "doInBackground->requestSyncIfNeeded for notes, accountId:"
                        + mAccountId);
        // A null account is passed to isQqSuffix as an empty name rather than dereferenced.
        if (!AccountUtils.isQqSuffix(mAcct == null ? "" : mAcct.name)) {
            // notes mailbox type
            EasUtils.requestSyncIfNeeded(mContext, mAcct, mAccountId, 70, true);

            LogUtils.info(TAG, "doInBackground->requestSyncIfNeeded for task, accountId:"
                + mAccountId);
            // tasks mailbox type
            EasUtils.requestSyncIfNeeded(mContext, mAcct, mAccountId, 67, true);
        }

        // Nothing is handed back to the UI thread; the task's result is always null.
        return null;
    }
}
