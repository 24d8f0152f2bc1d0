package com.android.exchange.eas;

import android.content.Context;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.huawei.exchange.utility.EasUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;

/**
 * Performs an Exchange sync of all collection except email.
 */
public class EasSyncOperation extends EasOperation {
    private static final String TAG = "EasSyncOperation";

    final Bundle mSyncExtras;

    /**
     * Creates a new operation to sync the account for stuff that is not email.
     * @param context The context which we're running in.
     * @param accountId Id of the account that we're syncing.
     * @param syncExtras The extras of this sync.
     */
    public EasSyncOperation(final Context context, final long accountId, final Bundle syncExtras) {
        super(context, accountId);
        mSyncExtras = syncExtras;
    }

    /**
     * This operation does its work in performOperation through EasUtils, so the request hooks
     * below are not expected to be called. Each one logs an error and returns null or 0.
     */
    @Override
    protected String getCommand() {
        LogUtils.error(TAG, "unexpected call to EasSyncOperation getCommand");
        return null;
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException {
        LogUtils.error(TAG, "unexpected call to EasSyncOperation getRequestEntity");
        return null;
    }

    @Override
    protected int handleResponse(final EasResponse response)
            throws IOException, CommandStatusException {
        LogUtils.error(TAG, "unexpected call to EasSyncOperation handleResponse");
        return 0;
    }

    @Override
    public int performOperation() {
        // Returns -10 without syncing when initialization fails. Otherwise the result of
        // doEasSyncExceptEmail is returned unchanged, and the elapsed time is logged.
        if (!init(false)) {
            LogUtils.info(TAG,
                    "Failed to initialize %d before operation EasFullSyncOperation", getAccountId());
            return -10;
        }

        final long startTime = System.currentTimeMillis();
        LogUtils.info(TAG, "performOperation->doEasSyncExceptEmail start, mSyncExtras: %s",
                mSyncExtras);
        final int retval = EasUtils.doEasSyncExceptEmail(getContext(), getAccountId(), mSyncExtras);
        final long endtime = System.currentTimeMillis();
        LogUtils.info(TAG,
                "performOperation->doEasSyncExceptEmail end, mSyncExtras: %s, result: %s,"
                        + " time consuming: %d", mSyncExtras, retval, endtime - startTime);
        return retval;
    }
}
