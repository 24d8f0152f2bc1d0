/*
 * Builds the PendingIntents behind a mail notification's actions and runs a delete's undo cycle.
 * Reply opens the compose activity directly; delete and mark-read go to the intent service with
 * the action marshalled into a byte-array extra. For a delete, processDestructiveAction files the
 * action in UNDO_NOTIFICATIONS, shows an undo notification and sets a ten-second alarm.
 * cancelUndoNotification drops it when the user undoes; processUndoNotification deletes the
 * conversation. Both remove the entry and the notification under the same notification id, which
 * ties the steps together.
 */
package com.android.mail.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.android.baseutils.LogUtils;
import com.android.mail.MailIntentHandlerThread;
import com.android.mail.MailIntentService;
import com.android.mail.NotificationActionIntentService;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.Message;
import com.huawei.email.R;

/**
 * Actions on a conversation taken from its notification (delete, reply, mark read). A delete
 * leaves an undo notification for a while before it is carried out.
 */
public final class NotificationActionUtils {
    private static final String TAG = "NotifActionUtils";
    private static final String EXTRA_NOTIFICATION_ACTION = "com.android.mail.extra.EXTRA_NOTIFICATION_ACTION";
    private static final String ACTION_UNDO = "com.android.mail.action.notification.UNDO";
    private static final String ACTION_UNDO_TIMEOUT = "com.android.mail.action.notification.UNDO_TIMEOUT";
    /**
     * 10 000 ms on the elapsed-realtime clock, counted from when the undo notification is shown.
     */
    private static final long UNDO_TIMEOUT_MS = 10000L;

    /** Pending undo notifications by notification id. */
    public static final ObservableSparseArrayCompat<NotificationAction> UNDO_NOTIFICATIONS =
            new ObservableSparseArrayCompat<>();

    private NotificationActionUtils() {
    }

    /** The actions a notification offers. */
    public enum NotificationActionType {
        /**
         * Each string is the intent action: REPLY's goes to the compose activity, the other two to
         * the intent service.
         */
        DELETE("com.android.mail.action.notification.DELETE"),
        REPLY("com.android.email.intent.action.REPLY"),
        MARK_READ("com.android.mail.action.notification.MARK_READ");

        private final String mAction;

        NotificationActionType(String action) {
            mAction = action;
        }
    }

    /** One action on one conversation, as carried in a PendingIntent. */
    public static class NotificationAction implements Parcelable {
        /**
         * Both creators rebuild through the Parcel constructor; the one given no loader uses this
         * class's loader for the nested parcelables.
         */
        public static final Parcelable.ClassLoaderCreator<NotificationAction> CREATOR =
                new Parcelable.ClassLoaderCreator<NotificationAction>() {
            @Override
            public NotificationAction createFromParcel(Parcel in, ClassLoader loader) {
                return new NotificationAction(in, loader);
            }

            @Override
            public NotificationAction createFromParcel(Parcel in) {
                return new NotificationAction(in, NotificationAction.class.getClassLoader());
            }

            @Override
            public NotificationAction[] newArray(int size) {
                return new NotificationAction[size];
            }
        };

        private final NotificationActionType mType;
        private final Account mAccount;
        private final Conversation mConversation;
        private final Folder mFolder;
        private final long mMessageId;
        private final long mWhen;
        private final int mNotificationId;

        /**
         * Only the message's id is kept, -1 when no message is given.
         */
        NotificationAction(NotificationActionType type, Account account, Conversation conversation, Message message,
                Folder folder, long when, int notificationId) {
            mType = type;
            mAccount = account;
            mConversation = conversation;
            mFolder = folder;
            mMessageId = message == null ? -1 : message.id;
            mWhen = when;
            mNotificationId = notificationId;
        }

        private NotificationAction(Parcel in, ClassLoader loader) {
            // Reads fields in the order writeToParcel writes them; the type travels as its
            // ordinal, so reordering the enum changes what parcels already in intents decode to.
            mType = NotificationActionType.values()[in.readInt()];
            mAccount = in.readParcelable(loader);
            mConversation = in.readParcelable(loader);
            mFolder = in.readParcelable(loader);
            mMessageId = in.readLong();
            mWhen = in.readLong();
            mNotificationId = in.readInt();
        }

        public Account getAccount() {
            return mAccount;
        }

        public Conversation getConversation() {
            return mConversation;
        }

        public long getConversationId() {
            return mConversation == null ? -1 : mConversation.id;
        }

        public Folder getFolder() {
            return mFolder;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(mType.ordinal());
            out.writeParcelable(mAccount, 0);
            out.writeParcelable(mConversation, 0);
            out.writeParcelable(mFolder, 0);
            out.writeLong(mMessageId);
            out.writeLong(mWhen);
            out.writeInt(mNotificationId);
        }

        /**
         * Flattens the action to bytes for an intent extra; reading it back takes
         * Parcel.unmarshall and the Parcel constructor above. The pooled Parcel is recycled even
         * when writing throws.
         */
        byte[] marshall() {
            Parcel parcel = Parcel.obtain();
            try {
                writeToParcel(parcel, 0);
                return parcel.marshall();
            } finally {
                parcel.recycle();
            }
        }
    }

    /**
     * The conversation URI as data makes intents for different conversations differ under
     * Intent.filterEquals, so with one request code they still yield separate PendingIntents;
     * extras take no part in that comparison.
     */
    private static Intent serviceIntent(Context context, String action, NotificationAction na) {
        return new Intent(action).setClass(context, NotificationActionIntentService.class)
                .setData(na.getConversation() == null ? null : na.getConversation().uri)
                .putExtra(EXTRA_NOTIFICATION_ACTION, na.marshall());
    }

    /** The PendingIntent that carries out an action from a new-mail notification. */
    public static PendingIntent getNotificationActionPendingIntent(Context context, Account account,
            Conversation conversation, Message message, Folder folder, Intent notificationIntent,
            NotificationActionType type, int notificationId, long when) {
        NotificationAction na = new NotificationAction(type, account, conversation, message, folder, when,
                notificationId);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so the latest
        // action for an id and intent wins.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        if (type == NotificationActionType.REPLY) {
            // Reply bypasses the service and starts the compose activity with the message and
            // account ids, -1 each without a message; NEW_TASK lets it start from a notification.
            Intent reply = new Intent(type.mAction).setClassName(context, "com.huawei.email.activity.MessageCompose")
                    .putExtra("message_id", message == null ? -1L : message.id)
                    .putExtra("account_id", message == null ? -1L : message.accountKey)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return PendingIntent.getActivity(context, notificationId, reply, flags);
        }
        // The notification id is the request code, so each notification's actions get their own
        // PendingIntents.
        return PendingIntent.getService(context, notificationId, serviceIntent(context, type.mAction, na), flags);
    }

    /** Shows the undo notification of a pending action, and carries it out when nobody undoes it. */
    public static void createUndoNotification(Context context, NotificationAction na) {
        // Filed before the notification shows; a second action with the same id replaces the
        // first.
        UNDO_NOTIFICATIONS.put(na.mNotificationId, na);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Tapping the undo notification sends ACTION_UNDO with this action to the service.
        PendingIntent undo = PendingIntent.getService(context, na.mNotificationId,
                serviceIntent(context, ACTION_UNDO, na), flags);
        String channel = NotificationUtils.MailNotificationChannel.getChannelId(
                na.getAccount() == null ? "" : na.getAccount().getEmailAddress(), false);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.stat_notify_email)
                .setWhen(na.mWhen)
                .setContentTitle(context.getString(R.string.notification_action_undo_delete))
                .setContentIntent(undo);
        // Posting under the action's notification id replaces any notification of this app already
        // showing under that id.
        context.getSystemService(NotificationManager.class).notify(na.mNotificationId, builder.build());
        // Same request code as the undo intent but a different action, so a separate
        // PendingIntent; cancelUndoTimeout rebuilds this same intent to find it.
        PendingIntent timeout = PendingIntent.getService(context, na.mNotificationId,
                serviceIntent(context, ACTION_UNDO_TIMEOUT, na), flags);
        // ELAPSED_REALTIME does not wake the device, so while it sleeps the timeout can arrive
        // later than ten seconds.
        context.getSystemService(AlarmManager.class).set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + UNDO_TIMEOUT_MS, timeout);
    }

    public static void cancelUndoTimeout(Context context, NotificationAction na) {
        // FLAG_NO_CREATE returns the existing timeout PendingIntent or null, so nothing is created
        // just to be cancelled; the match uses request code, action, data and component, not
        // extras.
        PendingIntent timeout = PendingIntent.getService(context, na.mNotificationId,
                serviceIntent(context, ACTION_UNDO_TIMEOUT, na),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (timeout != null) {
            context.getSystemService(AlarmManager.class).cancel(timeout);
        }
    }

    /** The user undid the action: drop it and its notification. */
    public static void cancelUndoNotification(Context context, NotificationAction na) {
        // Unlike processUndoNotification, this also asks for the account's notifications to be
        // shown again.
        UNDO_NOTIFICATIONS.remove(na.mNotificationId);
        context.getSystemService(NotificationManager.class).cancel(na.mNotificationId);
        resendNotifications(context, na.getAccount(), na.getFolder());
    }

    /** Nobody undid the action in time: carry it out. */
    public static void processUndoNotification(Context context, NotificationAction na) {
        UNDO_NOTIFICATIONS.remove(na.mNotificationId);
        context.getSystemService(NotificationManager.class).cancel(na.mNotificationId);
        Conversation conversation = na.getConversation();
        // Only a delete with a conversation URI acts: the conversation is deleted through the
        // content resolver on the calling thread.
        if (na.mType == NotificationActionType.DELETE && conversation != null && conversation.uri != null) {
            LogUtils.info(TAG, "processUndoNotification delete " + conversation.id);
            context.getContentResolver().delete(conversation.uri, null, null);
        }
    }

    /** The user chose a destructive action: it waits behind its undo notification until it times out. */
    public static void processDestructiveAction(Context context, NotificationAction na) {
        // Only DELETE waits behind an undo; other types do nothing here.
        if (na.mType == NotificationActionType.DELETE) {
            createUndoNotification(context, na);
        }
    }

    public static void resendNotifications(Context context, Account account, Folder folder) {
        // A null account or folder, or a folder without a URI, becomes a null URI extra;
        // cancelExisting is false on this path.
        resendNotifications(context, account == null ? null : account.uri,
                folder == null || folder.folderUri == null ? null : folder.folderUri.fullUri, false);
    }

    /** Shows the notifications of an account again, off the UI thread. */
    public static void resendNotifications(Context context, Uri accountUri, Uri folderUri, boolean cancelExisting) {
        Intent intent = new Intent("com.android.mail.action.RESEND_NOTIFICATIONS")
                .putExtra(MailIntentService.EXTRA_ACCOUNT_URI, accountUri)
                .putExtra(MailIntentService.EXTRA_FOLDER_URI, folderUri)
                .putExtra(MailIntentService.EXTRA_CANCEL_EXISTING, cancelExisting);
        // Queued on the mail intent handler thread instead of run here.
        MailIntentHandlerThread.getInstance().sendIntent(intent);
    }
}
