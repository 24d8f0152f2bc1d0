/*
 * Keeps the last delivered result, hands it back at once when loading starts again, and reloads
 * only if content changed or no result is kept. A result that is replaced, cancelled or delivered
 * after reset goes to `onDiscardResult`, except when the same object is delivered again.
 */
package com.android.mail.ui;

import android.content.AsyncTaskLoader;
import android.content.Context;

/** AsyncTaskLoader that keeps its result and delivers it again when started anew. */
public abstract class MailAsyncTaskLoader<T> extends AsyncTaskLoader<T> {
    private T mResult;

    public MailAsyncTaskLoader(Context context) {
        super(context);
    }

    /** Releases a result that is no longer used. */
    protected abstract void onDiscardResult(T result);

    @Override
    public void deliverResult(T data) {
        // After a reset, no one receives results, so new data is released at once.
        if (isReset()) {
            if (data != null) {
                onDiscardResult(data);
            }
            return;
        }
        T old = mResult;
        mResult = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old result is released only when it differs, since `onStartLoading` re-delivers the
        // kept one.
        if (old != null && old != data) {
            onDiscardResult(old);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }
        // A kept result is reused unless the content changed since the last load.
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(T data) {
        if (data != null) {
            onDiscardResult(data);
        }
    }

    @Override
    protected void onReset() {
        // The load is cancelled before the kept result is released and dropped.
        onStopLoading();
        if (mResult != null) {
            onDiscardResult(mResult);
            mResult = null;
        }
    }
}
