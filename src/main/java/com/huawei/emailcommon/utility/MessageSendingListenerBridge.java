/*
 * Drives one sending-progress notification for a message. The constructor sets the initial
 * "n/total" text and, if the builder already has an action, keeps that first action's
 * PendingIntent for cancelling. Each loadSendingProgress call sets the bar out of 100 and, unless
 * the secondary-account flag is set, adds or clears the cancel action. It then reposts the
 * notification under id accountId + 1000. At 100 or more it asks HwUtils to cancel the
 * notification after a delay.
 */
package com.huawei.emailcommon.utility;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

public class MessageSendingListenerBridge {
    public final long mMessageId;

    private final long mAccountId;

    private PendingIntent mClickCancelPendingIntent;

    private NotificationCompat.Builder mNotificationBuilder = null;

    private NotificationManager mNotificationManager;

    private Context mContext;

    private boolean mIsRtl;

    private int mLastProgress;

    private int mCancelStringId;

    public MessageSendingListenerBridge(Context context, long messageId, long accountId,
            NotificationCompat.Builder notificationBuilder, String accountName, int totalProgress,
            int defaultProgress, boolean isSecondaryAccount, int tabletIconRes,
            int progressStringId, boolean isRtlLanCountry) {
        mIsRtl = isRtlLanCountry;
        mContext = context;
        mMessageId = messageId;
        mAccountId = accountId;
        mIsEas = isSecondaryAccount;
        mCancelStringId = progressStringId;
        // The content text is set only here; later progress updates change the bar but not this
        // text.
        notificationBuilder.setContentText(getProgressStringByLocale(defaultProgress,
                totalProgress));
        boolean isExistAction = isExistAction(notificationBuilder);
        if (isExistAction) {
            // Only the first action's intent is kept; it lets the cancel action be added again
            // after a progress update has cleared the actions.
            mClickCancelPendingIntent = notificationBuilder.mActions.get(0).getActionIntent();
        }
        mNotificationBuilder = notificationBuilder;
    }

    public void loadSendingProgress(int progress) {
        mLastProgress = progress;
        if (mNotificationBuilder != null) {
            mNotificationBuilder.setProgress(100, progress,
                    false);
            if (!mIsEas) {
                // Cancel is offered only from 7 through 97; a progress of 6 or less, or 98 or
                // more, removes every action.
                boolean isInTransferring = progress > 6
                        && progress < 98;
                if (isInTransferring) {
                    boolean isExistAction = isExistAction(mNotificationBuilder);
                    if (mClickCancelPendingIntent != null && !isExistAction) {
                        mNotificationBuilder.addAction(0,
                                mContext.getString(mCancelStringId), mClickCancelPendingIntent);
                    }
                } else {
                    mNotificationBuilder.mActions.clear();
                }
            }

            if (mNotificationManager == null) {
                // Fetched on the first update and reused afterwards.
                mNotificationManager = (NotificationManager) mContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The id depends only on the account, so messages of the same account share one
            // notification and replace each other's progress.
            mNotificationManager.notify((int) (mAccountId
                    + 1000L), mNotificationBuilder.build());
        }

        if (progress >= 100) {
            HwUtils.cancelSendingNotificationDelayed(mContext, mAccountId);
        }
    }

    public int getLastProgress() {
        return mLastProgress;
    }

    private String getProgressStringByLocale(int progress, int totalNum) {
        String progressInfo;
        // In RTL the arguments swap: progress 3 of 10 gives " 3/10" normally and " 10/3" in RTL.
        if (mIsRtl) {
            progressInfo = " %2$d/%1$d";
        } else {
            progressInfo = " %1$d/%2$d";
        }
        return String.format(Locale.getDefault(), progressInfo, progress, totalNum);
    }

    private boolean isExistAction(NotificationCompat.Builder notificationBuilder) {
        return notificationBuilder.mActions.size() != 0;
    }

    /**
     * Set by the constructor; when true, progress updates never add or clear the cancel action.
     */
    private final boolean mIsEas;
}
