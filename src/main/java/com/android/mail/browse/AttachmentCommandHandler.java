package com.android.mail.browse;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

/** Sends attachment commands (download, cancel, save) to the provider off the UI thread. */
public class AttachmentCommandHandler {
    private final Context mContext;

    public AttachmentCommandHandler(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Writes the command's values to the attachment's row. */
    public void sendCommand(Uri uri, ContentValues params) {
        if (uri == null) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> mContext.getContentResolver().update(uri, params, null, null));
    }
}
