/*
 * Handles taps on mail notification buttons, one intent at a time on the IntentService worker
 * thread. onHandleIntent reads the intent's action string. A cancel-sending action deletes the
 * account's outbox message through a content-provider call, stops the SMTP send and removes the
 * sending notification. Every non-null intent then has a NotificationAction rebuilt from a
 * parceled byte-array extra, and the method stops if that fails. UNDO, DELETE and MARK_READ each
 * get their own branch, and any other action re-posts the notifications for the action's account
 * and folder.
 */
package com.android.mail;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Conversation;
import com.android.mail.utils.NotificationActionUtils;
import com.android.mail.utils.NotificationActionUtils.NotificationAction;
import com.android.mail.utils.NotificationUtils;

import com.android.email.mail.transport.SmtpSender;

/**
 * Background service to perform asynchronous tasks associated with notification actions.
 */
public class NotificationActionIntentService extends IntentService {
    private static final String LOG_TAG = "NotifActionIS";

    public NotificationActionIntentService() {
        // The string passed to IntentService names its worker thread.
        super("NotificationActionIntentService");
    }

    @Override
    public void onCreate() {
        LogUtils.debug(LOG_TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.debug(LOG_TAG, "onStartCommand->action is " + LogUtils.getActionFromIntent(intent));
        // Delegating is what queues the intent for onHandleIntent on the worker thread, so this
        // call must stay.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.info(LOG_TAG, "onBind->action is " + LogUtils.getActionFromIntent(intent));
        // IntentService returns null here, so the service is only started, never bound.
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.debug(LOG_TAG, "onUnbind->action is " + LogUtils.getActionFromIntent(intent));
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        LogUtils.debug(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no action or extras, so it is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        LogUtils.info(LOG_TAG, "onHandleIntent->action is " + action);

        if ("com.android.mail.action.notification.CANCEL_SENDING".equals(action)) {
            // A value of -1 marks an extra that was not supplied; the code only logs it and
            // carries on.
            final long messageId = intent.getLongExtra("message_id", -1);
            final long accountId = intent.getLongExtra("account_id", -1);

            if (messageId == -1 || accountId == -1) {
                LogUtils.warn(LOG_TAG, "onHandleIntent->messageId == -1 or accountId = -1");
            }

            LogUtils.debug(LOG_TAG,
                    "onHandleIntent->delete message in outbox in account : " + accountId);
            // The provider method gets the account id as its string argument, e.g. account 7 is
            // sent as "7".
            getContentResolver().call(NotificationUtils.MAILBOX_URI,
                    "delete_outbox_message", Long.toString(accountId), null);
            final NotificationManager manager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            try {
                // A RemoteException is logged and swallowed, so the notification below is still
                // cancelled. Account 7 gives notification id 1007.
                SmtpSender.cancelMessageSending(messageId);
            } catch (RemoteException e) {
                LogUtils.error(LOG_TAG, "onHandleIntent-->RemoteException:cancel message sending failed.");
            }
            // The sending notification id is derived from the account id
            manager.cancel((int) (accountId + 1000L));
        }

        // The action arrives as raw parcel bytes rather than a Parcelable extra. This step runs
        // for every action, including cancel-sending.
        final byte[] extra =
                intent.getByteArrayExtra("com.android.mail.extra.EXTRA_NOTIFICATION_ACTION");

        final NotificationAction notificationAction = getNotificationAction(extra);

        if (notificationAction == null) {
            LogUtils.warn(LOG_TAG, "notificationAction is null");
            return;
        }

        if ("com.android.mail.action.notification.UNDO".equals(action)) {
            NotificationActionUtils.cancelUndoTimeout(this, notificationAction);
            NotificationActionUtils.cancelUndoNotification(this, notificationAction);
        } else if ("com.android.mail.action.notification.DELETE".equals(action)) {
            // The conversation id is narrowed to int to serve as the notification id.
            NotificationUtils.cancelNotification(this, (int) notificationAction.getConversationId(),
                    notificationAction.getAccount(), notificationAction.getFolder());
            // Runs after the notification is cancelled, so the delete no longer shows in the
            // shade.
            NotificationActionUtils.processDestructiveAction(this, notificationAction);
        } else if ("com.android.mail.action.notification.MARK_READ".equals(action)) {
            handleMarkReadAction(notificationAction);
        } else {
            // The undo timeout and destruct actions first commit the pending undo before the
            // notifications are re-posted below.
            if ("com.android.mail.action.notification.UNDO_TIMEOUT".equals(action)
                    || "com.android.mail.action.notification.DESTRUCT".equals(action)) {
                NotificationActionUtils.cancelUndoTimeout(this, notificationAction);
                NotificationActionUtils.processUndoNotification(this, notificationAction);
            }

            NotificationActionUtils.resendNotifications(this, notificationAction.getAccount(),
                    notificationAction.getFolder());
        }
    }

    /**
     * Rebuilds a NotificationAction from marshalled parcel bytes. Returns null when the array is
     * null or reading runs past its end.
     */
    private NotificationAction getNotificationAction(final byte[] byteArray) {
        NotificationAction notificationAction = null;

        if (byteArray != null) {
            Parcel parcel = null;
            try {
                parcel = Parcel.obtain();
                parcel.unmarshall(byteArray, 0, byteArray.length);
                // unmarshall leaves the position at the end of the data, so it is rewound before
                // the creator reads from the start.
                parcel.setDataPosition(0);
                notificationAction = NotificationAction.CREATOR.createFromParcel(parcel,
                        NotificationAction.class.getClassLoader());
            } catch (ArrayIndexOutOfBoundsException e) {
                LogUtils.error(LOG_TAG,
                        "onHandleIntent-->ArrayIndexOutOfBoundsException: %s", e.getMessage());
            } finally {
                if (parcel != null) {
                    // The parcel goes back to the pool on success and on failure.
                    parcel.recycle();
                }
            }
        }
        return notificationAction;
    }

    private void handleMarkReadAction(NotificationAction notificationAction) {
        // Cancelling comes before the null check, so the notification is removed even when there
        // is no conversation to update.
        NotificationUtils.cancelNotification(this, (int) notificationAction.getConversationId(),
                notificationAction.getAccount(), notificationAction.getFolder());

        // The capacity matches the two flags set below.
        final ContentValues values = new ContentValues(2);
        values.put("seen", true);
        values.put("read", true);
        final Conversation conversation = notificationAction.getConversation();
        if (conversation == null) {
            LogUtils.warn(LOG_TAG, "handleMarkReadAction->conversation is null and return");
            return;
        }
        final Uri uri = conversation.uri;
        final ContentResolver contentResolver = getContentResolver();
        LogUtils.info(LOG_TAG, "handleMarkReadAction update");
        // With no selection, the update applies to whatever row or rows the conversation URI
        // addresses, setting them both seen and read.
        contentResolver.update(uri, values, null, null);
    }
}
