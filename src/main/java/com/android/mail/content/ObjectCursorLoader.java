package com.android.mail.content;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;

import com.android.baseutils.LogUtils;

/** 缓存查询，从获取的cursor中缓存数据
 */
public class ObjectCursorLoader<T> extends AsyncTaskLoader<ObjectCursor<T>> {

    ObjectCursor<T> mCursor;

    private Uri mUri;

    final String mSelection = null;

    final String[] mSelectionArgs = null;

    final String[] mProjection;

    final String mSortOrder = null;
    
    final Loader<ObjectCursor<T>>.ForceLoadContentObserver mObserver;

    //  原始cursor 通过它生成ObjectCursor 查询对象
    private final CursorCreator<T> mFactory;

    public ObjectCursorLoader(
            Context context, Uri uri, String[] projection, CursorCreator<T> factory) {
        super(context);
        if (factory == null) {
            throw new NullPointerException("The factory cannot be null");
        }
        // The observer is registered on each loaded cursor, so a change to that data triggers a
        // fresh load.
        mObserver = new ForceLoadContentObserver();
        setUri(uri);
        if (projection == null) {
            mProjection = null;
        } else {
            // The projection is cloned, so later changes to the caller's array do not alter the
            // query.
            mProjection = projection.clone();
        }
        mFactory = factory;
    }

    /* Runs on a worker thread */
    @Override
    public ObjectCursor<T> loadInBackground() {
        LogUtils.debug("ObjectCursorLoader", "loadInBackground->uri=" + getUri());
        Cursor inner = null;
        try {
            LogUtils.debug("ObjectCursorLoader", "loadInBackground->mUri:" + mUri);
            inner = getContext().getContentResolver().query(
                    mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
            if (inner == null) {
                LogUtils.warn("ObjectCursorLoader", "loadInBackground->inner is null");
                return null;
            }
            // Ensure the cursor window is filled.
            inner.getCount();
            inner.registerContentObserver(mObserver);
        } catch (RuntimeException e) {
            LogUtils.error("ObjectCursorLoader", "loadInBackground->query ex:" + e);
        }
        ObjectCursor<T> result = getObjectCursor(inner);
        try {
        	result.fillCache();
        } catch (Exception ex) {
        	LogUtils.warn("ObjectCursorLoader", "loadInBackground->Exception ex: ", ex);
        }
        return result;
    }


    /* Runs on a worker thread */
    protected ObjectCursor<T> getObjectCursor(Cursor c) {
        return new ObjectCursor<T>(c, mFactory);
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(ObjectCursor<T> cursor) {
        LogUtils.debug("ObjectCursorLoader", "deliverResult->");
        // A result that arrives after reset is closed and not kept, because no one will ever read
        // it.
        if (isReset()) {
            // An async query came in while the loader is stopped
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        ObjectCursor<T> oldCursor = mCursor;
        // The new cursor is delivered before the old one is closed, so listeners never hold a
        // closed cursor. A cursor delivered again as the same object is not closed.
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    /**
     * Starts an asynchronous load of the data. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately.
     *
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        LogUtils.debug("ObjectCursorLoader", "onStartLoading->");
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // Reloads when content changed while the loader was stopped, or when there is no result
        // yet.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onStopLoading() {
        LogUtils.debug("ObjectCursorLoader", "onStopLoading->");
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(ObjectCursor<T> cursor) {
        LogUtils.debug("ObjectCursorLoader", "onCanceled->");
        // Runs for a result whose load was cancelled. This cursor is never delivered, so it is
        // closed here.
        if (cursor != null) {
        	try {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
        	} catch (RuntimeException e) {
        		LogUtils.error("ObjectCursorLoader", "onCanceled RuntimeException");
        	}             
        }
    }

    @Override
    protected void onReset() {
        LogUtils.debug("ObjectCursorLoader", "onReset->");
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
        try {
	        if (mCursor != null && !mCursor.isClosed()) {
	            mCursor.close();
	        }
        } catch (Exception ex) {
        	LogUtils.error("ObjectCursorLoader", "onReset->ex:", ex);
        }
       mCursor = null;
    }

    /**
     * @return The content URI that will be used to access the data.
     */
    public final Uri getUri() {
        return mUri;
    }

    /**
     * @param uri
     *            The content URI that will be used to access the data.
     * @throws NullPointerException
     *             if {@code uri} is {@code null}
     */
    public final void setUri(Uri uri) {
        if (uri == null) {
            throw new NullPointerException("The uri cannot be null");
        }
        mUri = uri;
    }
}
