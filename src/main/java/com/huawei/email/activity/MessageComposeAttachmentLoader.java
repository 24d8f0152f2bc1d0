/*
 * Loads the attachments of one message on a background thread as an Android loader, and reloads
 * them when that message's attachment URI reports a change. onStartLoading registers the content
 * observer once, loadInBackground queries the attachments, and onReset unregisters the observer
 * and clears it so that a later start registers again.
 */
package com.huawei.email.activity;

import android.content.AsyncTaskLoader;
import android.content.ContentUris;
import android.content.Context;
import android.content.Loader;
import android.net.Uri;

import com.android.emailcommon.provider.EmailContent.Attachment;

import java.util.ArrayList;
import java.util.List;

public class MessageComposeAttachmentLoader extends AsyncTaskLoader<List<Attachment>> {

    private Context mContext;

    private long mMessageId;

    private Loader<List<Attachment>>.ForceLoadContentObserver mObserver;

    MessageComposeAttachmentLoader(Context context, long messageId) {
        super(context);
        this.mContext = context;
        this.mMessageId = messageId;
    }

    /**
     * The observer is registered only on the first start. A load runs here only if
     * takeContentChanged reports a pending change, such as one delivered by the observer while the
     * loader was stopped.
     */
    protected void onStartLoading() {
        if (this.mObserver == null) {
            this.mObserver = new Loader.ForceLoadContentObserver();
            // Passing false for notifyForDescendants means only notifications on exactly this
            // message's attachment URI trigger a reload.
            this.mContext.getContentResolver().registerContentObserver(ContentUris.withAppendedId(Attachment.MESSAGE_ID_URI, this.mMessageId), false, this.mObserver);
        }
        if (takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    public List<Attachment> loadInBackground() {
        return queryAttachments(this.mContext);
    }

    private List<Attachment> queryAttachments(Context context) {
        List<Attachment> totalAttachments = new ArrayList<>();
        // A null array from the restore call becomes an empty list, so callers of loadInBackground
        // never receive null.
        Attachment[] message = Attachment.restoreAttachmentsWithMessageId(context, this.mMessageId);
        if (message != null) {
            for (Attachment attachment : message) {
                totalAttachments.add(attachment);
            }
        }
        return totalAttachments;
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Setting the field back to null after unregistering lets the next onStartLoading register
        // a fresh observer.
        if (this.mObserver != null) {
            this.mContext.getContentResolver().unregisterContentObserver(this.mObserver);
            this.mObserver = null;
        }
    }
}
