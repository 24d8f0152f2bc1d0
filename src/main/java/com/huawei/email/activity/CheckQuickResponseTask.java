/*
 * Checks on a background thread whether a quick-response URI has any rows, then hands the answer
 * to a callback when the task finishes. The callback object also supplies the Context: a Fragment
 * gives its activity, a Context is used directly, and any other object yields false without a
 * query. doInBackground runs the query and closes the cursor, and onPostExecute delivers the
 * Boolean to the callback.
 */
package com.huawei.email.activity;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.QuickResponse;

public class CheckQuickResponseTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Stored as Object so that it can be tested against Fragment and Context and later cast back
     * to Callback.
     */
    private final Object mCallback;
    private final Uri mQuickResponseUri;

    public interface Callback {
        void onEnableQuickResponses(Boolean isEnable);
    }

    /**
     * The type bound means only Callback implementations are accepted; with a null callback the
     * task neither queries nor delivers anything.
     */
    public <T extends Callback> CheckQuickResponseTask(T callback, Uri uri) {
        this.mCallback = callback;
        this.mQuickResponseUri = uri;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        int count = 0;
        Cursor quickResponsesCursor = null;
        if (mCallback != null) {
            try {
                Context context;
                // A Fragment that is not attached returns a null activity, and the failure that
                // follows is caught below, so the result is false.
                if (mCallback instanceof Fragment) {
                    context = ((Fragment) mCallback).getActivity();
                } else if (mCallback instanceof Context) {
                    context = (Context) mCallback;
                } else {
                    return false;
                }
                quickResponsesCursor = context.getContentResolver().query(mQuickResponseUri,
                        QuickResponse.ID_PROJECTION, null, null, null);
                // A null cursor leaves count at 0, so the result is false; for example, a cursor
                // with 2 rows gives true.
                if (quickResponsesCursor != null) {
                    count = quickResponsesCursor.getCount();
                }
                return count > 0;
            } catch (IllegalStateException | SQLException | IllegalArgumentException e) {
                LogUtils.w("QuickResponseChecker", "doInBackground->" + e);
            } catch (Exception e) {
                LogUtils.w("QuickResponseChecker", "doInBackground-> other exception" + e);
            } finally {
                if (quickResponsesCursor != null) {
                    quickResponsesCursor.close();
                }
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean isEnable) {
        super.onPostExecute(isEnable);
        // The cast holds because the constructor accepts only Callback implementations.
        if (mCallback != null) {
            ((Callback) mCallback).onEnableQuickResponses(isEnable);
        }
    }
}
