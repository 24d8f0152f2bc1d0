/*
 * Shared state and status codes for runnable import and export jobs; a subclass sets mStatus to
 * one of the constants below and reports through mListener.
 */
package com.huawei.mail.vcalendar;

import android.content.Context;

/**
 * Base class for import and export impl.
 */
public abstract class ProcessorBase implements Runnable {

    protected static final int STATUS_SUCCESS = 1;

    protected static final int STATUS_FAILURE = 0;

    protected static final int STATUS_CANCELED = 2;

    protected ImportExportListener mListener;

    protected Context mContext;

    protected boolean mCancelled;

    protected long mJobId;

    protected boolean mDone;

    protected int mStatus;

    public abstract boolean isDone();

    public abstract void setRequestStatus(int status);
}
