package com.android.emailcommon.service;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

/** Status codes of the email services, and how a sync reports them to its caller. */
public abstract class EmailServiceStatus {
    public static final int SUCCESS = 0;
    public static final int IN_PROGRESS = 1;
    public static final int FAILURE = 2;
    public static final int REMOTE_EXCEPTION = 21;

    /** Keys of the sync extras naming where to report, and of the report. */
    public static final String SYNC_EXTRAS_CALLBACK_URI = "callback_uri";
    public static final String SYNC_EXTRAS_CALLBACK_METHOD = "callback_method";
    public static final String SYNC_EXTRAS_CALLBACK_ARG = "callback_arg";
    public static final String SYNC_STATUS_TYPE = "type";
    public static final String SYNC_STATUS_ID = "id";
    public static final String SYNC_STATUS_CODE = "status_code";
    public static final String SYNC_STATUS_PROGRESS = "progress";
    public static final String SYNC_STATUS_VALUE = "sync_value";
    public static final int SYNC_STATUS_TYPE_MAILBOX = 0;

    /**
     * Reports a mailbox's sync status through the callback named in the sync extras, if any:
     * ContentResolver.call on callback_uri with callback_method.
     */
    public static void syncMailboxStatus(ContentResolver cr, Bundle syncExtras, long mailboxId,
            int statusCode, int progress, int syncValue) {
        if (cr == null || syncExtras == null) {
            return;
        }
        String uri = syncExtras.getString(SYNC_EXTRAS_CALLBACK_URI);
        String method = syncExtras.getString(SYNC_EXTRAS_CALLBACK_METHOD);
        if (uri == null || method == null) {
            return;
        }
        Bundle status = new Bundle(5);
        status.putInt(SYNC_STATUS_TYPE, SYNC_STATUS_TYPE_MAILBOX);
        status.putLong(SYNC_STATUS_ID, mailboxId);
        status.putInt(SYNC_STATUS_CODE, statusCode);
        status.putInt(SYNC_STATUS_PROGRESS, progress);
        status.putInt(SYNC_STATUS_VALUE, syncValue);
        cr.call(Uri.parse(uri), method, syncExtras.getString(SYNC_EXTRAS_CALLBACK_ARG, ""), status);
    }
}
