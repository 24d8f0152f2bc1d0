/*
 * A Handler on the main looper that acts for one account and chooses its action by message code.
 * The failed-messages code posts a notification for the account's failed messages. The other known
 * code cancels that account's notification. The constructor keeps the application context, the
 * account id, an optional exception and a notification manager. When the exception is null, the
 * first delivery sets it to a network-error exception, and later deliveries reuse that one.
 */
package com.huawei.email.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.MessagingException;
import com.android.mail.utils.NotificationUtils;
import com.huawei.email.R;

public class NotificatonHandler extends Handler {
    private static final int MSG_DELAY_NOTIFICATION = 999;

    private static final int ACCOUNT_DEFAULTS_GET_FAILED = 1000;

    private long mAccountId;
    NotificationManager mNotificationManager;
    private Context mContext;
    private MessagingException mMessageException;

    public NotificatonHandler(Context context, long accountId, MessagingException exception,
            NotificationManager notificationManager) {
        // Bound to the main looper, so messages are handled on the UI thread whichever thread
        // builds this handler.
        super(Looper.getMainLooper());
        mContext = context.getApplicationContext();
        mAccountId = accountId;
        mMessageException = exception;

        // The caller may pass null; the manager then comes from the context's notification system
        // service.
        if(null == notificationManager){
            mNotificationManager = (NotificationManager) context.
                    getSystemService(Context.NOTIFICATION_SERVICE);
        }else {
            this.mNotificationManager = notificationManager;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_DELAY_NOTIFICATION:
                if (mMessageException == null) {
                    LogUtils.debug("NotificatonHandler", "handleMessage->MSG_DELAY_NOTIFICATION");
                    mMessageException = new MessagingException(
                            mContext.getResources().getString(R.string.status_network_error));
                }
                NotificationUtils.notifyFailedMessages(mContext, mAccountId, mMessageException);
                break;

            case ACCOUNT_DEFAULTS_GET_FAILED:
                // Cancel this account's notification.
                mNotificationManager.cancel((int) (ACCOUNT_DEFAULTS_GET_FAILED + mAccountId));
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }
}
