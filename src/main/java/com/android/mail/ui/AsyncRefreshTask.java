package com.android.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

/** Asks the provider to sync: a query on a refresh URI starts the sync of what it names. */
public class AsyncRefreshTask extends AsyncTask<Void, Void, Void> {
    private final Context mContext;
    private final Uri mRefreshUri;

    public AsyncRefreshTask(Context context, Uri refreshUri) {
        mContext = context.getApplicationContext();
        mRefreshUri = refreshUri;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Cursor c = mRefreshUri == null ? null : mContext.getContentResolver().query(mRefreshUri, null, null, null, null);
        if (c != null) {
            c.close();
        }
        return null;
    }
}
