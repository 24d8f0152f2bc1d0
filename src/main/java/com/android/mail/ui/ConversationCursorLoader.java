/*
 * Wraps one ConversationCursor, built in the constructor, in a loader. The first background load
 * fills the cursor, later starts hand back that same cursor without reloading, and a reset closes
 * it.
 */
package com.android.mail.ui;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.net.Uri;

import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.Account;

/** Loads the ConversationCursor of a folder's conversation list, off the UI thread. */
public class ConversationCursorLoader extends AsyncTaskLoader<ConversationCursor> {
    protected final Uri mUri;
    protected final boolean mInitialConversationLimit;
    protected final Account mAccount;
    protected ConversationCursor mConversationCursor;
    private boolean mLoaded;

    public ConversationCursorLoader(Context context, Account account, Uri uri, String name) {
        super(context);
        mAccount = account;
        mUri = uri;
        mInitialConversationLimit = true;
        // Runs inside the constructor, so an override sees only the fields assigned above this
        // call.
        createConversationCursor(context, name);
    }

    /** Subclasses make their own kind of cursor here. */
    protected void createConversationCursor(Context context, String name) {
        mConversationCursor = new ConversationCursor(context, mUri, mInitialConversationLimit, name);
    }

    @Override
    public ConversationCursor loadInBackground() {
        // mLoaded limits the cursor's load to one run per loader; later calls return the cursor as
        // it is.
        if (!mLoaded) {
            mConversationCursor.load();
            mLoaded = true;
        }
        return mConversationCursor;
    }

    @Override
    protected void onStartLoading() {
        if (mLoaded) {
            deliverResult(mConversationCursor);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        // The loader owns the cursor, so it closes it here.
        mConversationCursor.close();
    }
}
