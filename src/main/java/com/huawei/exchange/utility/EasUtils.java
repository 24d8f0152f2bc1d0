/*
 * Static helpers that link the Exchange sync code to the email content provider, the platform sync
 * framework and the job scheduler. Most notify and notification helpers put values into a Bundle
 * and call a named method on the provider's mailbox URI through ContentResolver.call, logging and
 * absorbing any exception. The non-mail sync path starts at doEasSyncExceptEmail. It checks the
 * account and may run a folder sync, then walks each local mailbox of the requested type, syncing
 * each one under a lock keyed by account and type and reporting calendar outcomes back to the
 * provider. Shared state is a cached thread pool plus three lock-guarded stores: the per-account
 * sync locks, the parser-error mailbox ids and the stored device id.
 */
package com.huawei.exchange.utility;

import android.accounts.Account;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.ProviderUnavailableException;
import com.android.exchange.eas.EasCalendarMeetingResponse;
import com.android.exchange.eas.EasFolderSync;
import com.android.exchange.eas.EasOperation;
import com.android.exchange.eas.EasSyncBase;
import com.android.exchange.eas.EasSyncContacts;
import com.android.exchange.utility.CalendarUtilities;
import com.huawei.email.R;
import com.huawei.emailcommon.RecipientAddressesTask;
import com.huawei.emailcommon.sort.SortValuesBuildUtils;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.QuotedTextOperations;
import com.huawei.emailcommon.utility.SubjectFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.HttpUriRequest;

public class EasUtils {
    private static final String TAG = "Exchange->EasUtils";

    /**
     * Bundle key under which addSyncAdapterServiceType stores the mailbox type;
     * doEasSyncExceptEmail and the two is...SyncAdapterService checks read it back, each
     * defaulting to 1 when the key is absent.
     */
    private static final String SYNC_SERVICE_TYPE = "__syncAdaterServiceType__";

    /**
     * Column projection pairing the account id with its flags bitmask.
     */
    public static final String[] ACCOUNT_FLAGS_PROJECTION = new String[]{"_id", "flags"};

    /**
     * Shared cached pool that creates threads on demand through THREAD_FACTORY and reuses idle
     * ones, with no upper bound on thread count.
     */
    public static final ExecutorService THREAD_POOL_EXECUTOR_FOR_EAS;

    /**
     * Target URI for the ContentResolver.call requests made by the notify, notification, ringtone
     * and calendar-status helpers; the provider dispatches on the method name string passed with
     * it.
     */
    private static final Uri MAILBOX_URI = Uri.parse("content://com.android.email.provider/mailbox");

    /**
     * Names pool threads with a running counter, so the first is "THREAD_POOL_EXECUTOR_FOR_EAS #1"
     * and the next "#2", which makes them identifiable in thread dumps and logs.
     */
    public static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        // AtomicInteger because the pool can create threads for several callers at once, and each
        // name must get its own number.
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "THREAD_POOL_EXECUTOR_FOR_EAS #" + mCount.getAndIncrement());
        }
    };

    /**
     * Monitor for the DeviceName preferences, so a read in getDeviceIdFromXml and a write in
     * setDeviceIdToXml never interleave.
     */
    private static final Object DEVICE_LOCK = new Object();

    /**
     * Monitor guarding sEmailParserErrorMailboxes; each access to that set goes through the three
     * synchronized helpers near the end of the class.
     */
    private static final Object LOCK = new Object();

    /**
     * Mailbox types that take the non-mail sync path: notes, calendar, contacts and tasks.
     * requestSyncIfNeededInternal and doEasSyncExceptEmail drop any other type, and
     * addSyncAdapterServiceType drops any other type except TYPE_MAIL.
     */
    private static final Set<Integer> MAILBOX_TYPE_SUPPORT_SYNC_SET =
            new HashSet<Integer>(Arrays.asList(new Integer[] {
                    Mailbox.TYPE_NOTES,
                    Mailbox.TYPE_CALENDAR,
                    Mailbox.TYPE_CONTACTS,
                    Mailbox.TYPE_TASKS }));

    /**
     * Ids of mailboxes marked after an email parser error; a plain HashSet, so it must only be
     * touched while holding LOCK.
     */
    private static Set<Long> sEmailParserErrorMailboxes = new HashSet<Long>();

    /**
     * Per account-and-type lock objects keyed by getUniqueId; entries are created on first use and
     * never removed, and the map is only accessed inside the class-synchronized
     * getAccountContactCalendarSyncLock.
     */
    private static LongSparseArray<Object> sAccountContactCalendarSyncLocks =
            new LongSparseArray<Object>();

    static {
        // Runs after THREAD_FACTORY's initializer because static initializers execute in source
        // order; moving this block above that field would hand the pool a null factory and fail
        // class initialization.
        THREAD_POOL_EXECUTOR_FOR_EAS = Executors.newCachedThreadPool(THREAD_FACTORY);
    }

    /**
     * Same as notifySendMessageFailedToEmail, with the same arguments passed straight through.
     */
    public static void sendFailedBroadcastToEmail(Context context,
            long accountId, int errorCode, boolean delayNotification) {
        notifySendMessageFailedToEmail(context, accountId, errorCode, delayNotification);
    }

    /**
     * Tells the email provider that sending failed by invoking its "ExchangeSentFailed" method
     * with the account id, exit status code and delay flag in a Bundle. A null context returns at
     * once, and any exception is logged and swallowed, so the caller gets no signal whether the
     * report arrived.
     */
    public static void notifySendMessageFailedToEmail(Context context,
            long accountId, int errorCode, boolean delayNotification) {
        if (context == null) {
            LogUtils.warn(TAG, "notifySendMessageFailedToEmail context == null");
            return;
        }
        try {
            LogUtils.info(TAG, "notifyEmailSendMessageFailed->accountId:" + accountId
                    + " ;exitStatusCode:" + errorCode + " ;delay:" + delayNotification);
            Bundle bundle = new Bundle();
            // The failure, success, message-changed and calendar-status calls all set this marker
            // flag alongside their payload.
            bundle.putBoolean("exchange_call_provider", Boolean.TRUE);
            bundle.putLong("extra_account_id", accountId);
            bundle.putInt("extra_exitstatus_code", errorCode);
            bundle.putBoolean("extra_delay_notification", delayNotification);
            // ContentResolver.call throws IllegalArgumentException when no provider answers the
            // URI, which the first catch logs with its message, separately from all other
            // failures.
            context.getContentResolver().call(MAILBOX_URI, "ExchangeSentFailed", null,
                    bundle);
        } catch (IllegalArgumentException e) {
            LogUtils.error(TAG, "notifyEmailSendMessageFailed->IllegalArgumentException "
                    + e.toString());
            return;
        } catch (Exception e) {
            LogUtils.error(TAG, "notifyEmailSendMessageFailed->exception "
                    + String.valueOf(e.getClass()));
        }
    }

    /**
     * Reports a successful send with the subject and account id through the provider method
     * "ExchangeSentSucceed"; a null subject is still sent, since Bundle.putString accepts null.
     * Errors are only logged.
     */
    public static void notifySendMessageSucceedToEmail(Context context,
            long accountId, String subject) {
        LogUtils.info(TAG, "sendSuccessBroadcastToEmail");
        if (context == null) {
            LogUtils.warn(TAG, "notifySendMessageSucceedToEmail->context is null.");
            return;
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("exchange_call_provider", Boolean.TRUE);
            bundle.putString("extra_massge_subject", subject);
            bundle.putLong("extra_account_id", accountId);
            context.getContentResolver().call(MAILBOX_URI, "ExchangeSentSucceed",
                    null, bundle);
        } catch (IllegalArgumentException e) {
            LogUtils.error(TAG, "notifySendMessageSucceedToEmail->IllegalArgumentException "
                    + e.toString());
        } catch (Exception e) {
            LogUtils.error(TAG, "notifySendMessageSucceedToEmail->exception "
                    + String.valueOf(e.getClass()));
        }
    }

    /**
     * Passes the provider a map from a Long key to lists of new message server ids through
     * "ExchangeMessageChanged". A null map is logged and nothing is sent; a null context returns
     * before logging the account.
     */
    public static void notifyMessageChangedToEmail(Context context,
            long accountId, HashMap<Long, ArrayList<String>> newEmailServerIds) {
        if (context == null) {
            LogUtils.warn(TAG, "notifyMessageChangedToEmail context == null");
            return;
        }
        LogUtils.info(TAG, "notifyMessageChangedToEmail->accountId:%s", accountId);
        if (newEmailServerIds != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("extra_account_id", accountId);
            bundle.putBoolean("exchange_call_provider", Boolean.TRUE);
            // putSerializable needs a Serializable value; HashMap, Long, ArrayList and String all
            // are, so the whole map can travel in the bundle.
            bundle.putSerializable("extra_new_email_server_ids", newEmailServerIds);
            try {
                context.getContentResolver().call(MAILBOX_URI, "ExchangeMessageChanged",
                        null, bundle);
            } catch (IllegalArgumentException e) {
                LogUtils.error(TAG,
                        "sendMessageChangedBroadcastToEmail->"
                                + "IllegalArgumentException " + e.toString());
            } catch (Exception e) {
                LogUtils.error(TAG, "sendMessageChangedBroadcastToEmail->exception "
                        + String.valueOf(e.getClass()));
            }
        } else {
            LogUtils.warn(TAG, "newEmailServerIdsMap is null");
        }
    }

    /**
     * Public entry to the sync-request gates; when checkMailboxSyncKey is true, a mailbox that
     * already has a sync key is left alone.
     */
    public static void requestSyncIfNeeded(Context context, Account account,
            long accountId, int mailboxType, boolean checkMailboxSyncKey) {
        requestSyncIfNeededInternal(context, account, accountId,
                mailboxType, checkMailboxSyncKey);
    }

    /**
     * Builds the platform Account from an address and forwards with checkMailboxSyncKey false, so
     * a sync is requested even if the mailbox has synced before. When just_sync_all is true it
     * only logs and returns without requesting anything.
     */
    public static void requestSyncIfNeeded(Context context, String emailAddress,
            long accountId, int mailboxType, boolean just_sync_all) {
        if (just_sync_all) {
            LogUtils.info(TAG, "syncMailbox->exclude contact/calendar sync. emailAddress:"
                    + HwUtils.convertAddress(emailAddress) + " ;mailboxType:"
                    + Mailbox.getMailboxTypeString(mailboxType));
            return;
        }
        LogUtils.info(TAG, "syncMailbox->request contact/calendar sync. emailAddress:"
                + HwUtils.convertAddress(emailAddress) + " ;mailboxType:"
                        + Mailbox.getMailboxTypeString(mailboxType));
        // A platform account's identity is its name plus its type, so this type string decides
        // which account the sync settings and the request below refer to.
        Account account = new Account(emailAddress, "com.android.email.exchange");
        requestSyncIfNeeded(context, account, accountId, mailboxType, false);
    }

    /**
     * Requests a forced, non-retrying sync for one mailbox type once four gates pass in order: the
     * type is in the supported set, a mailbox of that type exists locally, the optional sync key
     * check finds no key, and automatic sync is on for the account and the type's authority. Any
     * failed gate logs and returns without a request.
     */
    private static void requestSyncIfNeededInternal(Context context, Account account,
            long accountId, int mailboxType, boolean checkMailboxSyncKey) {
        String authority = Mailbox.getAuthority(mailboxType);
        LogUtils.info(TAG, "requestSyncIfNeededInternal->mailboxType:"
                + Mailbox.getMailboxTypeString(mailboxType)
                + "; %s; authority:" + authority + "", HwUtils
                .convertAndroidAccountAddress(account));
        if (!getSupportSyncSet().contains(mailboxType)) {
            LogUtils.warn(TAG, "requestSyncIfNeededInternal"
                    + ""
                    + "->illegal mailbox type :" + mailboxType + ", return directly.");
            return;
        }
        Mailbox mailBox = Mailbox.restoreMailboxOfType(context, accountId, mailboxType);
        if (mailBox == null) {
            LogUtils.warn(TAG, "requestSyncIfNeededInternal->mailbox is null, return directly.");
            return;
        }
        // TextUtils.isEmpty treats a null and an empty sync key alike, so both count as not yet
        // synced and let the request go ahead.
        if (checkMailboxSyncKey && !TextUtils.isEmpty(mailBox.mSyncKey)) {
            LogUtils.info(TAG, "requestSyncIfNeededInternal->mailbox mSyncKey:"
                    + mailBox.mSyncKey + " is not null, return directly.");
            return;
        }
        boolean syncAutoLiceSwitch = ContentResolver.getSyncAutomatically(account, authority);
        if (!syncAutoLiceSwitch) {
            LogUtils.warn(TAG, "requestSyncIfNeededInternal->sync "
                    + Mailbox.getMailboxTypeString(mailboxType)
                    + " is uncheck, return directly.");
            return;
        }
        Bundle bundle = new Bundle();
        // "force" and "do_not_retry" are the framework's manual-sync and no-retry extras; the
        // third key is an app-defined extra carried in the same bundle.
        bundle.putBoolean("force", true);
        bundle.putBoolean("do_not_retry", true);
        bundle.putBoolean("__isUpdateUISyncStatus__", true);
        LogUtils.info(TAG, "requestSyncIfNeededInternal->-mailboxsync" +
                "-->requestSync-> %s, %s, %s",
                HwUtils.convertAndroidAccountAddress(account), authority, bundle.toString());
        // requestSync only queues the request and returns; the sync itself runs later, on the
        // framework's schedule.
        ContentResolver.requestSync(account, authority, bundle);
    }

    /**
     * Starts the first email sync for an account when its inbox shows no earlier sync.
     */
    public static void initEmailRequestSyncIfNeeded(Context context, Account account, long accountId) {
        initEmailRequestSyncIfNeededInternal(context, account, accountId);
    }

    /**
     * Returns the set field itself, so every caller sees the same instance.
     */
    public static Set<Integer> getSupportSyncSet() {
        return MAILBOX_TYPE_SUPPORT_SYNC_SET;
    }

    /**
     * Requests an email-provider sync for the inbox only when the inbox has no sync key and holds
     * no messages; either sign of an earlier sync suppresses the request, and a missing inbox does
     * too.
     */
    private static void initEmailRequestSyncIfNeededInternal(Context context,
            Account account, long accountId) {
        Mailbox box = Mailbox.restoreMailboxOfType(context, accountId, Mailbox.TYPE_INBOX);
        if (box == null) {
            LogUtils.warn(TAG, "initEmailRequestSyncIfNeededInternal ->-foldersync-;inbox is null.");
            return;
        }
        int inboxMessageCount = EmailContent.Message.getInboxMessageCount(context, accountId);
        if (!TextUtils.isEmpty(box.mSyncKey)
                || inboxMessageCount > 0) {
            LogUtils.info(TAG, "initEmailRequestSyncIfNeededInternal-> -foldersync-; there is a sync key :"
                    + box.mSyncKey + " or there is message in inbox, won't request sync");
        } else {
            String authority = "com.android.email.provider";
            Bundle bundle = Mailbox.createSyncBundle(box.mId);
            LogUtils.info(TAG, "initEmailRequestSyncIfNeededInternal->" +
                    "-foldersync-->start requestSync-> %s, %s, %s. ",
                             HwUtils.convertAndroidAccountAddress(account),
                             authority, bundle);
            // The ringtone provider call is made before the sync is queued, and only on this
            // first-sync path.
            setEasRingtoneToPref(context, accountId);
            // Unlike requestSyncIfNeededInternal, this request sets the UI status extra to false.
            bundle.putBoolean("__isUpdateUISyncStatus__", false);
            ContentResolver.requestSync(account, authority, bundle);
        }
    }

    /**
     * Asks the provider to run "set_eas_ringtone" with the account id as the string argument and
     * no extras; with a null context or any exception, nothing happens beyond a log line.
     */
    public static void setEasRingtoneToPref(Context context, long accountId) {
        LogUtils.info(TAG, "setEasRingtoneToPref->");
        if (context == null) {
            LogUtils.warn(TAG, "setEasRingtoneToPref-> context is null.");
            return;
        }
        try {
            LogUtils.info(TAG, "setEasRingtoneToPref->");
            context.getContentResolver().call(MAILBOX_URI, "set_eas_ringtone",
                    Long.toString(accountId), null);
        } catch (IllegalArgumentException e) {
            LogUtils.error(TAG, "setEasRingtoneToPref->IllegalArgumentException " + e.toString());
        } catch (Exception e) {
            LogUtils.error(TAG, "setEasRingtoneToPref->exception " + String.valueOf(e.getClass()));
        }
    }

    /**
     * Maps ping status codes 1 to 8 to their names for logging; any other value yields a fallback
     * text, e.g. 9 gives "unknow status:9" and 0 gives "unknow status:0".
     */
    public static String getPingStatusString(int pingStatus) {
        String status = "";
        switch (pingStatus) {
            case 1:
                status = "STATUS_EXPIRED";
                break;
            case 2:
                status = "STATUS_CHANGES_FOUND";
                break;
            case 3:
                status = "STATUS_REQUEST_INCOMPLETE";
                break;
            case 4:
                status = "STATUS_REQUEST_MALFORMED";
                break;
            case 5:
                status = "STATUS_REQUEST_HEARTBEAT_OUT_OF_BOUNDS";
                break;
            case 6:
                status = "STATUS_REQUEST_TOO_MANY_FOLDERS";
                break;
            case 7:
                status = "STATUS_FOLDER_REFRESH_NEEDED";
                break;
            case 8:
                status = "STATUS_SERVER_ERROR";
                break;
            default:
                status = "unknow status:" + pingStatus;
                break;
        }
        return status;
    }

    /**
     * Looks up the message's mailbox to learn its type. It then starts the recipient task if
     * needed and builds the message's sort values, using a subject filter made from the reply and
     * forward labels. If the mailbox row is gone, nothing is done.
     */
    public static void buildSortValueAndLatestRecipient(Context context, EmailContent.Message message) {
        if (context == null) {
            LogUtils.warn(TAG, "buildSortValueAndLatestRecipient->context is null.");
            return;
        }
        Mailbox mailbox = Mailbox.restoreMailboxWithId(context.
                getApplicationContext(), message.mMailboxKey);
        if (mailbox != null) {
            RecipientAddressesTask.creatRecipientTaskAndRunIfNeeded(context.
                    getApplicationContext(), message, mailbox.mType);
            SubjectFilter subjectFilter = new SubjectFilter(
                            context.getResources(), R.string.reply_subject_label,
                            R.string.forward_subject_label);
            SortValuesBuildUtils.buildSortValues(message, mailbox.mType, subjectFilter);
        }
    }

    /**
     * Asks the provider to show the authentication-error notification for the account, passing
     * only the account id, as a string; failures are logged and ignored.
     */
    public static void showAuthNotification(Context context, long accountId,
            final String mailboxDesplayname) {
        if (context == null) {
            LogUtils.warn(TAG, "showAuthNotification->context is null.");
            return;
        }
        try {
            LogUtils.debug(TAG, "showEasAuthErrorNotification()-->call EmailProvider to show notification");
            context.getContentResolver().call(MAILBOX_URI,
                    "show_eas_auth_error_notification",
                    Long.toString(accountId), null);
        } catch (IllegalArgumentException e) {
            LogUtils.error(TAG, "showEasAuthErrorNotification->IllegalArgumentException " + e.toString());
        } catch (Exception e) {
            LogUtils.error(TAG, "showEasAuthErrorNotification->exception " + String.valueOf(e.getClass()));
        }
    }

    /**
     * Counterpart of showAuthNotification that calls "cancel_eas_auth_error_notification" with the
     * same account id argument; failures are logged and ignored.
     */
    public static void cancelAuthNotification(Context context, long accountId, final String mailboxDesplayname) {
        if (context == null) {
            LogUtils.warn(TAG, "cancelAuthNotification->context is null.");
            return;
        }
        try {
            LogUtils.debug(TAG, "cancelAuthNotification()-->call EmailProvider to cancel notification");
            context.getContentResolver().call(MAILBOX_URI,
                    "cancel_eas_auth_error_notification", Long.toString(accountId),
                    null);
        } catch (IllegalArgumentException e) {
            LogUtils.error(TAG, "cancelAuthNotification->IllegalArgumentException " + e.toString());
        } catch (Exception e) {
            LogUtils.error(TAG, "cancelAuthNotification->exception " + String.valueOf(e.getClass()));
        }
    }

    /**
     * Reports whether the message body's HTML carries the dirty flag as judged by
     * QuotedTextOperations. The failure cases differ: a null context or an unexpected exception
     * returns true, while a missing body or ProviderUnavailableException returns false.
     */
    public static boolean hasDirtyFlag(Context context, long messageId) {
        if (context == null) {
            LogUtils.warn(TAG, "cancelAuthNotification->context is null.");
            return true;
        }
        EmailContent.Body body = null;
        try {
            body = EmailContent.Body.restoreBodyWithMessageId(context, messageId);
            if (body != null) {
                return QuotedTextOperations.hasDirtyFlag(body.mHtmlContent);
            }
        } catch (ProviderUnavailableException e) {
            LogUtils.error(TAG, "hasDirtyFlag->ProviderUnavailableException " + e.getMessage());
        } catch (Exception e) {
            LogUtils.warn(TAG, "hasDirtyFlag->exception " + String.valueOf(e.getClass()));
            return true;
        }
        return false;
    }

    /**
     * Appends a clause excluding search mailboxes to a caller-supplied WHERE fragment, e.g.
     * "accountKey=5" becomes "accountKey=5 AND type!=" followed by TYPE_SEARCH and a trailing
     * space. The input must be a complete condition, since the clause is joined with AND.
     */
    public static String constructDeleteMailboxWhereWithoutSearch(String where) {
        where += " AND type!=" + Mailbox.TYPE_SEARCH + " ";
        LogUtils.info(TAG, "constructDeleteMailboxWhereWithoutSearch->" +
                "-foldersync-exchange initialsync: delete all mailboxes in where:" + where);
        return where;
    }

    /**
     * Writes only a fixed marker line to the log; nothing from the request is printed.
     */
    public static void printRequestLine(HttpUriRequest req) {
        LogUtils.info(TAG, "printRequestLine->-sendcommand-");
    }

    /**
     * Tags sync extras with a mailbox type under SYNC_SERVICE_TYPE. Only supported non-mail types
     * and TYPE_MAIL are written; any other type, or a null bundle, leaves the extras unchanged, so
     * readers then see the default of 1.
     */
    public static void addSyncAdapterServiceType(Bundle bundle, int type) {
        if (bundle == null) {
            LogUtils.warn(TAG, "addSyncAdapterServiceType->extras is null.");
            return;
        }
        if (!getSupportSyncSet().contains(type) && type != Mailbox.TYPE_MAIL) {
            LogUtils.warn(TAG, "addSyncAdapterServiceType->type:" + type + " ; do nothing.");
            return;
        }
        bundle.putInt(SYNC_SERVICE_TYPE, type);
    }

    /**
     * True when the stored type is contacts, calendar or tasks; notes is checked by
     * isNotesSyncAdapterService. This method reads the bundle without a null check, so callers
     * must pass a non-null bundle.
     */
    public static boolean isContactsCalendarTasksSyncAdapterService(Bundle bundle) {
        int type = bundle.getInt(SYNC_SERVICE_TYPE, 1);
        if (type == Mailbox.TYPE_CONTACTS || type == Mailbox.TYPE_CALENDAR || type == Mailbox.TYPE_TASKS) {
            return true;
        }
        return false;
    }

    /**
     * Null-tolerant check for the notes type: a null bundle returns false, and a missing key
     * compares the default 1 against TYPE_NOTES.
     */
    public static boolean isNotesSyncAdapterService(Bundle bundle) {
        if (bundle == null) {
            LogUtils.warn(TAG, "bundle is null.");
            return false;
        }
        return Mailbox.TYPE_NOTES == bundle.getInt(SYNC_SERVICE_TYPE, 1);
    }


    /**
     * Reads the mailbox of the given type and reports whether its sync key is the initial one, as
     * decided by EmailContent.isInitialSyncKey. A missing mailbox is reported as initial, so the
     * method returns true.
     */
    public static boolean isInitialSyncKeyForMailbox(Context context, long accountId, int mailboxType) {
        Mailbox mailbox = Mailbox.restoreMailboxOfType(context, accountId, mailboxType);
        if (mailbox == null) {
            LogUtils.warn(TAG, "isInitialSyncKeyForMailbox->mailbox is null, return true;");
            return true;
        }
        boolean isInitialSyncKey = EmailContent.isInitialSyncKey(mailbox.mSyncKey);
        LogUtils.info(TAG, "isInitialSyncKeyForMailbox->accountId:" + accountId
                + ";type:" + mailboxType + " return :" + isInitialSyncKey);
        return isInitialSyncKey;
    }

    /**
     * Runs one non-mail sync for the type stored in the extras. Returns -11 for a null context,
     * null extras or an unknown account, and -6 when the account has FLAGS_SECURITY_HOLD set.
     * Returns 0 without syncing when the type is unsupported, or when sync is off for the type's
     * authority and the request lacks the _isFromAIDL_ flag. Otherwise it may run a folder sync
     * first, returns that result if it is fatal, and else returns the mailbox sync's result.
     */
    public static int doEasSyncExceptEmail(Context context,
            long accountId, Bundle syncExtras) {
        LogUtils.info(TAG, "doEasSyncExceptEmail->accountId:" + accountId + "; syncExtras:" + syncExtras);
        if (context == null || syncExtras == null) {
            LogUtils.warn(TAG, "doEasSyncExceptEmail->illegal param");
            return -11;
        }
        com.android.emailcommon.provider.Account emailAccount =
                com.android.emailcommon.provider.Account
                .restoreAccountWithId(context, accountId);
        if (emailAccount == null) {
            LogUtils.warn(TAG, "doEasSyncExceptEmail->emailAccount is null, accountId:" + accountId);
            return -11;
        }
        // A bitwise test: other flags may be set, and only the security-hold bit decides this
        // return.
        if ((emailAccount.mFlags & com.android.emailcommon.provider.Account.FLAGS_SECURITY_HOLD) != 0) {
            LogUtils.warn(TAG, "doEasSyncExceptEmail-> has FLAGS_SECURITY_HOLD, return directly.");
            return -6;
        }

        int type = syncExtras.getInt(SYNC_SERVICE_TYPE, 1);
        android.accounts.Account acct = new android.accounts.Account(emailAccount.mEmailAddress,
                "com.android.email.exchange");
        // A request marked _isFromAIDL_ bypasses the enabled-sync check here, and again for each
        // mailbox in syncEasMailboxesExceptEmail.
        boolean isFromAidl = syncExtras.getBoolean("_isFromAIDL_");
        String authority = Mailbox.getAuthority(type);
        boolean isSyncEnable = HwUtils.isSyncEnable(acct, authority);
        if (!isSyncEnable && !isFromAidl) {
            LogUtils.warn(TAG, "doEasSyncExceptEmail->sync isSyncEnable false, won't sync, return" + authority);
            return 0;
        }
        if (!getSupportSyncSet().contains(type)) {
            LogUtils.warn(TAG, "doEasSyncExceptEmail-> type is not " +
                    "contacts or calendar, return. type:" + type);
            return 0;
        }
        // The folder sync runs before the mailbox list is read back in
        // syncEasMailboxesExceptEmail; a non-fatal result falls through to the mailbox sync.
        if (isSyncEasFolder(context, accountId, type)) {
            int easFolderSyncResult = new EasFolderSync(context, emailAccount).performOperation();
            LogUtils.info(TAG, "doEasSyncExceptEmail-> type:" + type + ", do foldersync end. result:"
                    + easFolderSyncResult);
            if (EasOperation.isFatal(easFolderSyncResult)) {
                LogUtils.warn(TAG, "doEasSyncExceptEmail-> type:" + type + ", do foldersync fatal, result"
                        + easFolderSyncResult);
                return easFolderSyncResult;
            }
        }
        int result = syncEasMailboxesExceptEmail(emailAccount, accountId, type, authority, isFromAidl);
        LogUtils.info(TAG, "doEasSyncExceptEmail->end result:" + result + ";accountId:" + accountId + ";type:"
                + type);
        return result;
    }

    /**
     * Decides whether a folder sync must run first: always for contacts, tasks and notes, and for
     * any other type, such as calendar, only when no local mailbox of that type exists yet.
     */
    private static boolean isSyncEasFolder(Context context, long accountId, int type) {
        Mailbox[] mailboxes = Mailbox.restoreAllMailboxsOfType(context, accountId, type);
        boolean isEmptyMailboxes = (mailboxes == null || mailboxes.length == 0);
        return type == Mailbox.TYPE_CONTACTS || type == Mailbox.TYPE_TASKS
                || isEmptyMailboxes || type == Mailbox.TYPE_NOTES;
    }

    /**
     * Syncs each local mailbox of the type in turn and returns the last mailbox's result, or the
     * first fatal one, which stops the loop. Returns -11 when there are no mailboxes, 0 if sync
     * turns out to be off for a non-AIDL request, and -99 if every mailbox was skipped.
     */
    private static int syncEasMailboxesExceptEmail(
            com.android.emailcommon.provider.Account emailAccount, long accountId, int type,
            String authority, boolean isFromAidl) {
        int result = -99;
        Context context = HwUtils.getAppContext();
        Mailbox[] mailboxes = Mailbox.restoreAllMailboxsOfType(context, accountId, type);
        if (mailboxes == null || mailboxes.length == 0) {
            LogUtils.warn(TAG, "syncEasMailboxesExceptEmail->mailboxes empty, accountId:"
                    + accountId + " type:" + type);
            return -11;
        }
        // The trash folder's server id seeds the list of parents whose child folders get wiped;
        // with no trash mailbox the seed is null and the type 82 branch below never runs.
        Mailbox trashMailbox = Mailbox.restoreMailboxOfType(context, emailAccount.mId, Mailbox.TYPE_TRASH);
        String trashServerId = null;
        if (trashMailbox != null) {
            trashServerId = trashMailbox.mServerId;
        }
        ArrayList<String> allTrashServerId = new ArrayList<String>();
        allTrashServerId.add(trashServerId);
        LogUtils.info(TAG, "syncEasMailboxesExceptEmail-> mailboxes length:" + mailboxes.length
                + " ;trashServerId:" + trashServerId + "; type:" + type);
        android.accounts.Account acct = new android.accounts.Account(emailAccount.mEmailAddress,
                "com.android.email.exchange");
        for (Mailbox mailbox : mailboxes) {
            if (mailbox == null) {
                LogUtils.warn(TAG, "syncEasMailboxesExceptEmail->mailbox is null, continue directly.");
                continue;
            }
            // Calendar folders other than the account's own are skipped unless the calendar side
            // supports subfolders.
            if (mailbox.mType == Mailbox.TYPE_CALENDAR && !isNeedToProCalFolder(mailbox, emailAccount)) {
                continue;
            }
            // Folders below the trash are wiped instead of synced
            if (mailbox.mType == 82 && trashServerId != null) {
                // Adding this folder's own server id lets deeper descendants match too, but only
                // when a parent comes before its child in the array. Example: trash id T, folder A
                // with parent T, then B with parent A; A is wiped and added, so B matches as well.
                if (allTrashServerId.contains(mailbox.mParentServerId)) {
                    allTrashServerId.add(mailbox.mServerId);
                    wipeTrashContactCalendarMailbox(context, emailAccount.mEmailAddress, mailbox);
                    continue;
                }
            }
            // Checked again for each mailbox, so turning sync off during a long loop stops it, and
            // the remaining mailboxes are not synced.
            boolean isSyncEnable = HwUtils.isSyncEnable(acct, authority);
            if (!isSyncEnable && !isFromAidl) {
                LogUtils.warn(TAG, "syncEasMailboxesExceptEmail->sync %s isSyncEnable false, return directly.", authority);
                return 0;
            }
            // Serializes syncs of the same account and type across threads; another type of the
            // same account has its own lock and can run at the same time.
            synchronized (getAccountContactCalendarSyncLock(emailAccount.mId, type)) {
                // The row is reloaded inside the lock because another thread may have synced or
                // deleted it while this one waited. A deleted row is skipped, and continue
                // releases the lock as it leaves the block.
                Mailbox acctMailbox = Mailbox.restoreMailboxWithId(context, mailbox.mId);
                if (acctMailbox == null) {
                    LogUtils.warn(TAG, "syncEasMailboxesExceptEmail->mailbox is null in synchronized block, continue");
                    continue ;
                }
                result = syncOneEasMailboxExceptEmail(context, emailAccount, acctMailbox, isFromAidl);
            }
            if (EasOperation.isFatal(result)) {
                LogUtils.warn(TAG, "syncEasMailboxesExceptEmail-> do foldersync " +
                        "occur fatal exception, result" + result);
                return result;
            }
        }
        return result;
    }

    /**
     * A calendar folder whose display name equals the account address is always processed; any
     * other calendar folder only when CalendarUtilities.isSupportSubFolder() returns true.
     */
    private static boolean isNeedToProCalFolder(Mailbox mailbox, com.android.emailcommon.provider.Account emailAccount) {
        if (!mailbox.mDisplayName.equals(emailAccount.mEmailAddress)) {
            if (!CalendarUtilities.isSupportSubFolder()) {
                LogUtils.warn(TAG,
                        "current calendar version has not fixed subfolder display problem, just skip");
                return false;
            } else {
                LogUtils.info(TAG,
                        "calendar has fixed the subfolder display problem, next insert data to calendar");
            }
        }
        return true;
    }

    /**
     * Returns the one lock object for this account and type, creating it on first request. The
     * method synchronizes on the class, so two threads asking for the same key never create two
     * different locks.
     */
    private static synchronized Object getAccountContactCalendarSyncLock(long accountId, int mailboxType) {
        long uniId = getUniqueId(accountId, mailboxType);
        Object o = sAccountContactCalendarSyncLocks.get(uniId);
        if (o == null) {
            o = new Object();
            sAccountContactCalendarSyncLocks.put(uniId, o);
        }
        return o;
    }

    // Account id in the high 32 bits, mailbox type added below
    private static long getUniqueId(long accountId, int mailboxType) {
        // Example: account 3 and a type value of 5 give 3 × 2^32 + 5 = 12884901893. Keys stay
        // distinct for non-negative types that fit in 32 bits, since a negative type would
        // subtract from the account part.
        return ((accountId << 32) + mailboxType);
    }

    /**
     * Removes a folder's contacts by server id, then sets its sync key to "0", so a later call
     * sees "0" and returns early instead of wiping twice. Any exception, including one from the
     * wipe before the key update, is logged and swallowed, which leaves the key unchanged.
     */
    private static void wipeTrashContactCalendarMailbox(Context context, String emailAddress, Mailbox mailbox) {
        try {
            LogUtils.info(TAG, "eascontactwipeTrashContactCalendarMailbox-> mailbox" +
                    ".mId = " + mailbox.mId + ", Server Id = " + mailbox.mServerId + ", Type = " + mailbox.mType);
            if ("0".equals(mailbox.mSyncKey)) {
                LogUtils.debug(TAG, "wipeTrashContactCalendarMailbox->syncKey is 0, return directly.");
                return;
            }
            EasSyncContacts.wipeContactsWithServerId(context, emailAddress, mailbox.mServerId);
            ContentValues cv = new ContentValues(1);
            cv.put("syncKey", "0");
            LogUtils.info(TAG, "wipeTrashContactCalendarMailbox->mailbox update, mailboxId:" + mailbox.mId
                    + "; cv.size:" + cv.size());
            // Only the syncKey column is written, through the single-entry ContentValues.
            mailbox.update(context, cv);
        }
        catch (UnsupportedOperationException e) {
            LogUtils.error(TAG, "eascontactwipeTrashContactCalendarMailbox"
                    + "->UnsupportedOperationException->" + e.getMessage());
        }
        catch (Exception e) {
            LogUtils.error(TAG, "eascontactwipeTrashContactCalendarMailbox" +
                    "->exception " + String.valueOf(e.getClass()));
        }
    }

    /**
     * Broadcasts that a calendar sync finished, with the account id, the platform account, the
     * exit status and the mailbox's last sync time. The permission argument limits delivery to
     * receivers that hold it. A null context, account or mailbox means nothing is sent.
     */
    public static void sendBroadcastToCalendar(Context context, Account acct,
            Mailbox calendarMailbox, long accountId, int exitStatus) {
        if (context == null || acct == null || calendarMailbox == null) {
            LogUtils.warn(TAG, "calendarinterface->sendBroadcastToCalendar->acct or " +
                    "calendarMailbox is null, return directly.");
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.android.exchange.action.NOTIFY_CALENDAR_SYNC_FINISH");
        intent.putExtra("__triggerSyncFromCalendarAppIdentity__", accountId);
        intent.putExtra("account_obj", acct);
        intent.putExtra("calendar_sync_status", exitStatus);
        intent.putExtra("mailbox_sync_time", calendarMailbox.mSyncTime);
        LogUtils.info(TAG, "calendarinterface->sendBroadcastToCalendar->action:com.android.exchange."
                + "action.NOTIFY_CALENDAR_SYNC_FINISH; __triggerSyncFromCalendarAppIdentity__: "
                +accountId+"; account_obj :"+acct+";calendar_sync_status:"+exitStatus
                + ";mailbox_sync_time: "+calendarMailbox.mSyncTime);
        context.sendBroadcast(intent, "com.android.exchange.permission.NOTIFY_CALENDAR_SYNC_FINISH");
    }

    /**
     * Syncs one non-mail mailbox. Calendar mailboxes first send meeting responses; then every type
     * runs EasSyncBase, whose result is the one returned. The UI status is set to 4 before the
     * work and back to 0 afterwards.
     */
    private static int syncOneEasMailboxExceptEmail(Context context,
            com.android.emailcommon.provider.Account emailAccount, Mailbox mailbox, boolean isFromAidl) {
        LogUtils.info(TAG, "syncOneEasMailboxExceptEmail->eascontact->start : " + ";mailboxId:"
                + mailbox.toString() + " accountId:" + emailAccount.mId);
        Mailbox.updateUISyncStatus(context, mailbox, 4, true);
        // Captured before any operation runs, so the calendar report reflects the sync key state
        // the mailbox started from.
        boolean isCurInit = EmailContent.isInitialSyncKey(mailbox.mSyncKey);
        int result = -99;
        try {
            if (mailbox.mType == Mailbox.TYPE_CALENDAR) {
                result = new EasCalendarMeetingResponse(context, emailAccount, mailbox).
                        performOperation();
            }
            result = new EasSyncBase(context, emailAccount, mailbox, isFromAidl).performOperation();
        } finally {
            Mailbox.updateUISyncStatus(context, mailbox, 0, true);
            handleSyncStatusFailIfNeeded(context, mailbox, isCurInit, result);
        }
        LogUtils.info(TAG, "syncOneEasMailboxExceptEmail->eascontact->finish,result:" + result
                + " ;type:" + mailbox.getMailboxTypeString() + " accountId:" + emailAccount.mId);
        return result;
    }

    /**
     * Picks the first authority with automatic sync on for the account, in fixed priority: email,
     * contacts, calendar, tasks, notes. Returns an empty string when master sync is off or none is
     * on; e.g. email off and contacts on gives "com.android.contacts" even if calendar is also on.
     */
    public static String getAppropriateAuthority(Account account) {
        if (!ContentResolver.getMasterSyncAutomatically()) {
            LogUtils.warn(TAG, "getAppropriateAuthority->master sync is off, return authority is empty.");
            return "";
        }
        boolean isSyncAutomatically = ContentResolver
                .getSyncAutomatically(account, "com.android.email.provider");
        if (isSyncAutomatically) {
            LogUtils.info(TAG, "getAppropriateAuthority->return EmailContent.AUTHORITY.");
            return "com.android.email.provider";
        }
        isSyncAutomatically = ContentResolver
                .getSyncAutomatically(account, "com.android.contacts");
        if (isSyncAutomatically) {
            LogUtils.info(TAG, "getAppropriateAuthority->return ContactsContract.AUTHORITY.");
            return "com.android.contacts";
        }
        isSyncAutomatically = ContentResolver
                .getSyncAutomatically(account, "com.android.calendar");
        if (isSyncAutomatically) {
            LogUtils.info(TAG, "getAppropriateAuthority->return CalendarContract.AUTHORITY.");
            return "com.android.calendar";
        }
        isSyncAutomatically = ContentResolver
                .getSyncAutomatically(account, "com.huawei.provider.notepad.exchange.task");
        if (isSyncAutomatically) {
            LogUtils.info(TAG, "getAppropriateAuthority->return TasksContract.AUTHORITY.");
            return "com.huawei.provider.notepad.exchange.task";
        }
        isSyncAutomatically = ContentResolver
                .getSyncAutomatically(account, "com.huawei.provider.notepad.exchange.note");
        if (isSyncAutomatically) {
            LogUtils.info(TAG, "getAppropriateAuthority return NotesContract AUTHORITY");
            return "com.huawei.provider.notepad.exchange.note";
        }
        LogUtils.info(TAG, "getAppropriateAuthority->return authority is empty..");
        return "";
    }

    /**
     * Reports the sync outcome to the provider for calendar mailboxes only; any result other than
     * 0 counts as an exception, so both -99 and a fatal code report failure.
     */
    private static void handleSyncStatusFailIfNeeded(Context context,
            Mailbox mailbox, boolean isCurInit, int result) {
        if (mailbox == null) {
            LogUtils.warn(TAG, "calendarissue-handleSyncStatusFailIfNeeded->mailbox is null, return directly.");
            return;
        }
        if (mailbox.mType != Mailbox.TYPE_CALENDAR) {
            LogUtils.info(TAG, "calendarissue-handleSyncStatusFailIfNeeded->mailbox is not calendar, return directly.");
            return;
        }
        LogUtils.info(TAG, "calendarissue-handleSyncStatusFailIfNeeded->;isInit:" + isCurInit
                + "; result:" + result);
        sendCalendarInitSyncStatusToEmail(context, mailbox.mId, isCurInit ,result != 0);
    }

    /**
     * Sends the mailbox id, initial-sync state and failure flag to the provider's
     * "CalendarSyncFailedCounter" method; errors are logged and dropped.
     */
    private static void sendCalendarInitSyncStatusToEmail(Context context, long mailboxId, boolean isCurInit,
            boolean isException) {
        if (context == null) {
            LogUtils.warn(TAG, "calendarissue-sendCalendarInitSyncStatusToEmail->context is null, return directly.");
            return;
        }
        try {
            LogUtils.info(TAG, "calendarissue-sendCalendarInitSyncStatusToEmail->" +
                    "; mailboxId:" + mailboxId + "; isInit:" + isCurInit + " ;isException:" + isException);
            Bundle bundle = new Bundle();
            bundle.putBoolean("exchange_call_provider", Boolean.TRUE);
            bundle.putLong("mailbox_id", mailboxId);
            bundle.putBoolean("is_init", isCurInit);
            bundle.putBoolean("is_exception", isException);
            context.getContentResolver().call(MAILBOX_URI, "CalendarSyncFailedCounter", null, bundle);
        } catch (IllegalArgumentException e) {
            LogUtils.error(TAG, "sendCalendarInitSyncStatusToEmail->IllegalArgumentException " + e.toString());
            return;
        } catch (Exception e) {
            LogUtils.error(TAG, "calendarissue-sendCalendarInitSyncStatusToEmail->" +
                    " exception " + String.valueOf(e.getClass()));
        }
    }

    /**
     * Records a mailbox id after a parser error; adding the same id twice still leaves one entry.
     */
    public static void putEmailParserErrorMailboxId(Long mailboxId) {
        synchronized (LOCK) {
            if (!sEmailParserErrorMailboxes.contains(mailboxId)) {
                sEmailParserErrorMailboxes.add(mailboxId);
            }
        }
    }

    /**
     * Membership test taken under the same lock as the writers, so it never reads the set while
     * another thread changes it.
     */
    public static boolean isInEmailParserErrorMailboxes(Long mailboxId) {
        synchronized (LOCK) {
            return sEmailParserErrorMailboxes.contains(mailboxId);
        }
    }

    /**
     * Removing an id that is not present changes nothing.
     */
    public static void removeMailboxIdInHashSet(Long mailboxId) {
        synchronized (LOCK) {
            sEmailParserErrorMailboxes.remove(mailboxId);
        }
    }

    /**
     * Case-insensitive substring test for either of two fixed domain strings; because it uses
     * contains, the text may appear anywhere in the address, not only after the @. Lowercasing
     * with Locale.ENGLISH keeps the result the same whatever the device language.
     */
    public static boolean isNetEaseMail(String mEmailAddress) {
        if (TextUtils.isEmpty(mEmailAddress)) {
            return false;
        }
        String adress = mEmailAddress.toLowerCase(Locale.ENGLISH);
        if (adress.contains("163.com") || adress.contains("126.com")) {
            LogUtils.info(TAG, "isNetEaseMail-->contains 163.com or 126.com ");
            return true;
        }
        return false;
    }

    /**
     * Reads the stored device id from the DeviceName preferences under DEVICE_LOCK. Returns "" for
     * a null context but null when no id has been stored, so callers must handle both.
     */
    public static String getDeviceIdFromXml(Context context) {
        if (context == null) {
            LogUtils.warn(TAG, "getDeviceIdFromXml-->context == null direct return null");
            return "";
        }
        synchronized (DEVICE_LOCK) {
            SharedPreferences preferences = context.getSharedPreferences("DeviceName", Context.MODE_PRIVATE);
            String deviceId = preferences.getString("DeviceId", null);
            LogUtils.info(TAG, "getDeviceIdFromXml-->get deviceId from xml");
            return deviceId;
        }
    }

    /**
     * Stores a non-empty device id; apply updates the in-memory preferences at once and writes to
     * disk in the background, so a following getDeviceIdFromXml already sees the new id.
     */
    public static void setDeviceIdToXml(Context context, String deviceId) {
        if (context == null || TextUtils.isEmpty(deviceId)) {
            LogUtils.warn(TAG, "setDeviceIdToXml-->(context == null || deviceId is empty) direct return");
            return;
        }
        synchronized (DEVICE_LOCK) {
            SharedPreferences preferences = context.getSharedPreferences("DeviceName", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("DeviceId", deviceId);
            editor.apply();
            LogUtils.info(TAG, "setDeviceIdToXml-->save deviceId to xml ");
        }
    }

    /**
     * Accepts only a non-empty id with the prefix "androidc", e.g. "androidc42" passes and
     * "android42" fails.
     */
    public static boolean isConsistentDeviceId(String deviceId) {
        if (!TextUtils.isEmpty(deviceId) && deviceId.startsWith("androidc")) {
            return true;
        }
        return false;
    }



    /**
     * Fetches an access token for the address from the provider's "get_office_365_access_token"
     * method. With a null context or an empty address it logs and returns "" without throwing.
     * Otherwise a missing reply bundle or an empty token throws MessagingException, so any value
     * that comes back from that branch is non-empty.
     */
    public static String getOffice365AccessToken(Context context, String accountAddress)
            throws MessagingException {
        String accessToken = "";

        if (context != null && !TextUtils.isEmpty(accountAddress)) {
            final Uri uri = Uri.parse("content://com.android.email.provider");
            ContentResolver resolver = context.getContentResolver();
            Bundle bundle = new Bundle(1);
            bundle.putString("AccountEmailAddressProtocol", accountAddress);
            // resolver.call throws IllegalArgumentException when no provider answers the URI;
            // unlike the notify helpers, this method does not catch it.
            Bundle bundleBack = resolver.call(uri, "get_office_365_access_token", null, bundle);
            if (bundleBack != null) {
                accessToken = bundleBack.getString("office_365_access_token", "");
            }

            if (TextUtils.isEmpty(accessToken)) {
                throw new MessagingException("EasUtils.getOffice365AccessToken, illegal !");
            }
        } else {
            LogUtils.warn(TAG, "getOffice365AccessToken context or emailAddress is illegal!");
        }

        return accessToken;
    }


    /**
     * Schedules one delayed job for the account on the named job service, replacing any pending
     * one. The job id is the account id cast to int plus 100000, e.g. account 7 gives 100007, and
     * that same id is cancelled first, so only the newest request stays. The platform account and
     * the id go in as transient extras, which are not persisted across a reboot.
     */
    public static void scheduleDelayedPing(Context context, Account acct,
            long accountId, long delay) {
        if (context == null || acct == null) {
            LogUtils.error(TAG, "scheduleDelayedPing-> context or account is null");
            return;
        }
        int jobId = (int) accountId + 100000;
        LogUtils.info(TAG, "scheduleDelayedPing %d, delay: %d", accountId, delay);
        // The result of getSystemService is used without a null check, so the job scheduler
        // service must be available.
        JobScheduler js = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        js.cancel(jobId);

        ComponentName component = new ComponentName(context, "com.huawei.exchange.service.EasJobService");
        JobInfo.Builder builder = new JobInfo.Builder(jobId, component);
        Bundle extras = new Bundle(2);
        extras.putParcelable("extra_android_account", acct);
        extras.putLong("extra_account_id", accountId);
        builder.setTransientExtras(extras);
        // The earliest start is delay milliseconds after scheduling; the override deadline of
        // 100000 milliseconds lets the job run at that point even if the network requirement is
        // not yet met.
        builder.setMinimumLatency(delay);
        builder.setOverrideDeadline(100000);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        js.schedule(builder.build());
    }

    /**
     * Asks the provider's "chat_mode" method for the isChatMode flag; a null context or a null
     * reply bundle means false. Exceptions from the call are not caught here.
     */
    public static boolean isChatMode(Context context){
        if (context == null){
            LogUtils.warn(TAG, "context is null, return false");
            return false;
        }
        final Uri uri = Uri.parse("content://com.android.email.provider");
        ContentResolver resolver = context.getContentResolver();
        Bundle bundle = resolver.call(uri, "chat_mode", null, null);
        boolean isChatMode = false;
        if (bundle != null) {
            isChatMode = bundle.getBoolean("isChatMode", false);
        }
        return isChatMode;
    }

    /**
     * True only for the sent mailbox while chat mode is on; because && stops early, the provider
     * is queried only for that type.
     */
    public static boolean isSyncChatSendBox(Context context, int mailboxType){
        if (mailboxType == Mailbox.TYPE_SENT && isChatMode(context)) {
            return true;
        }
        return false;
    }

    /**
     * True only for the drafts mailbox, and only when HwUtility reports that draft sync is
     * enabled.
     */
    public static boolean isSyncDraft(int mailboxType) {
        if (mailboxType == Mailbox.TYPE_DRAFTS && HwUtility.isEnableSyncDraft()) {
            return true;
        }
        return false;
    }

    /**
     * Maps six internal exit statuses to status codes, e.g. -6 gives 4 and 257 gives 218; every
     * other value, including 0, maps to 0.
     */
    public static int getExitStatusCode(int exitStatus) {
        int exitStatusCode = 0;
        switch (exitStatus) {
            case -100:
                exitStatusCode = 1;
                break;
            case -6:
                exitStatusCode = 4;
                break;
            case -7:
                exitStatusCode = 5;
                break;
            case 257:
                exitStatusCode = 218;
                break;
            case 258:
                exitStatusCode = 219;
                break;
            case -110:
                exitStatusCode = 999;
                break;
            default:
                break;
        }
        return exitStatusCode;
    }
}
