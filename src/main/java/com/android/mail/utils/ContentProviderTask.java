/*
 * Runs one ContentResolver.applyBatch call on the AsyncTask thread pool: run stores the resolver,
 * authority and operation list in fields and starts the task, and doInBackground reads them back.
 */
package com.android.mail.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.android.baseutils.LogUtils;

import java.util.ArrayList;

/** Applies a batch of provider operations off the UI thread. */
public class ContentProviderTask extends AsyncTask<Void, Void, Void> {
    private ContentResolver mResolver;
    private String mAuthority;
    private ArrayList<ContentProviderOperation> mOps;

    public void run(ContentResolver resolver, String authority, ArrayList<ContentProviderOperation> ops) {
        mResolver = resolver;
        mAuthority = authority;
        mOps = ops;
        // An AsyncTask can be executed once, so each instance carries a single batch; calling run
        // a second time on it throws IllegalStateException.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The batch results are dropped and failures are only logged by exception class, so
            // the caller does not learn whether the batch applied.
            mResolver.applyBatch(mAuthority, mOps);
        } catch (RemoteException | OperationApplicationException e) {
            LogUtils.warn("ContentProviderTask", "applyBatch failed: " + e.getClass().getSimpleName());
        }
        return null;
    }
}
