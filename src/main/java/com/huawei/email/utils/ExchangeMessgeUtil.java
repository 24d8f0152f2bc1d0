/*
 * Dispatches messages that arrive as a method name plus a Bundle: sending progress timers,
 * calendar sync failure counting, and sent, failed and changed notifications. For "StartTimer" it
 * builds a sending notification wrapped in a MessageSendingListenerBridge, registers it with
 * EasSendingProgressController under the message id, and then starts that message's timer.
 * "StopTimer" stops the timer for the same id. Unknown method names are only logged.
 */
package com.huawei.email.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.android.baseutils.LogUtils;
import com.android.email.NotificationController;
import com.android.mail.ui.EasSendingProgressController;
import com.android.mail.utils.NotificationUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.MessageSendingListenerBridge;
import com.huawei.emailcommon.utility.SyncFailCounterUtils;
import com.huawei.mail.utils.CommonHelper;

public class ExchangeMessgeUtil {
    private ExchangeMessgeUtil() {
    }

    /**
     * Creates the sending notification builder for this message and account. It wraps the builder
     * with the display name, the message's position among allMsg, the sending and cancel string
     * resources and the device's right-to-left flag.
     */
    private static MessageSendingListenerBridge initSendingNotification(final Context context,
            final long messageId, final long accountId, final String sendingName, final int allMsg,
            final int currentMsgIndex) {
        NotificationCompat.Builder builder = NotificationUtils.createMessageSendingNotification
                (context, accountId, messageId, true);
        return new MessageSendingListenerBridge(context, messageId, accountId,
                builder, sendingName, allMsg, currentMsgIndex, true, R.string.sending_message,
                R.string.cancel, CommonHelper.isDeviceUsingRtlLanguage(context));
    }

    public static void handleExchangeMessages(final Context context, final Bundle result,
            final String method) {
        LogUtils.info("ExchangeMessgeUtil", "handleExchangeMessages start method-> " + method);
        // A null context or method ends handling before any Bundle value is read.
        if (context == null || method == null) {
            LogUtils.warn("ExchangeMessgeUtil", "context or bundle is null");
            return;
        }
        // Read before dispatch because both timer branches key on it; a missing id gives -1.
        long messageId = result.getLong("sending_message_id", -1);
        if (TextUtils.equals(method, "StartTimer")) {
            long accountId = result.getLong("sending_message_account_id", -1);
            String sendingName = result.getString("sending_message_diaplay_name");
            // The count and index default to 1, so a request without them is treated as message 1
            // of 1.
            int allMsg = result.getInt("all_message_count", 1);
            int currentMsgIndex = result.getInt("curent_message_index", 1);

            // Reset the flags that track whether we've already reported certain failures
            NotificationUtils.resetSentFailedReportsLocked(context, accountId);
            // The listener is registered under messageId, the same key that startTimer and a later
            // "StopTimer" call use.
            EasSendingProgressController.addListener(messageId,
                    initSendingNotification(context, messageId, accountId,
                            sendingName, allMsg, currentMsgIndex));
            EasSendingProgressController.startTimer(messageId);
        } else if (TextUtils.equals(method, "StopTimer")) {
            EasSendingProgressController.stopTimer(messageId);
        } else if (TextUtils.equals(method, "CalendarSyncFailedCounter")) {
            // Missing values fall back to mailbox -1 and false for both flags before they are
            // passed to the counter.
            long mailboxId = result.getLong("mailbox_id", -1);
            boolean isInit = result.getBoolean("is_init", false);
            boolean isException = result.getBoolean("is_exception", false);
            LogUtils.info("ExchangeMessgeUtil", "handleExchangeCalendarInitSyncStatus-> mailboxId:"
                    + mailboxId + " ;isInit:" + isInit + "; isException:" + isException);
            SyncFailCounterUtils.counter(context, mailboxId, isInit, isException);
        } else if (TextUtils.equals(method, "ExchangeSentSucceed")) {
            // The three sent and changed branches pass the whole Bundle on without reading it
            // here.
            NotificationController.notifySentSucceedFromExchange(context, result);
        } else if (TextUtils.equals(method, "ExchangeSentFailed")) {
            NotificationController.notifySentFailedFromExchange(context, result);
        } else if (TextUtils.equals(method, "ExchangeMessageChanged")) {
            NotificationController.notifyMessageChangedfromExchange(context, result);
        } else {
            LogUtils.debug("ExchangeMessgeUtil", "handleExchangeCalendarInitSyncStatus-> do " +
                    "nothing");
        }
    }
}
