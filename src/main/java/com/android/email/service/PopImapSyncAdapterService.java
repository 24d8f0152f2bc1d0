/*
 * Runs the POP3 and IMAP sync-adapter work for the email app: the service hands the framework the
 * binder of one threaded sync adapter, and each onPerformSync call goes through performSync.
 * performSync finds the local account whose address matches the system account and picks the
 * mailboxes to sync: those named in the extras, the account's default types, or, for an upload
 * request, those with pending message updates. It calls sync for each mailbox in turn. sync either
 * pulls messages through ImapService or Pop3Service, or sends the outbox, and records the status
 * and sync time on the mailbox row. Two static objects are shared by every sync and may be null,
 * so each use checks for null first.
 */
package com.android.email.service;

import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.android.baseutils.LogUtils;
import com.android.email.NotificationController;
import com.android.email.Preferences;
import com.android.email.SyncExceptionProcesser;
import com.android.email.mail.Store;
import com.android.emailcommon.TempDirectory;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.EmailServiceStatus;
import com.android.mail.providers.UIProvider;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.email.utils.DemoUtil;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailmdm.MdmPolicyManager;

import java.util.ArrayList;

/**
 * Service for performing sync or load-more via the sync adapter framework
 */
public class PopImapSyncAdapterService extends Service {

    private static final String TAG = "PopImapSyncAdapterService";
    /**
     * One processor shared by all syncs and all adapter threads. sync hands it every
     * MessagingException except the type-5 case, and onDestroy calls syncExit on it.
     */
    private static SyncExceptionProcesser mSyncExceptionProcesser = SyncExceptionProcesser
            .getInstance();
    /**
     * May be null; performSync only asks it whether to stop a sync when it is not null.
     */
    private static HwCustPopImapSyncAdapterService mHwCustPopImapSyncAdapterService =
            (HwCustPopImapSyncAdapterService) HwCustUtils.createObj(HwCustPopImapSyncAdapterService.class, new Object[0]);

    /**
     * Set in onCreate, which the service lifecycle runs before onBind, so onBind always finds the
     * adapter. One adapter lives for the whole life of the service.
     */
    private SyncAdapterImpl mSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.debug(TAG, LogUtils.getShortClassName(this) + "->onCreate");
        // Built with the application context rather than the service itself. Every bind returns
        // this same adapter's binder.
        mSyncAdapter = new SyncAdapterImpl(getApplicationContext());
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.debug(TAG, LogUtils.getShortClassName(this)
                + "->onUnbind->action is " + LogUtils.getActionFromIntent(intent));
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.info(TAG, LogUtils.getShortClassName(this)
                + "->onBind->action is " + LogUtils.getActionFromIntent(intent));
        return mSyncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onDestroy() {
        LogUtils.debug(TAG, LogUtils.getShortClassName(this) + "->onDestroy");
        super.onDestroy();
        if (mSyncExceptionProcesser != null) {
            // Runs after super.onDestroy. It only happens when the service itself is destroyed,
            // not after each sync.
            mSyncExceptionProcesser.syncExit();
        }

    }

    /**
     * Sync adapter that runs the imap and pop3 syncs.
     *
     */
    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        /**
         * constructor function
         *
         * @param context
         */
        SyncAdapterImpl(Context context) {
            // allowParallelSyncs lets the framework run onPerformSync for different accounts at
            // the same time on separate threads. That is why the static members above are shared
            // across concurrent syncs.
            super(context, true/* autoInitialize */, true/* allowParallelSyncs */);
        }

        /**
         * authority and provider are ignored; the work goes by account and extras only. A null
         * account does nothing, and preset accounts return before any sync.
         */
        @Override
        public void onPerformSync(android.accounts.Account account, Bundle extras,
                String authority, ContentProviderClient provider, SyncResult syncResult) {
            if (account != null) {
                LogUtils.info(TAG, "onPerformSync->Email starting->-mailboxsync--> %s, %s-spot-",
                        HwUtils.convertAndroidAccountAddress(account), extras.toString());
                if (DemoUtil.isPresetAccount(getContext(), account.name)) {
                    LogUtils.info(TAG, "onPerformSync->this is preset account, do not sync");
                    return;
                }
                performSync(getContext(), account, extras, syncResult);
                // Called only after performSync returns, because performSync itself reads
                // numIoExceptions and syncResult.hasError() before this point.
                HwUtils.clearStatsExceptionsInSyncResult(syncResult);
                LogUtils.info(TAG, "onPerformSync->Email finished->-mailboxsync--> %s, %s-spot-",
                        HwUtils.convertAndroidAccountAddress(account), extras.toString());
            }
        }
    }


    /**
     * Returns 'true' if the mailbox represented by the Id, type and protocol loads its
     * messages from the server.
     *
     * @param context A valid context
     * @param mailbox the mailbox of interest
     * @param protocol The account's protocol string
     * @return 'true' if the protocol/mailboxType combination does load server messages
     */
    private static boolean loadsFromServer(Context context, Mailbox mailbox, String protocol) {
        // The decision goes by protocol string and mailbox type. For legacy IMAP, drafts follow
        // HwUtility.isEnableSyncDraft(), the outbox and type 8 give false, and every other type
        // gives true. For POP3 only the inbox gives true. Any other protocol logs a warning and
        // gives false. Example: a POP3 Sent mailbox gives false, so sync only drops its pending
        // updates.
        String protocol_legacy_imap = context.getString(R.string.protocol_legacy_imap);
        String protocol_pop3 = context.getString(R.string.protocol_pop3);
        if (protocol_legacy_imap.equals(protocol)) {
            if (Mailbox.TYPE_DRAFTS == mailbox.mType) {
                return HwUtility.isEnableSyncDraft();
            } else if (mailbox.mType == Mailbox.TYPE_OUTBOX
                    || mailbox.mType == 8) {
                return false;
            } else {
                return true;
            }
        } else if (protocol_pop3.equals(protocol)) {
            // Same as mType == TYPE_INBOX.
            return (mailbox.mType != Mailbox.TYPE_INBOX) ? false : true;
        } else {
            LogUtils.warn(TAG, "loadsFromServer->unknow protocol!");
            return false;
        }
    }

    /**
     * Syncs one mailbox of an imap or pop3 account; for the outbox the pending mails are
     * sent instead. The mailbox's ui sync status and sync time are updated at the end.
     *
     * @param context
     * @param mailboxId The sync adapter will check if this mailbox needs to sync with server
     *                   and sync with the server if needed.
     * @param extras sync info provided by content.
     * @param syncResult where we'll report our results
     * @param uiRefresh whether the sync was requested by the user
     * @param deltaMessageCount number of messages to load more
     * @param isUpdateUiSyncStatus whether need update the mailbox's UI_SYNC_STATUS
     */
    private static void sync(final Context context, long mailboxId,
            final Bundle extras,
            final SyncResult syncResult, boolean uiRefresh, int deltaMessageCount,
            boolean isUpdateUiSyncStatus) {

        // SYNC_STATUS_NONE
        final int uiSyncStatus_none = 0;
        ContentResolver cr = context.getContentResolver();
        LogUtils.info(TAG, "onPerformSync->Email ,sync->start mailboxId:" + mailboxId + " uiRefresh:" + uiRefresh
                + " deltaMessageCount:" + deltaMessageCount + "; isUpdateUiSyncStatus:"
                + isUpdateUiSyncStatus);

        // Set before any store or message work in this method.
        TempDirectory.setTempDirectory(context);

        // The MDM policy must allow imap and pop3.
        if (!MdmPolicyManager.getInstance().isAllowPop3Imap()) {
            LogUtils.warn(TAG, "sync->MDM restricts Imap or pop3 protocol!");
            return;
        }

        // Each early return from here to the flag check comes before the try block, so the finally
        // block does not run and neither the status nor the sync time is written.
        Mailbox mailbox = Mailbox.restoreMailboxWithId(context, mailboxId);

        if (null == mailbox) {
            LogUtils.warn(TAG, "sync->mailbox == null");
            return;
        }

        Account account = Account.restoreAccountWithId(context, mailbox.mAccountKey);
        if (null == account) {
            LogUtils.warn(TAG, "sync->account == null");
            return;
        }

        // Sync FLAG_HOLDS_MAIL and FLAG_ACCEPTS_MOVED_MAIL mailbox only.
        if ((mailbox.mFlags & Mailbox.FLAG_HOLDS_MAIL) == 0
                && (mailbox.mFlags & Mailbox.FLAG_ACCEPTS_MOVED_MAIL) == 0) {
            LogUtils.warn(TAG, "sync->no FLAG_HOLDS_MAIL and FLAG_ACCEPTS_MOVED_MAIL, " +
                    "so won't sync.mailbox name:" + HwUtils.convertMailbox(mailbox.mDisplayName, mailbox.mType));
            return;
        }

        // cv and mailboxUri are shared by the loading update below and the update in the finally
        // block.
        Uri mailboxUri = ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailboxId);
        ContentValues cv = new ContentValues();
        // The same value is written to the uiSyncStatus column and passed as the first argument of
        // every UIProvider.createSyncValue call in this method. uiRefresh is the __isUserRequest__
        // extra for normal syncs and is always false for upload syncs.
        int syncStatus = uiRefresh ? 1 : 4;
        try {
            // Read inside the try block, so an exception here is caught by the outer catch and
            // still runs the finally block.
            String protocol = account.getProtocol(context);
            // An unrecognized protocol is only logged. Execution continues: a non-outbox mailbox
            // then goes through loadsFromServer, and an outbox goes on to sending.
            if (!HwUtils.isImapOrPop3Account(protocol)) {
                LogUtils.warn(TAG, "sync->not a imap or pop3 account:protocol:" + protocol);
            } else {
                String accountEmail = account.mEmailAddress;
                android.accounts.Account systemAccount =
                                new android.accounts.Account(accountEmail, context.getString(
                                        R.string.account_manager_type_email));
                // The system account is rebuilt from the address and the email account type. The
                // outbox skips the auto-sync check, so queued mail is still sent when automatic
                // sync for the provider authority is off. A return here runs the finally block,
                // which still stamps SYNC_TIME.
                if (mailbox.mType != Mailbox.TYPE_OUTBOX
                        && !ContentResolver.getSyncAutomatically(systemAccount,
                                "com.android.email.provider")) {
                    LogUtils.warn(TAG,
                            "sync->imap or pop3 account:" + HwUtils.convertAddress(account.mEmailAddress)
                                    + " 's email sync is off.");
                    return;
                }
            }

            // Mailboxes that don't load from the server only drop their pending updates.
            if (mailbox.mType != Mailbox.TYPE_OUTBOX && !loadsFromServer(context, mailbox, protocol)) {
                LogUtils.info(TAG, "sync->Message.UPDATED_CONTENT_URI delete, mailbox.mId:" + mailbox.mId);
                // Deletes only the UPDATED_CONTENT_URI rows for this mailbox. The finally block
                // still runs, so the sync time is set and, if requested, uiSyncStatus is reset,
                // even though it was never set to loading.
                cr.delete(EmailContent.Message.UPDATED_CONTENT_URI,
                        EmailContent.Message.MAILBOX_KEY + "=?",
                        new String[] { Long.toString(mailbox.mId) });
                return;
            }

            LogUtils.info(TAG, "onPerformSync->Email ,sync->About to sync mailbox: "
                    + HwUtils.convertMailbox(mailbox.mDisplayName, mailbox.mType) + "; mailboxType:"
                    + mailbox.getMailboxTypeString() + ";protocol:" + protocol);
            // Written before the network work so the UI shows the mailbox as loading. The finally
            // block resets it to 0 on every path, including failures.
            if (isUpdateUiSyncStatus) {
                cv.put("uiSyncStatus", syncStatus);
                LogUtils.debug(TAG, "sync->mailbox update. mailboxUri:" + mailboxUri + "; cv.size:" + cv.size());
                cr.update(mailboxUri, cv, null, null);
                LogUtils.info(TAG,
                        "onPerformSync->Email ,sync->update UI_SYNC_STATUS to loading."
                                + "-syncstatus-");
            }
            try {
                String protocol_legacy_imap = context.getString(R.string.protocol_legacy_imap);
                LogUtils.info(TAG, "sync->-mailboxsync-legacyImapProtocol: " + protocol_legacy_imap);
                if (mailbox.mType != Mailbox.TYPE_OUTBOX) {
                    LogUtils.info(TAG, "sync->-mailboxsync-start syncMailboxStatus");
                    // Computed once and reused for both the IN_PROGRESS report and the final
                    // report, so both carry the same sync kind.
                    int syncValue = UIProvider.createSyncValue(syncStatus, 0);
                    EmailServiceStatus.syncMailboxStatus(cr, extras, mailboxId, EmailServiceStatus.IN_PROGRESS,
                            0/* no progress for upsync */, syncValue);

                    int syncStatusCode;
                    // A non-outbox mailbox reaches this point only when loadsFromServer returned
                    // true, and only the legacy IMAP and POP3 strings can make that happen. So the
                    // else branch always handles POP3.
                    if (protocol.equals(protocol_legacy_imap)) {
                        LogUtils.info(TAG,
                                "sync->-mailboxsync-"
                                        + "->ImapService.synchronizeMailboxSynchronous start.");
                        // IMAP only receives whether more messages are wanted, while POP3 receives
                        // the count itself. Example: deltaMessageCount 25 passes true to
                        // ImapService and 25 to Pop3Service; 0 passes false and 0. The returned
                        // code becomes the final status reported below.
                        syncStatusCode = ImapService.synchronizeMailboxSynchronous(context,
                                account, mailbox, (deltaMessageCount != 0/* needRemainingMsg */),
                                uiRefresh);
                    } else {
                        LogUtils.info(TAG, "sync->-mailboxsync-"
                                + "->Pop3Service.synchronizeMailboxSynchronous start.");
                        syncStatusCode = Pop3Service.synchronizeMailboxSynchronous(context,
                                account, mailbox, deltaMessageCount);
                    }
                    EmailServiceStatus.syncMailboxStatus(cr, extras, mailboxId, syncStatusCode,
                            0/* no progress for upsync */, syncValue);
                    LogUtils.info(TAG, "sync->-mailboxsync-end syncMailboxStatus");
                } else {
                    // The outbox sends its mails.
                    LogUtils.debug(TAG, "sync->-mailboxsync-->start sendMailImpl");
                    // The outbox never reports IN_PROGRESS. Only the time spent sending is logged.
                    long sendStartTime = System.currentTimeMillis();
                    EmailServiceStub.sendMailImpl(context, account.mId, extras);
                    long sendDuration = System.currentTimeMillis() - sendStartTime;
                    LogUtils.info(TAG, "sync->-mailboxsync-->end sendMailImpl; consuming:"
                            + sendDuration + "ms;");
                    // For IMAP accounts, pending local actions are pushed to the server after
                    // sending, unless the request carries __send_only__. POP3 accounts only send.
                    boolean isSendOnly = extras.getBoolean("__send_only__");
                    if (protocol.equals(protocol_legacy_imap) && !isSendOnly) {
                        long pendingStartTime = System.currentTimeMillis();
                        LogUtils.info(TAG, "sync->-mailboxsync-start processPendingActionsSynchronous.");
                        ImapService.processPendingActionsSynchronous(context, account);
                        LogUtils.info(TAG, "sync->-mailboxsync-end processPendingActionsSynchronous, consuming:"
                                + (System.currentTimeMillis() - pendingStartTime) + "ms;");
                    }
                }
            } catch (MessagingException me) {
                int exceptionType = me.getExceptionType();
                LogUtils.warn(TAG, "sync->-mailboxsync-"
                        + "->MessagingException occur: cause:" + exceptionType
                        + ", mailbox.mId = " + mailbox.mId);
                // Every case reports status 2, with a second createSyncValue argument chosen by
                // exception type: 1 gives 1, 5 gives 2, 19 gives 6, and anything else gives 5.
                // Type 1 also counts an IO exception and type 5 an auth exception. Every type
                // except 5 is passed to the shared processor. This also covers MessagingExceptions
                // thrown while sending the outbox.
                switch (exceptionType) {
                    case 1:// network connect error.
                        EmailServiceStatus.syncMailboxStatus(cr, extras, mailboxId,
                                2, 0/* no progress for upsync */,
                                UIProvider.createSyncValue(syncStatus, 1));
                        // Added up across all mailboxes of this performSync call. performSync
                        // shows its connection-error toast when the count is above zero.
                        syncResult.stats.numIoExceptions++;
                        if (mSyncExceptionProcesser != null) {
                            mSyncExceptionProcesser.syncEndCheck(me, account.mEmailAddress);
                        }
                        break;
                    case 5:// auth error.
                        EmailServiceStatus.syncMailboxStatus(cr, extras, mailboxId,
                                2, 0/* no progress for upsync */,
                                UIProvider.createSyncValue(syncStatus, 2));
                        // Auth failures are counted but are not passed to syncEndCheck.
                        syncResult.stats.numAuthExceptions++;
                        break;
                    case 19:
                        EmailServiceStatus.syncMailboxStatus(cr, extras, mailboxId,
                                2, 0/* no progress for upsync */,
                                UIProvider.createSyncValue(syncStatus, 6));
                        if (mSyncExceptionProcesser != null) {
                            mSyncExceptionProcesser.syncEndCheck(me, account.mEmailAddress);
                        }
                        break;
                    default:
                        EmailServiceStatus.syncMailboxStatus(cr, extras, mailboxId,
                                2, 0/* no progress for upsync */,
                                UIProvider.createSyncValue(syncStatus, 5));
                        if (mSyncExceptionProcesser != null) {
                            mSyncExceptionProcesser.syncEndCheck(me, account.mEmailAddress);
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            // Catches failures outside the inner MessagingException handling, including runtime
            // exceptions and failures from reading the protocol or the early updates.
            LogUtils.warn(TAG, "sync->-mailboxsync-Exception during sync Unknown exception", ex);
            // The outbox never reported a status row, so none is written for it here.
            if (mailbox.mType != Mailbox.TYPE_OUTBOX) {
                EmailServiceStatus.syncMailboxStatus(cr, extras, mailboxId,
                        2, 0/* no progress for upsync */,
                        UIProvider.createSyncValue(syncStatus, 5));
            }
            // A parse exception makes syncResult.hasError() true, which stops performSync from
            // reporting a finished pull-to-refresh.
            syncResult.stats.numParseExceptions++;
        } finally {
            // No matter sync succeed or failed, need update the status.
            if (isUpdateUiSyncStatus) {
                // Only when the caller asked for UI status updates. Otherwise cv holds nothing but
                // the sync time below.
                cv.put("uiSyncStatus", uiSyncStatus_none);
                LogUtils.info(TAG,
                        "onPerformSync->Email ,sync->update UI_SYNC_STATUS to SYNC_STATUS_NONE."
                                + "-syncstatus-");
            }
            // The sync time is stamped whenever the finally block runs, including for mailboxes
            // that were skipped because sync was off or that only dropped their updates.
            cv.put(Mailbox.SYNC_TIME, System.currentTimeMillis());
            LogUtils.debug(TAG, "sync->mailbox update. -> mailboxUri:" + mailboxUri + "; cv.size:"
                    + cv.size());
            cr.update(mailboxUri, cv, null, null);

            LogUtils.info(TAG, "onPerformSync->Email ,sync->end sync mailbox: "
                    + HwUtils.convertMailbox(mailbox.mDisplayName, mailbox.mType) + "; mailboxType:"
                    + mailbox.getMailboxTypeString() + " ,"
                    + "-mailboxsync-"
                    + "update UI_SYNC_STATUS and synctime for mailbox, mailboxUri:" + mailboxUri);
        }
    }

    /**
     * Gets imap or pop3 account from cursor.
     *
     * @param context
     * @param c the cursor
     * @return
     */
    private static Account getImapPop3Account(final Context context, final Cursor c) {
        // A null or empty cursor gives null. With exactly one row, that account is returned
        // without checking its protocol. With several rows, the first account whose receive
        // HostAuth is non-null and not EAS is returned, or null if none matches. The cursor is
        // left moved, and the caller closes it.
        Account acct = null;
        if (c == null || c.getCount() == 0) {
            LogUtils.warn(TAG, "getImapPop3Account->cursor is null or getCount()==0, return null.");
            return acct;
        }
        if (c.getCount() != 1) {
            LogUtils.info(TAG, "getImapPop3Account->c.getcount=;" + c.getCount());
            while (c.moveToNext()) {// Gets the first imap or pop3 account.
                Account candidate = new Account();
                candidate.restore(c);
                // May create the receive HostAuth if the account has none. A null result skips
                // this row.
                HostAuth hostAuth = candidate.getOrCreateHostAuthRecv(context);
                if (hostAuth != null && !HwUtils.isEasAccount(hostAuth.mProtocol)) {
                    LogUtils.debug(TAG, "getImapPop3Account->imap or pop3 account, break;");
                    acct = candidate;
                    break;
                }
            }
        } else {
            // A single row is taken as is, even if it belongs to an EAS account.
            c.moveToNext();
            acct = new Account();
            acct.restore(c);
            LogUtils.info(TAG, "getImapPop3Account->c.getcount=1;");
        }

        if (acct == null) {
            LogUtils.warn(TAG, "getImapPop3Account->acct is null, return null.");
        }
        return acct;
    }

    /**
     * Syncs the imap or pop3 account whose email address matches the system account.
     *
     * @param context the context for this sync adapter
     * @param account the account we're syncing
     * @param extras the bundle of extras
     * @param syncResult the ContentProvider sync result
     */
    public static void performSync(Context context, android.accounts.Account account,
            Bundle extras, SyncResult syncResult) {
        // Report the sync email count.
        boolean isChatModeEnabled =
                        Preferences.getPreferences(HwUtils.getAppContext()).isChatMode();
        // Defaults to 0 when absent. The same value is later passed to every sync call of the
        // normal path as the load-more count.
        int deltaMessageCount = extras.getInt("__deltaMessageCount__", 0);
        EmailBigDataReport.reportSyncEmailCountOnce(isChatModeEnabled, deltaMessageCount);
        Cursor c = null;
        Account acct = null;
        try {
            // Defaults to true, so UI status updates happen unless the request explicitly turns
            // them off.
            boolean isUpdateUiSyncStatus = extras.getBoolean(
                            "__isUpdateUISyncStatus__", true);
                            // Records whether the request carried no extras at all. It gates the
                            // never-interval stop below and the connection-error toast.
                            boolean isEmpty = extras.isEmpty();

            LogUtils.info(TAG,
                    "performSync->-mailboxsync-;account name:"
                            + HwUtils.convertAddress(account.name) + " account type:"
                            + account.type + ";extras:" + extras.toString()
                            + "; isBundleEmpty:" + isEmpty);
            // Find the (localhost) account whose email address matches the sync adapter address
            c = context.getContentResolver().query(Account.CONTENT_URI,
                    Account.CONTENT_PROJECTION, "emailAddress=?",
                    new String[] { account.name }, null);
            // Matches the system account's name against the local emailAddress column. When
            // several local accounts share the address, EAS ones are skipped.
            acct = getImapPop3Account(context, c);
            boolean isStopSync = false;
            // The hook can veto the sync. Its answer is only used when the object exists.
            if (mHwCustPopImapSyncAdapterService != null) {
                isStopSync = mHwCustPopImapSyncAdapterService.shouldStopSync(context, extras, acct);
            }
            LogUtils.info(TAG, "performSync:" + "------- stopSync" + isStopSync);
            // With no account, the finally block still closes the cursor and checks the
            // pull-to-refresh report, but it skips the message notification and connection close.
            if (acct == null || isStopSync) {
                return;
            } else if (isEmpty && acct.getActualSyncInterval(context, false)
                    == Account.CHECK_INTERVAL_NEVER
                    && Mailbox.restoreMailboxOfType(context, acct.mId, Mailbox.TYPE_INBOX) != null) {
                // A request with no extras for an account whose interval is never and whose inbox
                // already exists does nothing beyond this log. If the inbox is missing, the
                // request goes on to sync.
                LogUtils.warn(TAG, "performSync:stop when bundle empty, inbox not null and interval is never!");

                    } else {

                        // The upload flag chooses between the normal pull/send path and the
                        // upload-only path in the else branch.
                        if (!extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false)) {

                            LogUtils.info(TAG, "performSync->" + "Sync request for "
                                    + HwUtils.convertAddress(acct.mDisplayName) + "; "
                                    + "-mailboxsync-");
                            // The folder list refresh is skipped for send-only requests. It runs
                            // before the mailbox ids are resolved.
                            if (!extras.getBoolean("__send_only__", false)) {
                                EmailServiceUtils.getServiceForAccount(context, acct.mId)
                                        .updateFolderList(acct.mId);
                            }
                            long[] mailboxIds = Mailbox.getMailboxIdsFromBundle(extras);
                            if (mailboxIds == null || mailboxIds.length == 0) {
                                // No mailbox given, use the account's default sync mailboxes.
                                int[] mailboxTypes = getDefaultSyncMailboxTypes(context, acct);
                                // No mailbox ids in the extras: the account's default mailbox
                                // types are turned into ids, skipping types that have no mailbox.
                                mailboxIds = getMailboxIdsForSync(context, acct.mId, mailboxTypes);
                                if (mailboxIds == null || mailboxIds.length == 0) {
                                    LogUtils.warn(
                                            TAG,
                                            "onPerformSync->Email ,performSync-> mailboxIds is empty,sleep 1"
                                                    + " second and read from database again. emailAddress:"
                                                    + HwUtils
                                                            .convertAddress(acct.mEmailAddress));
                                    // Waits one second and tries once more. If the second try is
                                    // still null, the loop below is skipped. An interrupt during
                                    // the wait goes to the outer catch, which ends the sync while
                                    // the finally block still runs.
                                    Thread.sleep(1000);
                                    mailboxIds = getMailboxIdsForSync(context, acct.mId,
                                            mailboxTypes);
                                }
                            }
                            if (mailboxIds != null) {
                                // Becomes uiRefresh in sync. It picks the status value written for
                                // each mailbox and is passed to the IMAP sync.
                                boolean isUserRequest = extras.getBoolean(
                                        "__isUserRequest__", false);

                                // Mailboxes are synced one after another on this thread.
                                // Exceptions raised inside sync's try block are caught there, so
                                // such a failure in one mailbox does not stop the loop.
                                for (long mailboxId : mailboxIds) {
                                    sync(context, mailboxId, extras,//pull message from server.
                                            syncResult, isUserRequest, deltaMessageCount,
                                            isUpdateUiSyncStatus);
                                }
                                // The toast needs three things: UI status updates on, at least one
                                // IO exception counted across the loop, and a request that carried
                                // extras. The account is checked again because it may have been
                                // deleted while syncing.
                                if (isUpdateUiSyncStatus && syncResult.stats.numIoExceptions > 0
                                        && !isEmpty) {
                                    if (Account.isValidId(context, acct.mId)) {
                                        LogUtils.warn(TAG, "onPerformSync->numIoExceptions > 0,show "
                                                + "connection error toast: accountId = " + acct.mId);
                                        HwUtils.showToastSpecial(
                                                context,
                                                context.getString(
                                                        R.string.account_setup_failed_dlg_server_message_fmt,
                                                        acct.mEmailAddress), true);
                                    } else {
                                        LogUtils.warn(TAG, "onPerformSync->numIoExceptions > 0,"
                                                + "account not exist: accountId = " + acct.mId);
                                    }
                                }
                            }
                        } else {
                            LogUtils.info(TAG, "performSync->Upload sync request for "
                                    + HwUtils.convertAddress(acct.mDisplayName) + "; "
                                    + "-mailboxsync-");

                            // Only mailboxKey is read, from every pending message update of this
                            // account.
                            Cursor updatedCursor = context.getContentResolver().query(
                                    EmailContent.Message.UPDATED_CONTENT_URI,
                                    new String[] { "mailboxKey" },
                                    "accountKey=?",
                                    new String[] { Long.toString(acct.mId) }, null);
                            try {
                                // Returning here still runs the inner and outer finally blocks, so
                                // the account's notification and connection close still happen.
                                if (updatedCursor == null || updatedCursor.getCount() == 0) {
                                    LogUtils.debug(TAG,
                                            "performSync->"
                                                    + "-mailboxsync-"
                                                    + "; upload sync, there is no changes, return directly.");
                                    return;
                                }
                                ArrayList<Long> mailboxIds = new ArrayList<Long>();
                                // Removes duplicate keys while keeping the order they were first
                                // seen. Example: rows with keys 3, 3, 7 give [3, 7], so mailbox 3
                                // is synced once.
                                while (updatedCursor.moveToNext()) {
                                    Long mailboxKey = updatedCursor.getLong(0);
                                    if (!mailboxIds.contains(mailboxKey)) {
                                        mailboxIds.add(mailboxKey);
                                    }
                                }
                                // Closed before the syncs start, and set to null so the inner
                                // finally block does not close it a second time.
                                updatedCursor.close();
                                updatedCursor = null;
                                final int mailboxIdsCount = mailboxIds.size();
                                for (int i = 0; i < mailboxIdsCount; i++) {
                                    // Upload syncs never mark the UI as refreshing, load no extra
                                    // messages and leave uiSyncStatus alone. sync still stamps the
                                    // sync time.
                                    sync(context, mailboxIds.get(i), extras, syncResult,
                                            false, 0, false);
                                }
                            } finally {
                                if (updatedCursor != null) {
                                    updatedCursor.close();
                                }
                            }
                        }
                    }
        } catch (Exception e) {
            // Any exception skips the rest of the work. The finally block still runs.
            LogUtils.error(TAG, "onPerformSync-->Exceptions ");
        } finally {
            if (c != null) {
                c.close();
            }
            if (acct != null) {
                // Runs once per performSync, after all mailboxes are done. Notification comes
                // first, then the store's connections for this account are closed.
                notifyMessageChanged(context, acct.mId);
                closeSocketConnections(acct, context);
            }
            // Reported only when the request was a pull-to-refresh and syncResult has no error,
            // which any parse exception counted by sync rules out.
            boolean isPullToRefreshDone = extras.getBoolean("__pullToRefreshDone__", false);
            boolean isSyncError = syncResult.hasError();
            LogUtils.debug(TAG, "performSync isPullToRefreshDone:" + isPullToRefreshDone + " isSyncError = " + isSyncError);
            if (isPullToRefreshDone && !isSyncError) {
                EmailBigDataReport.reportPullRefresh(context);
            }
        }
    }

    /**
     * Return the default account sync mailboxtypes..
     *
     * @param context your context
     * @param acct the Account
     * @return the account's default mailbox types to sync
     */
    static private int[] getDefaultSyncMailboxTypes(Context context, Account acct) {
        // Chat mode and whether the account is not POP3 are passed to
        // Mailbox.getDefaultSyncMailboxTypes. For a POP3 account the second flag is false.
        final boolean isChatModeEnabled =
                        Preferences.getPreferences(context).isChatMode();
        final boolean isContainsINBOX = !HwUtils.isPop3Account(acct.getProtocol(context));
        final int[] defaultSyncMailboxTypes =
                        Mailbox.getDefaultSyncMailboxTypes(isChatModeEnabled, isContainsINBOX);
        return defaultSyncMailboxTypes;
    }


    /**
     * Each type is looked up in order, and types with no mailbox are skipped. A RuntimeException
     * stops the lookup but keeps the ids already found. No ids gives null rather than an empty
     * array, which performSync checks for. Example: types inbox and sent, with only the inbox
     * found as id 12, give [12].
     */
    private static long[] getMailboxIdsForSync(Context context, long acctId, int[] types) {
        ArrayList<Long> mailboxIds = new ArrayList<Long>();
        try {
            for (int type : types) {
                long id = Mailbox.findMailboxOfType(context, acctId, type);
                if (id != Mailbox.NO_MAILBOX) {
                    mailboxIds.add(id);
                }
            }
        } catch (RuntimeException e) {
            LogUtils.warn(TAG, "getMailboxIdsForSync->RuntimeException:", e);
        }
        int size = mailboxIds.size();
        if (size <= 0) {
            return null;
        }
        long[] longArray = new long[size];
        for (int i = 0; i < size; i++) {
            longArray[i] = mailboxIds.get(i);
        }

        return longArray;
    }

    /**
     * Notifies only when HwUtils holds new-message server ids for this account. The ids are
     * removed right after the notification, so a later sync does not announce the same messages
     * again.
     */
    private static void notifyMessageChanged(Context context, long accountId) {
        if (context == null) {
            LogUtils.warn(TAG, "notifyMessageChanged->context is null!");
            return;
        }
        boolean isAccoutNotified =
                 HwUtils.containAccountNewEmailServerIds(accountId);
        LogUtils.debug(TAG, "notifyMessageChanged->isAccoutNotified : " + isAccoutNotified
                + " accountId : " + accountId);
        if (isAccoutNotified) { // add this account, need notify.
            NotificationController.notifyMessageChanged(context, accountId,
                    HwUtils.getMailboxNewEmailServerIds(accountId));
            HwUtils.removeAccountNewEmailServerIds(accountId);
        }
    }


    /**
     * Close the email account conntections.
     *
     * @param account the email account.
     * @param context your context.
     */
    private static void closeSocketConnections(Account account, Context context) {
        // Closes the connections of the store for this account, if Store.getInstance gives one. A
        // MessagingException is logged and not rethrown, so the rest of performSync's finally
        // block still runs.
        try {
            Store store = Store.getInstance(account, context);
            if (store != null) {
                store.closeConnections();
            }
        } catch (MessagingException me) {
            LogUtils.warn(TAG, "closeConnections MessagingException:%s", me.getMessage());
        }
    }

}
