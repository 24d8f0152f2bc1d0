/*
 * Reports sync failures to a monitoring service on a background thread. One lazily created
 * instance owns a single HandlerThread and its Handler. syncEndCheck creates them on demand and
 * posts a check message that carries the exception and account name. The handler drops the message
 * when the network is not reachable; otherwise updateData builds an "account_type_reason" string
 * and reports it. syncExit removes pending checks and quits the thread, so a later syncEndCheck
 * starts a fresh thread. Both handler fields are read and written only under the instance lock.
 */
package com.android.email;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.MessagingException;
import com.huawei.emailcommon.monitor.MonitorReporter;
import com.huawei.emailcommon.utility.HwUtils;

public class SyncExceptionProcesser {
    private static final String ACCOUNT = "account";

    /**
     * The only message code the handler acts on; syncExit removes pending messages by this code.
     */
    private static final int EVENT_SYNC_CHECK = 100;

    private static SyncExceptionProcesser instance = null;

    private Handler mHandler = null;

    private HandlerThread mHandlerThread = null;

    private SyncExceptionProcesser() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized SyncExceptionProcesser getInstance() {
        if (null == instance) {
            instance = new SyncExceptionProcesser();
        }
        return instance;
    }

    /**
     * Pending checks are dropped, not reported, and clearing both fields lets getHandler build a
     * new thread on the next syncEndCheck.
     */
    public void syncExit() {
        LogUtils.debug("SyncExceptionProcesser", "syncExit");
        synchronized (this) {
            if (mHandler != null) {
                mHandler.removeMessages(EVENT_SYNC_CHECK);
                mHandler = null;
            }

            if (mHandlerThread != null) {
                mHandlerThread.quitSafely();
                mHandlerThread = null;
            }
        }
    }

    /**
     * A message is posted even when ex is null, but then it has no obj or account, and updateData
     * returns without reporting anything.
     */
    public void syncEndCheck(MessagingException ex, String account) {
        synchronized (this) {
            // Must run under the lock because getHandler tests and sets the shared thread and
            // handler fields.
            getHandler();
        }
        Message msg = Message.obtain(null, EVENT_SYNC_CHECK);
        if(ex != null)
        {
            msg.obj = ex;
            Bundle data = new Bundle();
            data.putString(ACCOUNT, account);
            msg.setData(data);
        }

        // The handler is checked again under the lock because syncExit may have cleared it between
        // the two synchronized blocks; in that case the message is silently dropped.
        synchronized (this) {
            if (mHandler != null) {
                mHandler.sendMessage(msg);
            }
        }

    }

    /**
     * Caller must hold the instance lock. The thread field is the guard, so the thread and handler
     * are created once and reused until syncExit clears them.
     */
    private void getHandler() {
        if (mHandlerThread != null) {
            return;
        }

        mHandlerThread = new HandlerThread("SyncExceptionProcesser");
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case EVENT_SYNC_CHECK:
                    {
                        LogUtils.info("SyncExceptionProcesser", "Process EVENT_SYNC_CHECK");
                        Context context = HwUtils.getAppContext();

                        // With no network the error is discarded rather than kept for later, so
                        // failures seen offline are never reported.
                        if (!HwUtils.isNetworkInfoAccessable(context))
                        {
                            LogUtils.debug("SyncExceptionProcesser", "the network do not access, do nothing");
                            return;
                        }

                        String account = null;
                        Bundle data = msg.getData();
                        if(data != null)
                        {
                            account = data.getString(ACCOUNT);
                        }
                        updateData(msg, account);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
        };
    }

    /**
     * Builds the report as the converted account, then the exception type, then the reason, joined
     * by underscores. For example, type 2 with reason "timeout" gives "<converted
     * account>_2_timeout", or "2_timeout" when the account is null. A reason longer than 120
     * characters keeps only its first 120.
     */
    private synchronized void updateData(Message message, String account)
    {
        if(message.obj == null)
        {
            return;
        }

        MessagingException ex = (MessagingException) message.obj;
        String reason = MonitorReporter.exceptionToReson(ex);
        if(reason.length() > 120)
        {
            reason = reason.substring(0, 120);
        }

        int errorLevel = ex.getExceptionType();
        StringBuilder builder = new StringBuilder();
        if(account != null)
        {
            builder.append(HwUtils.convertAddress(account));
            builder.append("_");
        }

        builder.append(errorLevel);
        builder.append("_");
        builder.append(reason);

        MonitorReporter.reportEmailSyncError(builder.toString());
        LogUtils.info("SyncExceptionProcesser", "upload sync error info for:" + builder.toString());
    }
}
