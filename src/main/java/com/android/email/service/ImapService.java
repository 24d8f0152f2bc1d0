/*
 * Keeps IMAP mailboxes in step with the local email provider: it pushes local changes to the
 * server, pulls a window of server messages into the provider, and runs online searches. A mailbox
 * sync first replays pending local work: uploads of Sent messages, and of Drafts when draft sync
 * is on, then flag and move updates, then deletes. Only after that does it compare a window of
 * remote messages with the local rows. It downloads new messages, mirrors flag changes and removes
 * local rows missing from the window, writing through batched ContentProviderOperations. Searches
 * come in through the binder stub and keep one UID-sorted result per account in sSearchResults, so
 * later pages are served by offset. The static state shared across calls is the last
 * search-mailbox lookup, the search cache and the list of remote folders that could not be
 * created; synchronizeMailboxSynchronous, synchronizeMailboxGeneric and
 * processPendingUploadsSynchronous are static synchronized, so they serialize on the class.
 */
package com.android.email.service;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.android.baseutils.LogUtils;
import com.android.email.LegacyConversions;
import com.android.email.NotificationController;
import com.android.email.Preferences;
import com.android.email.mail.Store;
import com.android.email.mail.store.ImapStore;
import com.android.email.provider.Utilities;
import com.android.emailcommon.TrafficFlags;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.FetchProfile;
import com.android.emailcommon.mail.Flag;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.MailboxColumns;
import com.android.emailcommon.provider.EmailContent.MessageColumns;
import com.android.emailcommon.provider.EmailContent.SyncColumns;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.SearchParams;
import com.android.emailcommon.utility.Utility;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.activity.setup.ReLoginHelper;
import com.huawei.email.utils.SearchUtil;
import com.huawei.emailcommon.AggregationStrategy;
import com.huawei.emailcommon.monitor.MonitorReporter;
import com.huawei.emailcommon.utility.ChatUtils;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.AttachmentOperationUtils;
import com.huawei.mail.utils.SearchHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImapService extends Service {
    /**
     * Optional customization object, created once when the class loads. It can be null, which
     * loadUnsyncedMessages checks before letting it change the size threshold.
     */
    private static HwCustImapService mHwCustImapService = (HwCustImapService) HwCustUtils.createObj(
            HwCustImapService.class, new Object[0]);
    /**
     * Single-flag arrays passed to Folder.setFlags by processPendingDataChange, so each local
     * change pushes exactly one IMAP flag to the server.
     */
    private static final Flag[] FLAG_LIST_SEEN = new Flag[] {
        Flag.SEEN
    };
    private static final Flag[] FLAG_LIST_FLAGGED = new Flag[] {
        Flag.FLAGGED
    };
    private static final Flag[] FLAG_LIST_ANSWERED = new Flag[] {
        Flag.ANSWERED
    };

    /**
     * One-entry cache for getRemoteMailboxForMessage: the account key and server id of the last
     * lookup by server id, and the Mailbox it found. Because mLastSearchServerId starts as null,
     * serverId.equals(null) is false and the first lookup always queries the provider.
     */
    private static long mLastSearchAccountKey = -1L;
    private static String mLastSearchServerId = null;
    private static Mailbox mLastSearchRemoteMailbox = null;

    /**
     * Search results per account id, sorted highest UID first. A fresh search (offset 0) writes
     * them and later pages read them. Every access is wrapped in synchronized (sSearchResults)
     * because LongSparseArray is not synchronized on its own.
     */
    private static LongSparseArray<SortableMessage[]> sSearchResults = new LongSparseArray<>();
    /**
     * Extension helpers fetched once. The S/MIME one classifies and downloads S/MIME messages. The
     * other is consulted for draft upsync (canUpSync), the draft folder role and search conversion
     * (setAllowIllegal).
     */
    private static HwImapServiceSmimeEx sHwServiceSmimeEx = HwImapServiceSmimeEx.getInstance();
    private static HwImapServiceEx sHwServiceEx = HwImapServiceEx.getInstance();

    // Remote folders which were not exist
    private static List<RemoteFolderStatus> sNotExistRemoteFolderList =
        new ArrayList<ImapService.RemoteFolderStatus>();

    @Override
    public void onCreate() {
        LogUtils.debug("ImapService", "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.debug("ImapService", "onStartCommand->action is "+ LogUtils.getActionFromIntent(intent));
        // START_STICKY asks the system to recreate the service after it is killed, without
        // redelivering the last intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.info("ImapService", "onBind->action is " + LogUtils.getActionFromIntent(intent));
        // init(this) gives the single shared stub its service context on every bind, before that
        // same instance is returned to the client.
        mBinder.init(this);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.debug("ImapService", "onUnbind->action is " + LogUtils.getActionFromIntent(intent));
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        LogUtils.debug("ImapService", "onDestroy");
        super.onDestroy();
    }

    /**
     * Entry point for synchronizing messages for a specific mailbox.  Generally, callers
     * will be the UI (for a slow sync) or the SyncManager (for lengthy background syncs)
     * All checks regarding timing, whether there already is a sync in progress, etc. should
     * have been done before this is called.
     *
     * @param account the account of the mailbox to sync
     * @param folder the mailbox to sync
     * @param loadMore whether or not to load more messages
     * @param uiRefresh whether or not to refresh the UI
     * @throws MessagingException
     */
    public static synchronized int synchronizeMailboxSynchronous(final Context context,
            final Account account, final Mailbox folder, boolean loadMore, boolean uiRefresh)
            throws MessagingException {
        // Tags this thread's network traffic with the account's sync flags so TrafficStats
        // attributes it; processPendingActionsSynchronous sets the same tag again when called on
        // its own.
        TrafficStats.setThreadStatsTag(TrafficFlags.getSyncFlags(context, account));
        NotificationController nc = NotificationController.getInstance(context);
        try {
            // Pending local uploads, updates and deletes are sent to the server before the mailbox
            // is compared with it.
            processPendingActionsSynchronous(context, account);
            LogUtils.info("ImapService", "synchronizeMailboxSynchronous->synchronizeMailboxGeneric start");
            synchronizeMailboxGeneric(context, account, folder, loadMore, uiRefresh);
            LogUtils.info("ImapService", "synchronizeMailboxSynchronous->synchronizeMailboxGeneric end");
            // There is no exception, just return.
            nc.cancelLoginFailedNotification(account.mId);
            
            // and make sure that the accounts with failed authentication
            // have a possibility to get re-authenticated.
            HwUtils.removeAuthFailedAccount(account.mId, "AuthFailedExceptionWhenSync");
            // 0 reports success; failure never returns a value here, because the catch below
            // always rethrows.
            return 0;
        } catch (MessagingException e) {
            // Only authentication failures get notification handling. Every MessagingException,
            // authentication-related or not, is rethrown at the end.
            if (e instanceof AuthenticationFailedException) {
                LogUtils.warn("ImapService", "synchronizeMailboxSynchronous->AuthenticationFailedException e: ",e);
                LogUtils.debug("ImapService", "synchronizeMailboxSynchronous->showLoginFailedNotification, " +
                        "account.mId = " + account.mId + ", exception type=" + e.getExceptionType());
                // Three cases. A failure HwUtils attributes to a changed password notifies and
                // opens the re-login flow at once. One it attributes to the server does nothing.
                // Anything else records the account as failed, and notifies only for exception
                // type 1001 or when isNeedShowLoginFailedNotification agrees, then clears the
                // record.
                if (HwUtils.isChangePwdCauseLoginFailed(e, account.mEmailAddress)) {
                    nc.showLoginFailedNotification(account.mId);
                    ReLoginHelper.actionMain(context, account.mId);
                } else if (!HwUtils.isServerReasonCauseLoginFailed(e, account.mEmailAddress)) {
                    boolean bIsNowShowLoginFailed = false;
                    // An exception of type 1001 shows the login failure at once.
                    if (e.getExceptionType() == 1001) {
                        bIsNowShowLoginFailed = true;
                    }
                    LogUtils.info("ImapService", "appauth->isNowShowLoginFailed1: " + bIsNowShowLoginFailed);
                    // The account is recorded under this key before
                    // isNeedShowLoginFailedNotification is asked about the same key; a later
                    // successful sync removes the record again.
                    HwUtils.putAuthenticationFailedAccount(account.mId,
                            "AuthFailedExceptionWhenSync");
                    if (bIsNowShowLoginFailed
                            || HwUtils.isNeedShowLoginFailedNotification(account.mId,
                                    "AuthFailedExceptionWhenSync")) {
                        nc.showLoginFailedNotification(account.mId);
                        HwUtils.removeAuthFailedAccount(account.mId,
                                "AuthFailedExceptionWhenSync");
                        ReLoginHelper.actionMain(context, account.mId);
                    }
                }
            }
            // Rethrown so the caller still sees the failure once notifications have been handled.
            throw e;
        }
    }

    /**
     * Finds all messages in a local mailbox that are not already synced locally. This method will
     * attempt to load these messages into the mail provider so long as the messages are not
     * larger than a given max size and will post content if it can. If it has not downloaded the
     * whole message, it will set the Message.FLAG_LOADED_PARTIAL flag on the message.
     *
     * @param context The context in which to work in.
     * @param account The account to sync messages from.
     * @param folder The server's mailbox representation. This object can be closed after the method
     *     is called.
     * @param messages The messages to copy and add to the mail provider.
     * @param toMailbox The mailbox to store the messages in.
     * @throws MessagingException if the connection is interrupted within the method.
     */
    static void loadUnsyncedMessages(final Context context, final Account account, Folder folder,
            ArrayList<Message> messages, final Mailbox toMailbox) throws MessagingException {
        // Size threshold compared with Message.getSize(). Messages above it are fetched as
        // structure plus viewable parts instead of whole, and the customization hook may replace
        // the value.
        int msgLimit = 25600;

        // A place to store the messages for which we want to fetch the body.
        ArrayList<Message> largeMessages = new ArrayList<Message>();
        // A place to store the messages for which we want to fetch the attachments.
        ArrayList<Message> smallMessages = new ArrayList<Message>();
        // A place to store the S/MIME messages
        ArrayList<Message> smimeMessages = new ArrayList<Message>();

        HwCustImapService hwCustImapService = mHwCustImapService;
        if (hwCustImapService != null) {
            msgLimit = hwCustImapService.changeSyncSize(context, account, msgLimit);
        }
        // Each message goes into exactly one list, and S/MIME is tested first, so an S/MIME
        // message is never sorted by size. Example with limit 25600: a plain message of size 30000
        // goes to largeMessages, while one of exactly 25600 goes to smallMessages, since the test
        // is strictly greater.
        int messageCount = messages.size();
        for (int i = 0; i < messageCount; i++) {
            Message message = messages.get(i);
            if (sHwServiceSmimeEx.isSmimeMessage(message)) {
                smimeMessages.add(message);
            } else if (message.getSize() > msgLimit) {
                largeMessages.add(message);
            } else {
                smallMessages.add(message);
            }
        }
        LogUtils.info("ImapService", "loadUnsyncedMessages smimeMessages "
                + smimeMessages.size() + " largeMessages "
                + largeMessages.size() + " smallMessages "
                + smallMessages.size());

        // Download small messages - copy and get attachments too
        FetchProfile fp = new FetchProfile();
        // Small messages are fetched whole (BODY plus BODYSTRUCTURE) in slices of 50. The listener
        // stores each one as complete as soon as it arrives, so a failure partway leaves the
        // earlier ones already saved.
        fp.add(FetchProfile.Item.BODY);
        fp.add(FetchProfile.Item.STRUCTURE);
        LogUtils.info("ImapService", "loadUnsyncedMessages: fetch BODY and BODYSTRUCTURE for small messages.");
        fetchMessages(folder, fp, smallMessages,
                new Folder.MessageRetrievalListener() {
                    @Override
                    public void messageRetrieved(Message message) {
                        Utilities.copyOneMessageToProvider(context, message, account, toMailbox,
                                EmailContent.Message.FLAG_LOADED_COMPLETE);
                        // Attachment status is refreshed only for ImapStore.ImapMessage instances;
                        // other Message types are stored without this step.
                        if (message instanceof ImapStore.ImapMessage) {
                            AttachmentOperationUtils.updateAttachmentStatusIfNeeded(context,
                                    (ImapStore.ImapMessage) message, account, toMailbox,
                                    EmailContent.Message.FLAG_LOADED_COMPLETE);
                        }
                    }

                    @Override
                    public void loadAttachmentProgress(int progress) {
                        // The IMAP protocol doesn't yet support reporting of this
                    }
                });

        // Download large messages. We ask the server to give us the message structure, but not
        // all of the attachments.
        fp.clear();
        // The same FetchProfile is reused, so it is cleared first. Large messages get only their
        // structure, in slices, with no listener, so nothing is stored by this fetch.
        fp.add(FetchProfile.Item.STRUCTURE);
        fetchMessages(folder, fp, largeMessages, null);
        // Large messages are then handled one at a time. If no body came with the structure, the
        // whole BODY is fetched and stored as partial. Otherwise each viewable part is fetched
        // separately and the message is stored as complete, and attachment parts are not fetched.
        int largeMessageCount = largeMessages.size();
        for (int i = 0; i < largeMessageCount; i++) {
            Message sent = largeMessages.get(i);
            // Get the message body
            if (sent.getBody() == null) {
                // If we couldn't auto-download the message body, at least get the message's text
                fp.clear();
                fp.add(FetchProfile.Item.BODY);
                // No listener is given here; the Message object 'sent' is what gets copied to the
                // provider on the next line.
                folder.fetch(new Message[] { sent }, fp, null);
                Utilities.copyOneMessageToProvider(context, sent, account, toMailbox,
                        EmailContent.Message.FLAG_LOADED_PARTIAL);
                // Body has been loaded, but we don't need to load any more.
            } else {
                // Already have a structure, so fetch each viewable part.
                ArrayList<Part> viewables = new ArrayList<Part>();
                ArrayList<Part> attachments = new ArrayList<Part>();
                // collectParts splits the message's parts into viewables and attachments, and only
                // the viewables are fetched below, with one fetch call per part.
                MimeUtility.collectParts(sent, viewables, attachments);
                int viewableCount = viewables.size();
                for (int j = 0; j < viewableCount; j++) {
                    Part viewable = viewables.get(j);
                    fp.clear();
                    fp.add(viewable);
                    folder.fetch(new Message[] { sent }, fp, null);
                }
                Utilities.copyOneMessageToProvider(context, sent, account, toMailbox,
                        EmailContent.Message.FLAG_LOADED_COMPLETE);
            }
        }

        // Download S/MIME messages.
        sHwServiceSmimeEx.loadSmimeMessages(context, account, toMailbox, folder, smimeMessages);
    }

    /**
     * Downloads the flags and envelope for each message.
     *
     * @param messages The messages to get the envelope and flags for.
     * @param localMessageMap A map of UID->Message used to qualify which messages are new to us.
     */
    private static void downloadFlagAndEnvelope(final Context context, final Account account,
            final Mailbox folder, Folder remoteFolder, ArrayList<Message> messages,
            final HashMap<String, LocalMessageInfo> localMessageMap) throws MessagingException {
        // Only FLAGS and ENVELOPE are fetched here. Bodies come later in loadUnsyncedMessages,
        // which gets this same list after invalid and duplicate entries have been removed from it.
        final FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.FLAGS);
        fp.add(FetchProfile.Item.ENVELOPE);

        // a copy of localMessageMap
        final HashMap<String, LocalMessageInfo> localMessageMapCopy =
                getLocalMessageMapCopy(localMessageMap);
        // The listener looks up local rows in a copy taken before the fetch, because
        // addDuplicateMessages removes keys from localMessageMap during it. The copy also keeps
        // those rows findable for deleteInvalidMessage.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Invalid and duplicate messages are only collected during the fetch and acted on after it
        // ends. Removing them from messages while fetchMessages iterates subList views of it would
        // break those views.
        final ArrayList<Message> invalidMessages = new ArrayList<>();
        final HashMap<String, Message> duplicateMessages = new HashMap<>();
        fetchMessages(remoteFolder, fp, messages, new Folder.MessageRetrievalListener() {
            @Override
            public void messageRetrieved(Message message) {
                // info is null for a UID with no local row. getLocalMessage then returns either a
                // new unsaved row or, for the Sent mailbox, an existing row matched by the remote
                // Message-ID.
                LocalMessageInfo info = localMessageMapCopy.get(message.getUid());
                try {
                    EmailContent.Message localMessage = getLocalMessage(context, folder, message.getMessageId(), info);
                    // The remote message is skipped when no local object comes back, so it lands
                    // in neither the operations nor the invalid list.
                    if (localMessage == null) {
                        return;
                    }
                    // For the Sent mailbox, a matched local row whose non-empty server id differs
                    // from this UID is treated as a duplicate of this message under its old id.
                    addDuplicateMessages(folder, localMessage, message, localMessageMap,
                            duplicateMessages);
                    // A message with no From and no To, Cc or Bcc address is not stored. After the
                    // fetch it is removed from messages and its local row, if any, is deleted.
                    if (isValidMessage(message)) {
                        LegacyConversions.updateMessageFields(context, localMessage, message,
                                account.mId, folder.mId, folder.mType, true);
                        // Each row becomes one insert or update operation. The batch is written
                        // every 50 operations here and once more, forced, after the fetch.
                        ops.add(getOperation(localMessage));
                        applyBatchIfNeeded(context, ops, false);
                    } else {
                        LogUtils.warn("ImapService", "The illegal mail with uid:%s will not sync", message.getUid());
                        invalidMessages.add(message);
                    }
                } catch (MessagingException me) {
                    LogUtils.error("ImapService", "Error while copying downloaded message." + me);
                }
            }

            @Override
            public void loadAttachmentProgress(int progress) {
                // The IMAP protocol doesn't yet support reporting of this.
            }
        });
        // Writes the remaining operations, fewer than 50; without this forced call the tail of the
        // batch would never reach the provider.
        applyBatchIfNeeded(context, ops, true);
        // Delete invalid messages from local database and messages remote list
        if (invalidMessages.size() > 0) {
            messages.removeAll(invalidMessages);
            // Local rows are looked up in the copy, since the original map may have lost entries
            // to addDuplicateMessages.
            deleteInvalidMessage(context, invalidMessages, localMessageMapCopy);
        }
        // Runs last, after all provider writes for the fetched envelopes, and may shrink messages
        // again before bodies are loaded.
        deleteDuplicateMessages(remoteFolder, duplicateMessages, messages);
    }

    /**
     * Keys are the older server ids of local Sent rows and values the newly fetched remote
     * messages matched to them. The remote copies under the old ids are flagged DELETED and
     * expunged in one call, and the new messages are dropped from messages so their bodies are not
     * downloaded. On MessagingException the list is left unchanged and the error is only logged.
     */
    private static void deleteDuplicateMessages(Folder remoteFolder,
            HashMap<String, Message> duplicateMessages, ArrayList<Message> messages) {
        Set<String> serverIds = duplicateMessages.keySet();
        if (serverIds == null || serverIds.isEmpty()) {
            return;
        }
        LogUtils.info("ImapService", "remove duplicate messages size " + serverIds.size());
        // The array is sized to the key count, and pos fills it in the key set's iteration order.
        Message[] remoteMessages = new Message[serverIds.size()];
        try {
            int pos = 0;
            for (String serverId : serverIds) {
                Message remoteMessage = remoteFolder.createMessage(serverId);
                remoteMessage.setFlag(Flag.DELETED, true);
                remoteMessages[pos++] = remoteMessage;
            }
            remoteFolder.expunge(remoteMessages);
            messages.removeAll(duplicateMessages.values());
        } catch (MessagingException e) {
            LogUtils.error("ImapService", "failed to delete remote messages");
        }
    }

    /**
     * Returns the row to fill in. For a known UID it is the existing row by id. For an unknown UID
     * in Sent it is the row returned by getLocalSentMessage for this mailbox and Message-ID.
     * Otherwise it is a fresh Message, which getOperation turns into an insert.
     */
    private static EmailContent.Message getLocalMessage(final Context context,
            final Mailbox folder, String remoteServerId, LocalMessageInfo info) {
        if (info != null) {
            return EmailContent.Message.restoreMessageWithId(context, info.mId);
        } else {
            if (folder.mType == Mailbox.TYPE_SENT) {
                return EmailContent.Message.getLocalSentMessage(context, folder.mId,
                        remoteServerId);
            }
            return new EmailContent.Message();
        }
    }

    /**
     * Works on the Sent mailbox only. Removing the old server id from localMessageMap keeps step 7
     * of synchronizeMailboxGeneric from deleting the matched local row, and the old id is queued
     * for deletion on the server.
     */
    private static void addDuplicateMessages(Mailbox folder, EmailContent.Message localMessage,
            Message remoteMessage, HashMap<String, LocalMessageInfo> localMessageMap,
            HashMap<String, Message> duplicateMessages) {
        if (folder.mType != Mailbox.TYPE_SENT) {
            return;
        }
        if (!TextUtils.isEmpty(localMessage.mServerId) &&
                !TextUtils.equals(localMessage.mServerId, remoteMessage.getUid())) {
            LogUtils.info("ImapService", "find duplicate message " + localMessage.mServerId);
            localMessageMap.remove(localMessage.mServerId);
            duplicateMessages.put(localMessage.mServerId, remoteMessage);
        }
    }

    /**
     * Fetches in slices of at most 50 messages. Example: 120 messages give fetches over [0,50),
     * [50,100) and [100,120), and an empty list makes no fetch call at all.
     */
    private static void fetchMessages(Folder remoteFolder, FetchProfile fp,
            List<Message> messagesNeedLoad, Folder.MessageRetrievalListener listener)
            throws MessagingException {
        int needLoadCount = messagesNeedLoad.size();
        for (int start = 0, end = 50; start < needLoadCount; start = end, end += 50) {
            if (end > needLoadCount) {
                end = needLoadCount;
            }
            // subList is a view on messagesNeedLoad, so the list must not change structurally
            // during the loop, including from inside the listener.
            List<Message> smallList = messagesNeedLoad.subList(start, end);
            remoteFolder.fetch(smallList.toArray(new Message[smallList.size()]), fp, listener);
        }
    }

    /**
     * isSaved chooses between an update on the row's own Uri and an insert into mBaseUri; either
     * way all of toContentValues is written.
     */
    private static ContentProviderOperation getOperation(EmailContent.Message localMessage) {
        final ContentValues cv = localMessage.toContentValues();
        final ContentProviderOperation.Builder builder;
        if (localMessage.isSaved()) {
            builder = ContentProviderOperation.newUpdate(localMessage.getUri());
        } else {
            builder = ContentProviderOperation.newInsert(localMessage.mBaseUri);
        }
        return builder.withValues(cv).build();
    }

    /**
     * Writes ops in one provider batch when forced or when at least 50 are queued, then always
     * clears the list, even on failure, so failed operations are dropped and not retried. The
     * aggregation and chat caches are cleared only after a successful write. Example: 49 queued
     * and not forced does nothing, 50 triggers a write, and an empty list returns at once even
     * when forced.
     */
    private static void applyBatchIfNeeded(final Context context,
            final ArrayList<ContentProviderOperation> ops, boolean forceApply) {
        final int opsSize = ops.size();
        if (opsSize == 0) {
            return;
        }
        if (forceApply || opsSize >= 50) {
            try {
                context.getContentResolver().applyBatch("com.android.email.provider", ops);
                AggregationStrategy.clearAggregationIdCache();
                ChatUtils.clearCacheMessages();
                LogUtils.info("ImapService", "applyBatch end");
            } catch (RemoteException re) {
                LogUtils.error("ImapService", "applyBatchIfNeeded RemoteException: " + re.getMessage());
            } catch (OperationApplicationException oae) {
                LogUtils.error("ImapService", "applyBatchIfNeeded OperationApplicationException: " + oae.getMessage());
            } finally {
                ops.clear();
            }
        }
    }

    /**
     * Loads id, read, favorite, loaded state, server id and flags for every local message of this
     * account and mailbox, keyed by server id. Rows with a null or empty server id are left out,
     * so the sync neither compares nor deletes them. If two rows share a server id, the later
     * cursor row replaces the earlier one.
     */
    private static HashMap<String, LocalMessageInfo> getLocalMessageInfo(final Context context,
            final Account account, final Mailbox folder) {
        final HashMap<String, LocalMessageInfo> localMessageMap = new HashMap<>();
        Cursor localUidCursor = null;
        try {
            localUidCursor = context.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                    LocalMessageInfo.PROJECTION, MessageColumns.ACCOUNT_KEY + "=?" + " AND "
                    + MessageColumns.MAILBOX_KEY + "=?", new String[] {
                    String.valueOf(account.mId), String.valueOf(folder.mId)
            }, null);
            while (localUidCursor.moveToNext()) {
                LocalMessageInfo info = new LocalMessageInfo(localUidCursor);
                if (!TextUtils.isEmpty(info.mServerId)) {
                    localMessageMap.put(info.mServerId, info);
                }
            }
        } finally {
            if (localUidCursor != null) {
                localUidCursor.close();
            }
        }
        return localMessageMap;
    }

    /**
     * Syncs one mailbox. The numbered steps below run in order, and each depends on the maps and
     * lists built by the ones before it.
     */
    private static synchronized void synchronizeMailboxGeneric(final Context context,
            final Account account, final Mailbox folder, boolean loadMore, boolean uiRefresh)
            throws MessagingException {
        LogUtils.info("ImapService", "synchronizeMailboxGeneric->-mailboxsync-->account:" + account + " ;mailbox:"
                + folder + " ;loadMore:" + loadMore + " ;uiRefresh:" + uiRefresh);
        // Drafts are only synced when draft sync is enabled; the outbox is never synced.
        if ((folder.mType == Mailbox.TYPE_DRAFTS && !HwUtility.isEnableSyncDraft())
                || folder.mType == Mailbox.TYPE_OUTBOX) {
            LogUtils.warn("ImapService", "synchronizeMailboxGeneric->-mailboxsync-->mailbox type is "
                        + "draft or outbox, return directly.");
            return;
        }
        // The local map is read before any server call. It is the source for the comparison in
        // step 5 and, after addDuplicateMessages removes entries, the list of rows checked for
        // deletion in step 7.
        HashMap<String, LocalMessageInfo> localMessageMap = getLocalMessageInfo(context, account, folder);
        // A null store is treated as a deleted account, and the sync ends without an error.
        Store remoteStore = Store.getInstance(account, context);
        if (remoteStore == null) {
            LogUtils.warn("ImapService", "account is apparently deleted");
            return;
        }
        Folder remoteFolder = remoteStore.getFolder(folder.mServerId);
        // Generally, system mailboxes should always exist. However, just to be safe,
        // attempt to create both when necessary.
        if (folder.mType == Mailbox.TYPE_TRASH || folder.mType == Mailbox.TYPE_SENT) {
            // Trash and Sent are created on the server when missing. If creation fails the sync
            // returns without error and nothing local changes.
            if (!remoteFolder.exists()) {
                if (!remoteFolder.create(Folder.FolderType.HOLDS_MESSAGES)) {
                    LogUtils.warn("ImapService", "could not create remote folder type %d", folder.mType);
                    return;
                }
            }
        }
        // Opened read-write because this sync may flag and expunge messages in
        // deleteDuplicateMessages; it is closed with close(false) at the end of the method.
        remoteFolder.open(Folder.OpenMode.READ_WRITE);
        // 1. Get the message count.
        final int remoteMessageCount = remoteFolder.getMessageCount();
        LogUtils.info("ImapService", "synchronizeMailboxGeneric->remoteMessageCount " +
                        remoteMessageCount + " messages in "
                        + HwUtils.convertMailbox(folder.mDisplayName, folder.mType) + "mailbox");
        // 2. Determine the limit # of messages to download
        int visibleLimit = folder.mVisibleLimit;
        // getSyncLimit is the window size per sync. visibleLimit is the mailbox's current window,
        // replaced by the sync limit when it is zero or negative.
        int newVisibleLimit = account.getSyncLimit();
        if (visibleLimit <= 0) {
            visibleLimit = newVisibleLimit;
            LogUtils.info("ImapService",
                    "synchronizeMailboxGeneric->reset mailbox.mVisibleLimit :"
                            + visibleLimit + "; mailbox.mDisplayName:"
                            + HwUtils.convertMailbox(folder.mDisplayName, folder.mType));
        }

        // 3. Diff to get the message count to load.
        if (loadMore) {
            // Example with a sync limit of 100: loadMore with visibleLimit 100 gives 200. Without
            // loadMore, visibleLimit 150 stays 150, while visibleLimit 60 is raised to 100. So the
            // window never falls below the sync limit and grows by one sync limit per loadMore.
            newVisibleLimit = visibleLimit + newVisibleLimit;
        } else if (visibleLimit >= newVisibleLimit) {
            newVisibleLimit = visibleLimit;
        }
        // The remote count and the new window are saved to the mailbox before any message is
        // fetched.
        folder.updateMessageCountVisibleLimit(context, remoteMessageCount, newVisibleLimit);
        // 4. Find the remote messages.
        Message[] remoteMessages = Message.EMPTY_ARRAY;
        if (remoteMessageCount > 0) {
            int remoteEnd = remoteMessageCount;
            // The window covers the highest sequence numbers. Example: 500 messages and a window
            // of 200 give remoteStart 300, so 301..500 are requested. With 120 messages and the
            // same window, remoteStart is clamped to 0 and 1..120 are requested.
            int remoteStart = remoteEnd - newVisibleLimit;
            if (remoteStart < 0) {
                remoteStart = 0;
            }
            // +1 because IMAP sequence numbers start at 1 and the range passed here is inclusive
            // at both ends.
            remoteMessages = remoteFolder.getMessages(remoteStart + 1, remoteEnd, null);
            // Getting nothing back when the server reported messages ends the sync here, before
            // step 7, so no local row is deleted because of an empty answer.
            if (isEmptyMessages(remoteMessages)) {
                LogUtils.error("ImapService", "synchronizeMailboxGeneric->cannot get remoteMessages");
                return;
            }
            LogUtils.info("ImapService", "received " + remoteMessages.length + " messages");
        }
        // 5. notExistMessages & syncMessages:
        final ArrayList<Message> notExistMessages = new ArrayList<Message>();
        final ArrayList<Message> syncMessages = new ArrayList<Message>();
        HashMap<String, Message> remoteMessageMap = new HashMap<String, Message>();
        // Walks the array from its last element, so both lists hold messages in the reverse of the
        // order getMessages returned them.
        for (int i = remoteMessages.length - 1; i >= 0; i--) {
            Message remoteMessage = remoteMessages[i];
            LogUtils.debug("ImapService", "remote message " + remoteMessage.getUid());

            // Every remote UID in the window goes into remoteMessageMap. Step 7 deletes any local
            // row whose server id is absent from it, so local rows older than the current window
            // are removed as well.
            remoteMessageMap.put(remoteMessage.getUid(), remoteMessage);
            LocalMessageInfo localMessage = localMessageMap.get(remoteMessage.getUid());
            // Missing, unloaded and partially loaded rows are downloaded again; fully loaded ones
            // only have their flags compared in step 6.
            if (localMessage == null ||
                    localMessage.mFlagLoaded == EmailContent.Message.FLAG_LOADED_UNLOADED ||
                    localMessage.mFlagLoaded == EmailContent.Message.FLAG_LOADED_PARTIAL) {
                notExistMessages.add(remoteMessage);
            } else {
                syncMessages.add(remoteMessage);
            }

        }
        LogUtils.info("ImapService", "remoteMessages unsynced:" + notExistMessages.size() +
                " update: " + syncMessages.size());
        // downloadFlagAndEnvelope may remove entries from notExistMessages (invalid or duplicate)
        // and from localMessageMap (duplicates), and steps 7 and 8 see those changes.
        if (notExistMessages.size() > 0) {
            // 5.1 Download basic info about the new/unloaded messages
            downloadFlagAndEnvelope(context, account, folder, remoteFolder, notExistMessages,
                    localMessageMap);
        }
        // 6. Update SyncMessages: flags and envelope
        ArrayList<ContentProviderOperation> updateOps = new ArrayList<ContentProviderOperation>();
        // Only FLAGS are fetched for already loaded messages, in slices of 50 without a listener;
        // the flags are then read from the Message objects with isSet.
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.FLAGS);
        fetchMessages(remoteFolder, fp, syncMessages, null);
        // Only flag kinds the folder reports as permanent are mirrored locally;
        // canCreateForwardedFlag is set by Flag.FLAGGED and guards the favorite column. If none of
        // the three is listed, step 6 writes nothing.
        Flag[] flags = remoteFolder.getPermanentFlags();
        boolean canCreateFlags = false;
        boolean canCreateForwardedFlag = false;
        boolean canCreateAnsweredFlag = false;
        for (Flag flag : flags) {
            if (flag == Flag.SEEN) {
                canCreateFlags = true;
            } else if (flag == Flag.FLAGGED) {
                canCreateForwardedFlag = true;
            } else if (flag == Flag.ANSWERED) {
                canCreateAnsweredFlag = true;
            }
        }
        if (canCreateFlags || canCreateForwardedFlag || canCreateAnsweredFlag) {
            int messageCount = syncMessages.size();
            for (int i = 0; i < messageCount; i++) {
                Message remoteMessage = syncMessages.get(i);
                LocalMessageInfo localMessage = localMessageMap.get(remoteMessage.getUid());
                // Skipped when the UID's entry was removed from localMessageMap after the split
                // above, which addDuplicateMessages can do.
                if (localMessage == null) {
                    continue;
                }
                boolean localRead = localMessage.mFlagRead;

                // Before writing a change, check the newest info written into the
                // message_update table.
                boolean isRemoteSeen = remoteMessage.isSet(Flag.SEEN);
                // A flag counts as changed only if the server keeps it permanently and the remote
                // value differs from the local row. Example: remote SEEN, local unread and SEEN
                // permanent give newSeen true.
                boolean newSeen = canCreateFlags && isRemoteSeen != localRead;

                boolean localFavorite = localMessage.mFlagFavorite;
                boolean isRemoteFlagged = remoteMessage.isSet(Flag.FLAGGED);
                boolean newFlagged = canCreateForwardedFlag && localFavorite != isRemoteFlagged;

                // Bit 0x40000 of the local flags is compared with the remote ANSWERED flag, and
                // generateContentValues sets or clears that same bit.
                boolean localAnswered = (localMessage.mFlags & 0x40000) != 0;
                boolean isRemoteAnswered = remoteMessage.isSet(Flag.ANSWERED);
                boolean newAnswered = canCreateAnsweredFlag && localAnswered != isRemoteAnswered;

                // When the updated table has a row for this message, a change is dropped if the
                // remote value already equals the value recorded in that row.
                if (newSeen || newFlagged || newAnswered) {
                    LogUtils.debug("ImapService", "synchronizeMailboxGeneric->" +
                            "start compare newSeen, newFlagged, newAnsweredwith message_update table. messageId:" + localMessage.mId);
                    LocalMessageInfo updateLocalMessageInfo = getUpdateLocalMessageInfo(context,
                            localMessage.mId);
                    // getUpdateLocalMessageInfo returns null when there is no such row or the
                    // query fails, and then the changes found above are all kept.
                    if (updateLocalMessageInfo != null) {

                        newSeen = isNewSeen(newSeen, canCreateFlags, isRemoteSeen,
                                updateLocalMessageInfo);
                        newFlagged = isNewFlagged(newFlagged, canCreateForwardedFlag, isRemoteFlagged,
                                updateLocalMessageInfo);
                        newAnswered = isNewAnswered(newAnswered, canCreateAnsweredFlag,
                                isRemoteAnswered, updateLocalMessageInfo);
                        LogUtils.debug("ImapService", "synchronizeMailboxGeneric->set newSeen " + newSeen + " set newFlagged " + newFlagged + " set newAnswered " + newAnswered);
                    }
                }

                // cv holds only the columns that changed. Each update is queued and written once
                // 50 operations are waiting.
                if (newSeen || newFlagged || newAnswered) {
                    Uri uri = ContentUris.withAppendedId(EmailContent.Message.MESSAGE_CONTENT_URI, localMessage.mId);
                    ContentValues cv = generateContentValues(isRemoteSeen, newSeen,
                            isRemoteFlagged, newFlagged, localMessage.mFlags, isRemoteAnswered, newAnswered);
                    LogUtils.debug("ImapService", "synchronizeMailboxGeneric-> message update. " + "newSeen:" + newSeen +
                            ";newFlagged:" + newFlagged + ";newAnswered:" + newAnswered
                            + "; messageId:" + localMessage.mId
                            + "; cv.size:" + cv.size());
                    updateOps.add(ContentProviderOperation.newUpdate(uri).withValues(cv).build());
                    applyBatchIfNeeded(context, updateOps, false);
                }
            }
        }
        // Writes the remaining flag updates before deletions are queued into the same list.
        applyBatchIfNeeded(context, updateOps, true);
        // 7. Find and delete remotely deleted messages
        Set<Map.Entry<String, LocalMessageInfo>> localMessageMapEntries = localMessageMap
                .entrySet();
        Iterator<Map.Entry<String, LocalMessageInfo>> localEntryIterator = localMessageMapEntries
                .iterator();
        // Each local row whose server id was not seen in this window gets deletes for its message
        // row, its updated-table row and its deleted-table row. That is three operations per row,
        // written whenever 50 or more are queued.
        while (localEntryIterator.hasNext()) {
            Map.Entry<String, LocalMessageInfo> entry = localEntryIterator.next();
            LocalMessageInfo info = entry.getValue();
            if (!remoteMessageMap.containsKey(info.mServerId)) {
                Uri uri = ContentUris.withAppendedId(EmailContent.Message.MESSAGE_CONTENT_URI, info.mId);
                LogUtils.debug("ImapService", "synchronizeMailboxGeneric->message delete, info.mId:"
                        + info.mId + uri);
                if (uri != null) {
                    updateOps.add(ContentProviderOperation.newDelete(uri).build());
                }

                Uri updatedUri = ContentUris.withAppendedId(EmailContent.Message.UPDATED_CONTENT_URI, info.mId);
                LogUtils.debug("ImapService", "synchronizeMailboxGeneric->Message.UPDATED_CONTENT_URI delete, "
                        + "info.mId:" + info.mId + updatedUri);
                if (updatedUri != null) {
                    updateOps.add(ContentProviderOperation.newDelete(updatedUri).build());
                }

                Uri deletedUri = ContentUris.withAppendedId(EmailContent.Message.DELETED_CONTENT_URI,
                        info.mId);
                LogUtils.debug("ImapService", "synchronizeMailboxGeneric->Message.DELETED_CONTENT_URI " +
                        "delete, info.mId:" + info.mId + deletedUri);
                if (deletedUri != null) {
                    updateOps.add(ContentProviderOperation.newDelete(deletedUri).build());
                }
                applyBatchIfNeeded(context, updateOps, false);
            }
        }
        // Writes the remaining deletes before step 8 starts downloading.
        applyBatchIfNeeded(context, updateOps, true);
        // 8. Load new messages
        loadUnsyncedMessages(context, account, remoteFolder, notExistMessages, folder);
        int unsyncedMessageSize = notExistMessages.size();
        LogUtils.info("ImapService", "unsyncedMessages.size() : " + unsyncedMessageSize);
        // The UIDs of unseen new messages, each listed once, are passed to HwUtils for new-mail
        // notification, together with whether chat mode is on.
        if (unsyncedMessageSize > 0) {
            ArrayList<String> tmpServerIdList = new ArrayList<>();
            for (int i = 0; i < unsyncedMessageSize; i++) {
                Message message = notExistMessages.get(i);
                if (!message.isSet(Flag.SEEN)) {
                    String serverId = message.getUid();
                    if (!tmpServerIdList.contains(serverId)) {
                        tmpServerIdList.add(serverId);
                    }
                }
            }
            LogUtils.debug("ImapService", "synchronizeMailboxGeneric->mAccount.mId: " +
                            account.mId + " mMailbox.mId: " + folder.mId +
                            " tmpServerIdList: " + tmpServerIdList);
            HwUtils.addNewEmailServerIdsForSendNotification(account.mId,
                    folder, tmpServerIdList, Preferences.getPreferences(
                            HwUtils.getAppContext()).isChatMode());
        }
        remoteFolder.close(false);
        return;
    }

    /**
     * Prepare local message info.
     *
     * @param isRemoteSeen
     *            the message is seen on the remote server.
     * @param newSeen
     *            whether the seen state has to be written.
     * @param isRemoteFlagged
     *            the message is flagged on the remote server.
     * @param newFlagged
     *            whether the flagged state has to be written.
     * @param oldFlags
     *            the local flags.
     * @param isRemoteAnswered
     *            the message is answered on the remote server.
     * @param newAnswered
     *            whether the answered state has to be written.
     * @return the values to update
     */

    private static ContentValues generateContentValues(boolean isRemoteSeen, boolean newSeen,
            boolean isRemoteFlagged, boolean newFlagged, int oldFlags,
            boolean isRemoteAnswered, boolean newAnswered) {
        // Example: newAnswered true, isRemoteAnswered false and oldFlags 0x40001 write FLAGS
        // 0x00001. The read and favorite columns are written, as booleans, only when their own new
        // flag is true.
        ContentValues cv = new ContentValues();
        if (newSeen) {
            cv.put(MessageColumns.FLAG_READ, isRemoteSeen);
        }
        if (newFlagged) {
            cv.put(MessageColumns.FLAG_FAVORITE, isRemoteFlagged);
        }
        if (newAnswered) {
            if (isRemoteAnswered) {
                oldFlags |= 0x40000;
            } else {
                oldFlags &= ~0x40000;
            }
            cv.put(MessageColumns.FLAGS, oldFlags);
        }

        return cv;
    }

    /**
     * Keeps newSeen unless the remote value already equals the read state in the updated-table
     * row; the next two helpers apply the same rule to favorite and to bit 0x40000.
     */
    private static boolean isNewSeen(boolean newSeen, boolean canCreateFlags, boolean isRemoteSeen,
            LocalMessageInfo updateLocalMessageInfo) {
        if (newSeen && canCreateFlags && isRemoteSeen == updateLocalMessageInfo.mFlagRead) {
            return false;
        }
        return newSeen;
    }

    /**
     * Same rule as isNewSeen, applied to mFlagFavorite of the updated-table row.
     */
    private static boolean isNewFlagged(boolean newFlagged, boolean canCreateForwardedFlag,
            boolean isRemoteFlagged, LocalMessageInfo updateLocalMessageInfo) {
        if (newFlagged && canCreateForwardedFlag
                && isRemoteFlagged == updateLocalMessageInfo.mFlagFavorite) {
            return false;
        }
        return newFlagged;
    }

    /**
     * Same rule, applied to bit 0x40000 of the updated-table row's flags.
     */
    private static boolean isNewAnswered(boolean newAnswered, boolean canCreateAnsweredFlag,
            boolean isRemoteAnswered, LocalMessageInfo updateLocalMessageInfo) {
        boolean localAnswered = (updateLocalMessageInfo.mFlags
                & 0x40000) != 0;
        if (newAnswered && canCreateAnsweredFlag && isRemoteAnswered == localAnswered) {
            return false;
        }
        return newAnswered;
    }

    /**
     * Runs in a fixed order: uploads, then updates, then deletes. A message moved to Trash and
     * then deleted is first moved on the server by the update pass, whose UID callback writes the
     * new UID into the deleted table, so the delete pass then finds it in the remote Trash.
     */
    public static void processPendingActionsSynchronous(Context context, Account account)
            throws MessagingException {
        TrafficStats.setThreadStatsTag(TrafficFlags.getSyncFlags(context, account));
        // accountIdArgs is the shared selection argument for all passes below.
        String[] accountIdArgs = new String[] {
                Long.toString(account.mId)
        };

        // Upload local sent messages first
        processPendingUploadsSynchronous(context, account, accountIdArgs, Mailbox.TYPE_SENT);
        // Upload drafts too when draft sync is enabled.
        if (HwUtility.isEnableSyncDraft()) {
            processPendingUploadsSynchronous(context, account, accountIdArgs, Mailbox.TYPE_DRAFTS);
        }

        processPendingUpdatesSynchronous(context, account, accountIdArgs);
        // Process the deletes after the updates
        processPendingDeletesSynchronous(context, account, accountIdArgs);
    }

    // Cache the Mailbox to avoid too many queries when deleting messages
    private static Mailbox getRemoteMailboxForMessage(Context context, EmailContent.Message message) {
        // Check to see whether we have an internal mailbox override, and if so, return it.
        if (!TextUtils.isEmpty(message.mProtocolSearchInfo)) {
            // The mailbox key and account key are not valid in this case, and the mailbox
            // value is stored in mProtocolSearchInfo. Validate it before returning.
            long accountId = message.mAccountKey;
            // Messages from an online search carry the searched mailbox's server id in
            // mProtocolSearchInfo, since searchMailboxImpl points their mailbox key at the result
            // mailbox. Such messages are resolved by server id and account key, and the result is
            // null when no mailbox matches.
            String serverId = message.mProtocolSearchInfo;
            Mailbox m = null;
            // Don't repeat this query if possible
            if (accountId == mLastSearchAccountKey && serverId.equals(mLastSearchServerId)) {
                m = mLastSearchRemoteMailbox;
            } else {
                // Only a found row updates the cache; a miss returns null and keeps the previous
                // entry.
                Cursor c = context.getContentResolver().query(Mailbox.CONTENT_URI,
                        Mailbox.CONTENT_PROJECTION,
                        MailboxColumns.SERVER_ID + "=? and " + MailboxColumns.ACCOUNT_KEY + "=?",
                        new String[] {
                                serverId, Long.toString(accountId)
                        }, null);
                try {
                    if (c.moveToNext()) {
                        m = new Mailbox();
                        m.restore(c);
                        mLastSearchAccountKey = accountId;
                        mLastSearchServerId = serverId;
                        mLastSearchRemoteMailbox = m;
                    } else {
                        return null;
                    }
                } finally {
                    c.close();
                }
            }
            return m;
        } else {
            // Other messages resolve through mMailboxKey, giving null if that mailbox no longer
            // exists.
            return Mailbox.restoreMailboxWithId(context, message.mMailboxKey);
        }
    }

    /**
     * Reads the account's deleted-messages table sorted by mailbox key. Rows whose remote mailbox
     * is Trash, or Drafts with draft sync on, are first expunged on the server. Every row whose
     * mailbox is still found is then removed from the deleted table, whatever its type. Rows whose
     * mailbox is gone stay, and one MessagingException stops the whole pass, leaving later rows
     * for the next run.
     */
    private static void processPendingDeletesSynchronous(Context context, Account account,
            String[] accountIdArgs) {
        Cursor deletes = context.getContentResolver().query(EmailContent.Message.DELETED_CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION, MessageColumns.ACCOUNT_KEY + "=?",
                accountIdArgs, EmailContent.MessageColumns.MAILBOX_KEY);
        long lastMessageId = -1;
        try {
            Store userTrashStore = null;
            try {
                // Defer setting up the store until we know we need to access it
                while (deletes.moveToNext()) {
                    // Load the Message and its Mailbox
                    // Note: If either can't be loaded, the message will not be processed
                    EmailContent.Message oldMessage =
                            EmailContent.getContent(context, deletes, EmailContent.Message.class);
                    if (oldMessage != null) {
                        lastMessageId = oldMessage.mId;
                        Mailbox oldBox = getRemoteMailboxForMessage(context, oldMessage);
                        if (oldBox == null) {
                            // No longer on the server - just continue
                            continue;
                        }
                        // Only trash, or drafts when draft sync is enabled, are deleted remotely
                        boolean needResync = oldBox.mType == Mailbox.TYPE_TRASH ||
                                (HwUtility.isEnableSyncDraft() && oldBox.mType == Mailbox.TYPE_DRAFTS);

                        // 2. If possible, load a remote store and delete the message there
                        if (needResync) {
                            // The store is created on the first message that needs a server call
                            // and reused for the rest of the pass.
                            if (userTrashStore == null) {
                                userTrashStore = Store.getInstance(account, context);
                            }
                            processPendingDeleteFromTrashOrDraft(
                                    userTrashStore, oldBox, oldMessage);
                        }

                        // 3. Finally, delete the message from the sync_delete table
                        Uri deletedUri = ContentUris.withAppendedId(EmailContent.Message.DELETED_CONTENT_URI, oldMessage.mId);
                        LogUtils.debug("ImapService", "processPendingDeletesSynchronous->" +
                                "Message.DELETED_CONTENT_URI delete, oldMessage.mId:" + oldMessage.mId);
                        // Reached only after the server delete returned normally. If
                        // processPendingDeleteFromTrashOrDraft throws, the loop ends before this
                        // line and the record stays for the next run.
                        context.getContentResolver().delete(deletedUri,
                                null, null);
                    }
                }
            } catch (MessagingException me) {
                String keyInfo = "pendDelete failed";
                // The same error code is reported by the upload, update and delete passes; keyInfo
                // tells them apart.
                int errorCode = 907009005;
                MonitorReporter.reportEmailWithAddressAndException(
                        errorCode, keyInfo, me, account.mEmailAddress);
                // Log for now and move on.
                LogUtils.warn("ImapService", "Unable to process pending delete for id="
                        + lastMessageId + ": " + me);
            }
        } finally {
            deletes.close();
        }
    }

    /**
     * For each mailbox of the given type in the account, finds messages to upload: for Sent, rows
     * with no server id; for Drafts, rows with bit 268435456 set in FLAGS. Each goes to
     * processUploadMessage, and other types are skipped. The store and mailbox are loaded only
     * once a first message is found, and one MessagingException ends the pass for all remaining
     * mailboxes.
     */
    private static synchronized void processPendingUploadsSynchronous(
            Context context, Account account, String[] accountIdArgs, int type) {
        ContentResolver resolver = context.getContentResolver();
        // type is appended to the selection as an int, while the account id is passed through
        // accountIdArgs.
        Cursor c = resolver.query(Mailbox.CONTENT_URI, EmailContent.ID_PROJECTION,
                MailboxColumns.ACCOUNT_KEY + "=? and " + MailboxColumns.TYPE + "=" + type, accountIdArgs, null);
        try {
            Store userSentStore = null;
            long lastMessageId = -1;
            try {
                // Demand load mailbox
                while (c.moveToNext()) {
                    long mailboxId = c.getLong(EmailContent.ID_PROJECTION_COLUMN);
                    Cursor unsentMessages = null;
                    Mailbox mailbox = null;
                    if (type == Mailbox.TYPE_SENT) {
                        // Upsync all local sent messages to the remote server
                        unsentMessages = resolver.query(EmailContent.Message.MESSAGE_CONTENT_URI,
                                EmailContent.ID_PROJECTION,
                                EmailContent.MessageColumns.MAILBOX_KEY + "=? and (" +
                                SyncColumns.SERVER_ID + " is null or " + SyncColumns.SERVER_ID + "='')",
                                new String[] { Long.toString(mailboxId) }, null);
                        // mailbox is reset for each mailbox row, so it is restored from mailboxId
                        // only when that mailbox's first message turns up.
                        mailbox = null;
                    } else if (type == Mailbox.TYPE_DRAFTS) {
                        // Upsync all local drafts messages marked for upload to the remote server.
                        unsentMessages = resolver.query(
                                EmailContent.Message.MESSAGE_CONTENT_URI,
                                EmailContent.ID_PROJECTION,
                                "(" + MessageColumns.FLAGS + " & 268435456) != 0"
                                        + " AND " + MessageColumns.MAILBOX_KEY + "=?",
                                new String[] { Long.toString(mailboxId) }, null);
                        mailbox = null;
                    } else {
                        continue;
                    }

                    // Not expecting to use a cursor join here.
                    // It is not expected to have multiple sent messages unless on an error
                    // condition or in a test scenario with sync off.
                    try {
                        while (unsentMessages.moveToNext()) {
                            if (userSentStore == null) {
                                userSentStore = Store.getInstance(account, context);
                            }
                            if (mailbox == null) {
                                mailbox = Mailbox.restoreMailboxWithId(context, mailboxId);
                                // If the mailbox row has vanished, the message is skipped and
                                // mailbox stays null, so the restore is tried again for the next
                                // message.
                                if (mailbox == null) {
                                    continue;
                                }
                            }
                            lastMessageId = unsentMessages.getLong(EmailContent.ID_PROJECTION_COLUMN);
                            // lastMessageId is kept only for the warning logged if this upload
                            // throws.
                            processUploadMessage(context, userSentStore, mailbox, lastMessageId);
                        }
                    } finally {
                        if (unsentMessages != null) {
                            unsentMessages.close();
                        }
                    }
                }
            } catch (MessagingException me) {
                String keyInfo = "pendUpload failed";
                int errorCode = 907009005;
                MonitorReporter.reportEmailWithAddressAndException(
                        errorCode, keyInfo, me, account.mEmailAddress);
                // Log for now and move on.
                LogUtils.warn("ImapService",
                        "Unable to process pending upsync for id=" + lastMessageId + ": " + me);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Each updated-table row (content) records a message's earlier state and is used to find the
     * message's folder on the server. oldMessage is the current local row, or its copy in the
     * deleted table, and its read, favorite, answered and mailbox values are pushed to the server.
     * The record is then removed by handleUpdatedMessage when processing reports success or when
     * nothing changed.
     */
    private static void processPendingUpdatesSynchronous(Context context, Account account,
        String[] accountIdArgs) {
        ContentResolver resolver = context.getContentResolver();
        Cursor updates = resolver.query(EmailContent.Message.UPDATED_CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION, MessageColumns.ACCOUNT_KEY + "=?",
                accountIdArgs, EmailContent.MessageColumns.MAILBOX_KEY);
        long lastMessageId = -1;
        try {
            Store remoteStore = null;
            Mailbox oldMailbox = null;
            while (updates.moveToNext()) {
                EmailContent.Message content = EmailContent.getContent(context, updates,
                        EmailContent.Message.class);
                lastMessageId = content.mId;
                // Load the old message and its mailbox
                // Note: If either can't be loaded, the message will not be processed
                EmailContent.Message oldMessage =
                        EmailContent.Message.restoreMessageWithId(context, content.mId);
                if (oldMessage == null) {
                    LogUtils.info("ImapService", "processPendingUpdateSynchronous message is deleted, restore from message_delete");
                    // A message already deleted locally is read from the deleted table, so its
                    // pending changes can still be sent.
                    oldMessage = EmailContent.Message.restorDeleteMessageWithId(context, content.mId);
                }
                final boolean dataRemains = oldMessage != null;
                boolean readChanged = false;
                boolean flaggedChanged = false;
                boolean moved = false;
                boolean answeredChanged = false;
                boolean handleDelete = false;
                // Check for moved to trash
                if (dataRemains) {
                    oldMailbox = Mailbox.restoreMailboxWithId(context, oldMessage.mMailboxKey);
                    if (oldMailbox == null) {
                        // This can happen if a sync starts between the time a
                        // user deletes a mailbox
                        // and the deletion of associated messages takes place
                        continue;
                    }

                    // Here oldMailbox is the current local mailbox, the destination. A change into
                    // Trash becomes a move to the remote Trash (handleDelete), and any other
                    // mailbox change is a plain move.
                    if (content.mMailboxKey != oldMessage.mMailboxKey) {
                        if (oldMailbox.mType == Mailbox.TYPE_TRASH) {
                            handleDelete = true;
                        } else {
                            // If this is a move within another folder, process
                            // it there
                            moved = true;
                        }
                    }
                    // Read and favorite changes come from comparing the two rows, and the answered
                    // change from bit 0x40000 of their flags.
                    readChanged = content.mFlagRead != oldMessage.mFlagRead;
                    flaggedChanged = content.mFlagFavorite != oldMessage.mFlagFavorite;
                    // Pull the bit from the flags integer
                    answeredChanged = (content.mFlags & 0x40000) !=
                            (oldMessage.mFlags & 0x40000);
                }
                // updated stays true when nothing changed, so a record with no differences is
                // simply removed.
                boolean updated = true;
                // If needed, get a remote store
                if (remoteStore == null && (handleDelete || readChanged || flaggedChanged ||
                        moved || answeredChanged)) {
                    // The store is opened once, for the first record that needs server work.
                    remoteStore = Store.getInstance(account, context);
                }
                // Process local changes
                if (readChanged || flaggedChanged || moved || answeredChanged) {
                    // A move into Trash never sets moved, but flag changes can come with it. Then
                    // both calls run, and the result of processPendingMoveToTrash decides whether
                    // the record is removed.
                    updated = processPendingDataChange(context, remoteStore, oldMailbox, readChanged,
                            flaggedChanged,
                            moved,
                            answeredChanged, content, oldMessage,
                            Utility.isPetalMailAddress(account.getEmailAddress()));

                    LogUtils.info("ImapService", "processPendingDataChange " + updated);
                }
                if (handleDelete) {
                    // Move the message to the remote trash
                    updated = processPendingMoveToTrash(context, remoteStore, oldMailbox,
                            content, oldMessage,
                            Utility.isPetalMailAddress(account.getEmailAddress()));
                    LogUtils.info("ImapService", "processPendingMoveToTrash " + updated);
                }
                // If successful, delete the "updated" record
                if (updated) {
                    // A false result leaves the record in place for the next pass.
                    handleUpdatedMessage(resolver, content, oldMessage);
                }
            }
        } catch (MessagingException e) {
            // One MessagingException ends the pass; the remaining records wait for the next run.
            String keyInfo = "pendUpdate failed";
            int errorCode = 907009005;
            MonitorReporter.reportEmailWithAddressAndException(
                    errorCode, keyInfo, e, account.mEmailAddress);
            // Log for now and move on.
            LogUtils.warn("ImapService", "Unable to process pending update for id="
                    + lastMessageId + ": " + e);
        } finally {
            updates.close();
        }
    }

    /**
     * The updated record is deleted only if its timestamp still equals the one read at the start,
     * so a record whose timestamp changed meanwhile is kept.
     */
    private static void handleUpdatedMessage(ContentResolver resolver, EmailContent.Message content,
            EmailContent.Message oldMessage) {
        LogUtils.debug("ImapService", "delete updatedMessage: " + content.mId);
        Uri uri = ContentUris.withAppendedId(EmailContent.Message.UPDATED_CONTENT_URI, content.mId);
        int deleteResult = resolver.delete(uri, MessageColumns.TIMESTAMP + "=?",
                new String[] { Long.toString(content.mTimeStamp) });
        // When nothing was deleted, the kept record is overwritten with the current local mailbox,
        // read, favorite and flags values, which match what was just pushed to the server.
        if (deleteResult == 0 && oldMessage != null) {
            LogUtils.info("ImapService", "message %d local data updated", oldMessage.mId);
            // The updated record changed meanwhile; record the local data in it
            ContentValues common = new ContentValues();
            common.put(MessageColumns.MAILBOX_KEY, oldMessage.mMailboxKey);
            common.put(MessageColumns.FLAG_READ, oldMessage.mFlagRead);
            common.put(MessageColumns.FLAG_FAVORITE, oldMessage.mFlagFavorite);
            common.put(MessageColumns.FLAGS, oldMessage.mFlags);
            resolver.update(uri, common, null, null);
        }
    }

    /**
     * Processes a single pending message upload.
     *
     * @param messageId     The id of the message to be uploaded
     */
    private static void processUploadMessage(Context context, Store store,
            Mailbox mailbox,
            long messageId) throws MessagingException {
        // Decides per mailbox type whether to append the message and whether its updated record is
        // removed. Drafts upload only when draft sync is on and canUpSync agrees, Outbox and Trash
        // are skipped, and other mailboxes upload only if the message still belongs to them. A
        // null message just has its record removed.
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(context, messageId);
        boolean deleteMessage = true;
        if (message == null) {
            LogUtils.debug("ImapService", "Upsync failed for null message, id=" + messageId);
        } else if (mailbox.mType == Mailbox.TYPE_DRAFTS) {
            LogUtils.info("ImapService", "Upsyc triggered for message id=" + messageId);
            deleteMessage = HwUtility.isEnableSyncDraft()
                    && sHwServiceEx.canUpSync(context, messageId)
                    && processPendingAppend(context, store, mailbox, message);
        } else if (mailbox.mType == Mailbox.TYPE_OUTBOX) {
            LogUtils.debug("ImapService", "Upsync skipped for mailbox=outbox, id=" + messageId);
            deleteMessage = false;
        } else if (mailbox.mType == Mailbox.TYPE_TRASH) {
            LogUtils.debug("ImapService", "Upsync skipped for mailbox=trash, id=" + messageId);
            deleteMessage = false;
        } else if (message.mMailboxKey == mailbox.mId) {
            LogUtils.info("ImapService", "Upsyc triggered for message id=" + messageId);
            deleteMessage = processPendingAppend(context, store, mailbox, message);
        } else {
            LogUtils.debug("ImapService", "Upsync skipped; mailbox changed, id=" + messageId);
            deleteMessage = false;
        }
        // deleteMessage ends true after a successful append, or when the message row was missing.
        if (deleteMessage) {
            Uri uri = ContentUris.withAppendedId(EmailContent.Message.UPDATED_CONTENT_URI, messageId);
            LogUtils.debug("ImapService",
                    "processUploadMessage->Message.UPDATED_CONTENT_URI delete, messageId:"
                            + messageId);
            if (uri != null) {
                context.getContentResolver().delete(uri, null, null);
            }
        }
    }

    /**
     * Pushes oldMessage's read, favorite and answered values to the message's remote folder, which
     * is found from 'message', the updated record. oldFlagAnswered receives whether the answered
     * bit changed. A move copies into localMailbox's remote folder and expunges the source, or
     * uses moveMessages when isPetalMail is true. True means the record may be removed, also when
     * there is nothing to do on the server; false only when the source folder is missing or not
     * writable.
     */
    private static boolean processPendingDataChange(Context context, Store remoteStore,
            Mailbox localMailbox, boolean readChanged, boolean flaggedChanged,
            boolean moved, boolean oldFlagAnswered, EmailContent.Message message,
            EmailContent.Message oldMessage, boolean isPetalMail) throws MessagingException {
        LogUtils.info("ImapService", "processPendingDataChange isPetalMail" + isPetalMail);
        Mailbox remoteMailbox = getRemoteMailboxForMessage(context, message);
        // Server ids starting with SYNC_SERVER_ID_PREFIX are treated like empty ones: there is no
        // server copy to change, so the record is reported done.
        if (oldMessage.mServerId == null || oldMessage.mServerId.equals("") ||
                oldMessage.mServerId.startsWith(SYNC_SERVER_ID_PREFIX) ||
                remoteMailbox == null) {
            LogUtils.info("ImapService", "serverId is empty or local");
            return true;
        }
        if (remoteMailbox.mType == Mailbox.TYPE_DRAFTS && !HwUtility.isEnableSyncDraft()
                || remoteMailbox.mType == Mailbox.TYPE_OUTBOX) {
            LogUtils.info("ImapService", "mailbox don't support update " + remoteMailbox.mType);
            return true;
        }
        // 2. Open the remote folder
        Folder remoteFolder = remoteStore.getFolder(remoteMailbox.mServerId);
        // If the remote folder doesn't exist, there's not a lot we can do here.
        if (!remoteFolder.exists()) {
            return false;
        }
        remoteFolder.open(Folder.OpenMode.READ_WRITE);
        // A folder that does not open read-write is closed and reported as false, so the record is
        // retried later.
        if (remoteFolder.getMode() != Folder.OpenMode.READ_WRITE) {
            remoteFolder.close(false);
            return false;
        }
        // 3. Finally, apply the changes to the message
        Message remoteMessage = remoteFolder.getMessage(oldMessage.mServerId);
        if (remoteMessage == null) {
            LogUtils.info("ImapService", "remote message is null for serverId " +
                    oldMessage.mServerId);
            // Still return true, so the UPDATED_CONTENT_URI can be
            // deleted.
            remoteFolder.close(false);
            return true;
        }
        LogUtils.info("ImapService", "Update for msg id=" +
                oldMessage.mId + " read=" + oldMessage.mFlagRead + " flagged=" +
                oldMessage.mFlagFavorite + " answered=" +
                ((oldMessage.mFlags &
                        0x40000) != 0) + " new mailbox=" +
                oldMessage.mMailboxKey);
        Message[] messages = new Message[] {
                remoteMessage
        };
        if (readChanged) {
            // The value written comes from oldMessage, the current local row, not from the updated
            // record.
            remoteFolder.setFlags(messages, FLAG_LIST_SEEN, oldMessage.mFlagRead);
        }
        if (flaggedChanged) {
            remoteFolder.setFlags(messages, FLAG_LIST_FLAGGED, oldMessage.mFlagFavorite);
        }
        if (oldFlagAnswered) {
            boolean newFlagAnswered = (oldMessage.mFlags &
                    0x40000) != 0;
            remoteFolder.setFlags(messages, FLAG_LIST_ANSWERED, newFlagAnswered);
        }
        if (moved) {
            // The destination is the remote folder of the current local mailbox. If it is missing
            // the move is dropped, but true still lets the record be removed.
            Folder toFolder = remoteStore.getFolder(localMailbox.mServerId);
            if (!toFolder.exists()) {
                LogUtils.warn("ImapService", "remote folder is not exist, cancel the move operation");
                remoteFolder.close(false);
                return true;
            }
            // Update the mail server id after the move
            remoteMessage.setMessageId(oldMessage.mMessageId);
            // The callbacks write any new UID reported for the moved message into the local row's
            // server id.
            Folder.MessageUpdateCallbacks callbacks =
                    getMessageUpdateCallbacksSync(context, oldMessage);
            if (isPetalMail) {
                remoteFolder.moveMessages(messages, toFolder, callbacks);
                remoteFolder.close(false);
                return true;
            }
            // copy message to new folder.
            remoteFolder.copyMessages(messages, toFolder, callbacks);
            // Without moveMessages, a move is a copy followed by flagging DELETED and expunging
            // just this message in the source folder.
            remoteMessage.setFlag(Flag.DELETED, true);
            remoteFolder.expunge(new Message[] { remoteMessage });
        }
        remoteFolder.close(false);
        return true;
    }

    /**
     * Updates the server id of the moved message in the local mailbox.
     *
     * @param context the context
     * @param newMessage the local message
     * @return the callbacks
     */
    private static Folder.MessageUpdateCallbacks getMessageUpdateCallbacksSync(
            final Context context, final EmailContent.Message newMessage) {
        // onMessageUidChange always updates the row in the message table; compare
        // getMessageUpdateCallbacks, which also handles rows that remain only in the deleted
        // table.
        Folder.MessageUpdateCallbacks callbacks = new Folder.MessageUpdateCallbacks() {
            @Override
            public void onMessageUidChange(Message message, String newUid) {
                ContentValues cv = new ContentValues();
                cv.put(SyncColumns.SERVER_ID, newUid);
                LogUtils.debug("ImapService", "processPendingDataChange-> " +
                        "message update. ; newMessageId:" + newMessage.mId + "; cv.size:" + cv.size());
                context.getContentResolver().update(ContentUris.withAppendedId(
                        EmailContent.Message.MESSAGE_CONTENT_URI,
                        newMessage.mId), cv, null, null);
            }
        };
        return callbacks;
    }

    /**
     * Moves the message from the remote folder it was last synced in to the remote folder of
     * newMailbox, creating that folder when missing. Returns true when there is nothing to do
     * (empty or local server id, unknown or Trash source, message gone) and after the move.
     * Returns false when the source is missing or either folder cannot be opened read-write.
     */
    private static boolean processPendingMoveToTrash(Context context, Store remoteStore,
            Mailbox newMailbox, EmailContent.Message message, EmailContent.Message oldMessage, boolean isPetalMail)
            throws MessagingException {
        LogUtils.info("ImapService", "processPendingMoveToTrash isPetalMail " + isPetalMail);
        // 0. No remote move if special case
        if (oldMessage.mServerId == null || oldMessage.mServerId.equals("") ||
                oldMessage.mServerId.startsWith(SYNC_SERVER_ID_PREFIX)) {
            LogUtils.info("ImapService", "serverId is empty or local");
            return true;
        }

        // 1. Escape early if we can't create the remote folder
        Mailbox remoteMailbox = getRemoteMailboxForMessage(context, message);
        if (remoteMailbox == null) {
            LogUtils.info("ImapService", "mailbox is null");
            return true;
        }

        if (remoteMailbox.mType == Mailbox.TYPE_TRASH) {
            LogUtils.info("ImapService", "don't support delete from trash here");
            return true;
        }

        Folder remoteSrcFolder = remoteStore.getFolder(remoteMailbox.mServerId);
        if (!remoteSrcFolder.exists()) {
            return false;
        }

        remoteSrcFolder.open(Folder.OpenMode.READ_WRITE);
        if (remoteSrcFolder.getMode() != Folder.OpenMode.READ_WRITE) {
            remoteSrcFolder.close(false);
            return false;
        }

        // 2. Find the remote original message
        Message remoteMessage = remoteSrcFolder.getMessage(message.mServerId);

        if (remoteMessage == null) {
            // The message was deleted. We'll count that as a success,
            // with no further work to do
            remoteSrcFolder.close(false);
            return true;
        }

        // 3. Copy the message to its new folder
        Folder remoteDstFolder = remoteStore.getFolder(newMailbox.mServerId);
        // If the target folder still does not exist after create, the copy block is skipped and
        // the message is only deleted from the source.
        if (!remoteDstFolder.exists()) {
            remoteDstFolder.create(Folder.FolderType.HOLDS_MESSAGES);
        }

        // Allow failures to exist as long as we get a copy to the folder
        if (remoteDstFolder.exists()) {
            remoteDstFolder.open(Folder.OpenMode.READ_WRITE);
            if (remoteDstFolder.getMode() != Folder.OpenMode.READ_WRITE) {
                remoteSrcFolder.close(false);
                remoteDstFolder.close(false);
                return false;
            }

            Folder.MessageUpdateCallbacks callbacks =
                    getMessageUpdateCallbacks(context, oldMessage);
            if (isPetalMail) {
                remoteSrcFolder.moveMessages(new Message[] { remoteMessage }, remoteDstFolder, callbacks);
                remoteSrcFolder.close(false);
                remoteDstFolder.close(false);
                return true;
            }
            // copy message to new folder
            remoteSrcFolder.copyMessages(new Message[] { remoteMessage }, remoteDstFolder,
                    callbacks);
            remoteDstFolder.close(false);
        }

        // 4. Delete remote remoteMessage.
        remoteMessage.setFlag(Flag.DELETED, true);
        // Reached after a copy, or directly when the target folder could not be created.
        remoteSrcFolder.expunge(new Message[] { remoteMessage });
        remoteSrcFolder.close(false);

        return true;
    }

    /**
     * Update serverId for the final sync to trash mailbox
     *
     * @param context the context
     * @param newMessage the local message
     * @return the callbacks
     */
    private static Folder.MessageUpdateCallbacks getMessageUpdateCallbacks(
            final Context context, final EmailContent.Message newMessage) {
        // If the row was already deleted locally and remains only in the deleted table, the new
        // UID is written there, so the later delete pass expunges the message under its new UID.
        // Otherwise the message row itself gets the new server id.
        Folder.MessageUpdateCallbacks callbacks = new Folder.MessageUpdateCallbacks() {
            @Override
            public void onMessageUidChange(Message message, String newUid) {
                ContentValues cv = new ContentValues();
                cv.put(SyncColumns.SERVER_ID, newUid);
                LogUtils.debug("ImapService", "onMessageUidChange-> message update " +
                                "; newMessageId:" + newMessage.mId + "; cv.size:" + cv.size());
                // The message may only be left in the message_delete table.
                if(EmailContent.Message.restoreMessageWithId(context, newMessage.mId) == null &&
                    EmailContent.Message.restorDeleteMessageWithId(context, newMessage.mId) != null) {
                    LogUtils.info("ImapService", "onMessageUidChange change msg from message_delete table");
                    Uri uri = ContentUris.withAppendedId(EmailContent.Message.DELETED_CONTENT_URI, newMessage.mId);
                    context.getContentResolver().update(uri, cv, null, null);
                } else {
                    context.getContentResolver().update(newMessage.getUri(), cv, null, null);
                }
            }
        };
        return callbacks;
    }

    /**
     * Repeats the caller's mailbox-type check, so it returns for any other type. A missing folder,
     * a folder not writable or a message already gone all return quietly, and the caller then
     * removes the deleted record. Otherwise the message is flagged DELETED and expunged on its
     * own.
     */
    private static void processPendingDeleteFromTrashOrDraft(
            Store remoteStore, Mailbox oldBox, EmailContent.Message oldMessage)
            throws MessagingException {

        boolean needResync = oldBox.mType == Mailbox.TYPE_TRASH ||
                (HwUtility.isEnableSyncDraft() && oldBox.mType == Mailbox.TYPE_DRAFTS);
        if (!needResync) {
            return;
        }
        Folder remoteFolder = remoteStore.getFolder(oldBox.mServerId);
        if (!remoteFolder.exists()) {
            return;
        }
        remoteFolder.open(Folder.OpenMode.READ_WRITE);
        if (remoteFolder.getMode() != Folder.OpenMode.READ_WRITE) {
            remoteFolder.close(false);
            return;
        }
        Message remoteMessage = remoteFolder.getMessage(oldMessage.mServerId);
        if (remoteMessage == null) {
            remoteFolder.close(false);
            return;
        }
        remoteMessage.setFlag(Flag.DELETED, true);
        remoteFolder.expunge(new Message[] { remoteMessage });
        remoteFolder.close(false);
    }

    /**
     * Server ids with this prefix are treated by processPendingDataChange and
     * processPendingMoveToTrash as having no server copy.
     */
    private static final String SYNC_SERVER_ID_PREFIX = "Local-";

    /**
     * Fixed snapshot of one provider row; the COLUMN_ constants are indexes into PROJECTION and
     * must stay in the same order. The same projection reads both the message table and the
     * updated table.
     */
    private static class LocalMessageInfo {
        private static final int COLUMN_ID = 0;
        private static final int COLUMN_FLAG_READ = 1;
        private static final int COLUMN_FLAG_FAVORITE = 2;
        private static final int COLUMN_FLAG_LOADED = 3;
        private static final int COLUMN_SERVER_ID = 4;
        private static final int COLUMN_FLAG_FLAGS = 5;

        private static final String[] PROJECTION = new String[] {
                EmailContent.RECORD_ID, MessageColumns.FLAG_READ, MessageColumns.FLAG_FAVORITE,
                MessageColumns.FLAG_LOADED, SyncColumns.SERVER_ID, MessageColumns.FLAGS
        };

        final long mId;
        final boolean mFlagRead;
        final boolean mFlagFavorite;
        final int mFlagLoaded;
        final String mServerId;
        final int mFlags;

        LocalMessageInfo(Cursor c) {
            mId = c.getLong(COLUMN_ID);
            // Boolean columns are stored as integers, and any non-zero value reads as true.
            mFlagRead = c.getInt(COLUMN_FLAG_READ) != 0;
            mFlagFavorite = c.getInt(COLUMN_FLAG_FAVORITE) != 0;
            mFlagLoaded = c.getInt(COLUMN_FLAG_LOADED);
            mServerId = c.getString(COLUMN_SERVER_ID);
            mFlags = c.getInt(COLUMN_FLAG_FLAGS);
        }

    }

    /**
     * Pairs a search hit with its numeric UID, parsed once so the sort compares longs.
     */
    private static class SortableMessage {
        private final Message mMessage;
        private final long mUid;

        SortableMessage(Message message, long uid) {
            mMessage = message;
            mUid = uid;
        }
    }

    /**
     * Binder returned by onBind to every client. Each of its methods first checks the caller
     * through HwUtils.checkAidlPermission.
     */
    private final EmailServiceStub mBinder = new EmailServiceStub() {
        @Override
        public void loadMore(long messageId) throws RemoteException {
            // loadMore does nothing beyond the permission check.
            HwUtils.checkAidlPermission(ImapService.this.getPackageManager(), "ImapService->loadMore");
        }

        @Override
        public int searchMessages(long accountId, SearchParams params, long destMailboxId) {
            try {
                HwUtils.checkAidlPermission(ImapService.this.getPackageManager(), "ImapService->searchMessages");
                // A MessagingException from the search becomes a count of 0; any other exception,
                // including one from the permission check, still reaches the caller.
                return searchMailboxImpl(getApplicationContext(), accountId, params, destMailboxId);
            } catch (MessagingException e) {
                return 0;
            }
        }

        @Override
        public int searchMessagesEx(long accountId, SearchParams params, long destMailboxId) {
            try {
                HwUtils.checkAidlPermission(ImapService.this.getPackageManager(), "ImapService->searchMessagesEx");
                return searchMailboxImpl(getApplicationContext(), accountId, params, destMailboxId);
            } catch (MessagingException e) {
                SearchHelper.w("ImapService", "searchMailboxImpl->imap->onlinesearch->searchMessagesEx->e:" + e.getMessage(),e);
                return 0;
            }
        }

        @Override
        public int searchMessagesExWithBundle( long accountId, long destMailboxId,
                Bundle bundle) {
            try {
                HwUtils.checkAidlPermission(ImapService.this.getPackageManager(), "ImapService->searchMessagesExWithBundle");
                LogUtils.info("ImapService", "searchMailboxImpl->imap->onlinesearch->--->searchMessagesExWithBundle");
                // The parameters are rebuilt from the Bundle and then handled exactly like
                // searchMessagesEx.
                SearchParams searchParams = SearchParams
                        .restoreSearchParamsFromBundle(bundle);
                return searchMailboxImpl(getApplicationContext(), accountId,
                        searchParams, destMailboxId);
            } catch (MessagingException e) {
                SearchHelper.w("ImapService", "searchMailboxImpl->imap->onlinesearch->searchMessagesExWithBundle->e:" + e.getMessage(),e);
                return 0;
            }
        }

        @Override
        public int getCapabilities(Account acct) throws RemoteException {
            HwUtils.checkAidlPermission(ImapService.this.getPackageManager(), "ImapService->getCapabilities");
            // Returns the same fixed capability value for every account; acct is not read.
            return 65;
        }

        @Override
        public void serviceUpdated(String emailAddress) throws RemoteException {
            HwUtils.checkAidlPermission(ImapService.this.getPackageManager(), "ImapService->serviceUpdated");
            // IMAP has no requirement to use the AccountService callback
            // mechanism
            // for post-creation account setup.
        }

    };

    /**
     * Searches the remote mailbox and downloads one page of the result into the destination
     * mailbox. A search with offset 0 starts a new search and caches the result sorted by
     * UID in sSearchResults; a search with another offset loads more from that cached result.
     *
     * @param appContext                context used for querying the databases
     * @param searchAccountId           AccountId being searched
     * @param searchParams              The search parameters.
     * @param destMailboxId             The mailbox that receives the found messages.
     * @return the total count of the search result
     * @throws MessagingException
     */
    private static int searchMailboxImpl(final Context appContext, final long searchAccountId,
            final SearchParams searchParams, final long destMailboxId) throws MessagingException {

        SearchHelper.i("ImapService", "searchMailboxImpl->imap->onlinesearch->start IMAP online search");

        // All three rows must exist. A missing account, searched mailbox or destination mailbox
        // returns 0 before the server is contacted.
        Account account = Account.restoreAccountWithId(appContext, searchAccountId);
        Mailbox searchMailbox = Mailbox.restoreMailboxWithId(appContext, searchParams.mMailboxId);
        Mailbox destMailbox = Mailbox.restoreMailboxWithId(appContext, destMailboxId);

        if (account == null || searchMailbox == null || destMailbox == null) {
            SearchHelper.i("ImapService", "searchMailboxImpl->imap->onlinesearch->Attempted search for "
                    + searchParams + " but account or mailbox information was missing");
            return 0;
        }

        Store remoteStore = null;
        int totalCount = 0;
        int remoteCount = 0;
        try {
            // The store is opened for each search, and closeConnections in the finally block runs
            // on every exit after this point, the early returns included.
            remoteStore = Store.getInstance(account, appContext);
            Folder remoteFolder = remoteStore.getFolder(searchMailbox.mServerId);
            remoteFolder.open(Folder.OpenMode.READ_WRITE);

            SortableMessage[] sortableMessages = new SortableMessage[] {};
            // Treat an offset of 0 as the start of a fresh search. Otherwise, the search result
            // must already exist in sSearchResults.
            if (searchParams.mOffset != 0) {// loadmore
                SearchHelper.i("ImapService", "searchMailboxImpl->imap->onlinesearch->searchParams.mOffset != 0: mOffset:"
                        + searchParams.mOffset);

                synchronized (sSearchResults) {
                    // Pages come only from the cache; the folder is opened but not searched again,
                    // and without a cached result the call returns 0.
                    sortableMessages = sSearchResults.get(searchAccountId);
                }
                if (sortableMessages == null) {// loadmore, but searchResult is
                                               // null, means we need search
                                               // again.
                    SearchHelper.i("ImapService", "searchMailboxImpl->imap->onlinesearch->sortableMessages==null");
                    return 0;
                }
            } else {// search
                // The server result is filtered by SearchUtil.filterMessages for this account and
                // mailbox before counting. An empty result after filtering returns 0 and leaves
                // any earlier cached result for the account untouched.
                Message[] remoteMessages = remoteFolder.getMessages(searchParams, null);
                if (remoteMessages == null || remoteMessages.length <= 0) {
                    SearchHelper.i("ImapService",
                            "searchMailboxImpl->imap->onlinesearch->before filtermessages:remoteMessages ==null or length ==0");
                } else {
                    SearchHelper.i("ImapService", "searchMailboxImpl->imap->onlinesearch->before filtermessages:remoteMessages:"+remoteMessages.length);
                }
                remoteMessages = SearchUtil.filterMessages(appContext, searchAccountId, remoteMessages, searchParams.mMailboxId);
                if (remoteMessages == null || remoteMessages.length == 0) {
                    SearchHelper.i("ImapService", "searchMailboxImpl->imap->onlinesearch->after filtermessages: remoteMessages ==null or length ==0");
                    return 0;
                }
                remoteCount = remoteMessages.length;
                SearchHelper.i("ImapService", "searchMailboxImpl->imap->onlinesearch->searchParams.mOffset == 0:remoteCount:"+remoteCount);

                if (remoteCount > 0) {// search
                    sortableMessages = new SortableMessage[remoteCount];
                    int sortableMessagesCount = 0;

                    // Long.parseLong throws on a non-numeric UID. The NumberFormatException is
                    // caught below, and the method returns totalCount, still 0 at that point.
                    for (Message message : remoteMessages) {
                        sortableMessages[sortableMessagesCount++] = new SortableMessage(message,
                                Long.parseLong(message.getUid()));
                    }

                    // Always sort on the server UID, newest first
                    Arrays.sort(sortableMessages, new Comparator<SortableMessage>() {
                        @Override
                        public int compare(SortableMessage object1, SortableMessage object2) {
                            // Sorts in descending UID order, so index 0 holds the highest UID. The
                            // explicit comparison avoids the overflow a subtraction cast to int
                            // could cause.
                            return object1.mUid > object2.mUid ? -1 :
                                    (object1.mUid < object2.mUid ? 1 : 0);
                        }
                    });
                    // One cached result per account; a new search replaces the previous one.
                    synchronized (sSearchResults) {
                        sSearchResults.put(searchAccountId, sortableMessages); // search result, one account has one Search Result
                    }
                } else {
                    synchronized (sSearchResults) {
                        sSearchResults.remove(searchAccountId);
                    }
                }
            }

            // Example: 45 cached hits, offset 40 and limit 20 give numberToLoad 5, so indices
            // 40..44 are fetched and 45 is returned. With offset 45 or more the count is 0 or
            // negative, and the method returns 0.
            totalCount = sortableMessages.length;
            final int numberToLoad = totalCount - searchParams.mOffset;// the number of rest results that can be loaded
            int countSearchedMessages = (numberToLoad >= searchParams.mLimit) ? searchParams.mLimit : numberToLoad;// the number of messages to download now
            // The destination mailbox's count is set to the full hit count before any download,
            // even when this page turns out empty.
            destMailbox.updateMessageCount(appContext, totalCount);

            // Download the missing part of result set and create full messages
            if (countSearchedMessages <= 0) {
                SearchHelper.i("ImapService",
                        "searchMailboxImpl->imap->onlinesearch->numToLoad <= 0 : numToLoad:" + countSearchedMessages);
                return 0;
            }

            final List<Message> messagesToDownload =
                    new ArrayList<Message>(countSearchedMessages);
            for (int i = searchParams.mOffset; i < searchParams.mOffset + countSearchedMessages; i++) {
                messagesToDownload.add(sortableMessages[i].mMessage);
            }

            // Hits are fetched in one call, not in slices of 50; mLimit bounds the page size
            // instead.
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.FLAGS);
            fp.add(FetchProfile.Item.ENVELOPE);
            fp.add(FetchProfile.Item.STRUCTURE);
            fp.add(FetchProfile.Item.BODY);

            remoteFolder.fetch(messagesToDownload.toArray(new Message[messagesToDownload.size()]),
                    fp, new Folder.MessageRetrievalListener() {
                        @Override
                        public void messageRetrieved(Message message) {
                            // Each hit becomes a new row in destMailbox, converted with the
                            // searched mailbox's id and type. It also gets mProtocolSearchInfo,
                            // which getRemoteMailboxForMessage later uses to find the real server
                            // folder. A failed conversion is only logged, so one bad message does
                            // not stop the page.
                            EmailContent.Message localMessage = new EmailContent.Message();
                            try {
                                sHwServiceEx.setAllowIllegal(message);
                                LegacyConversions.updateMessageFields(appContext,
                                        localMessage,
                                        message, account.mId,
                                        searchMailbox.mId,
                                        searchMailbox.mType, false);
                                localMessage.mMailboxKey = destMailboxId;
                                localMessage.mProtocolSearchInfo = searchMailbox.mServerId;

                                Utilities.copyOneMessageToProvider(appContext, message,
                                        localMessage,
                                        EmailContent.Message.FLAG_LOADED_COMPLETE, searchMailbox.mType);
                                SearchHelper.i("ImapService", "searchMailboxImpl->imap->onlinesearch->messageRetrieved success: id:"+localMessage.mId);

                            } catch (MessagingException me) {
                                SearchHelper.w("ImapService", "searchMailboxImpl->imap->onlinesearch->Error while copy downloaded message."
                                        + me.getMessage(), me);
                            }
                        }

                        @Override
                        public void loadAttachmentProgress(int progress) {
                            // The IMAP protocol doesn't yet support reporting of this.
                        }
                    });
            // Returns the full hit count, not the number of messages just downloaded.
            return totalCount;
        } catch (NumberFormatException e) {
            LogUtils.warn("ImapService", "searchMailboxImpl-> NumberFormatException "
                + e.getMessage());
        } finally {
            if (remoteStore != null) {
                remoteStore.closeConnections();
            }
        }
        return totalCount;
    }

    /**
     * Builds a new map holding the same LocalMessageInfo objects, whose fields are final; a null
     * map gives an empty one.
     */
    private static HashMap<String, LocalMessageInfo> getLocalMessageMapCopy(
            HashMap<String, LocalMessageInfo> map) {
        return map != null ? new HashMap<String, LocalMessageInfo>(map)
                : new HashMap<String, LocalMessageInfo>();
    }

    /**
     * Deletes the local rows of the given remote messages, found by UID in map; messages with no
     * local row are ignored. All deletes go out in one forced batch.
     */
    private static void deleteInvalidMessage(Context context, ArrayList<Message> invalidMessages,
            HashMap<String, LocalMessageInfo> map) {
        int invalidMessageCount = invalidMessages.size();
        LogUtils.warn("ImapService", "delete %d local invalid message", invalidMessageCount);
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (int i = 0; i < invalidMessageCount; i++) {
            Message message = invalidMessages.get(i);
            LocalMessageInfo localMessageInfo = map.get(message.getUid());
            if (localMessageInfo != null) {
                Uri uri = ContentUris.withAppendedId(
                        EmailContent.Message.MESSAGE_CONTENT_URI, localMessageInfo.mId);
                if (uri != null) {
                    ops.add(ContentProviderOperation.newDelete(uri).build());
                }
            }
        }
        applyBatchIfNeeded(context, ops, true);
    }

    private static boolean isEmptyMessages(Message[] messages) {
        // Null and zero length are treated alike.
        if (messages == null || messages.length == 0) {
            return true;
        }
        return false;
    }
    /**
     * A message is invalid only when From, To, Cc and Bcc are all empty; a single address anywhere
     * makes it valid.
     */
    private static boolean isValidMessage(Message message) throws MessagingException {
        if (message.getFrom().length == 0 && message.getRecipients(Message.RecipientType.TO).length == 0
            && message.getRecipients(Message.RecipientType.CC).length == 0
            && message.getRecipients(Message.RecipientType.BCC).length == 0) {
            return false;
        }
        return true;
    }
    /**
     * Records a mailbox whose remote folder could not be created, or refreshes the time of its
     * existing record; isContinueGetRemoteFolder uses this time to hold off further attempts.
     * Records match on account id, mailbox id and server id, the last compared ignoring case.
     */
    private static void addOrUpdateNotExistRemoteFolder(Mailbox mailbox) {
        if (mailbox == null) {
            LogUtils.warn("ImapService", "addOrUpdateNotExistRemoteFolder->mailbox is null.");
            return;
        }

        RemoteFolderStatus folderStatus = getRemoteFolderStatus(mailbox.mAccountKey, mailbox.mId,
                mailbox.mServerId);
        if (folderStatus != null) {// Folder exists
            folderStatus.mLastGetRemoteFolderTime = System.currentTimeMillis();
        } else {
            folderStatus = new RemoteFolderStatus(mailbox.mAccountKey, mailbox.mId, mailbox.mServerId,
                    System.currentTimeMillis());
            sNotExistRemoteFolderList.add(folderStatus);
        }
    }

    /**
     * Called once the folder exists or was created, so later appends to this mailbox are no longer
     * held off.
     */
    private static void removeNotExistRemoteFolder(Mailbox mailbox) {
        Iterator<RemoteFolderStatus> it = sNotExistRemoteFolderList.iterator();
        while (it.hasNext()) {
            RemoteFolderStatus folderStatus = it.next();
            if (folderStatus.mAccountId == mailbox.mAccountKey
                    && folderStatus.mMailboxId == mailbox.mId
                    && folderStatus.mServerId.equalsIgnoreCase(mailbox.mServerId)) {
                it.remove();
            }
        }
    }

    /**
     * Linear scan. The list holds one record per mailbox key, because
     * addOrUpdateNotExistRemoteFolder refreshes a found record instead of adding a second one.
     */
    private static RemoteFolderStatus getRemoteFolderStatus(long accountKey, long mailboxKey,
            String serverId) {
        int count = sNotExistRemoteFolderList.size();
        for (int i = 0; i < count; i++) {
            RemoteFolderStatus folderStatus = sNotExistRemoteFolderList.get(i);
            if (folderStatus.mAccountId == accountKey
                    && folderStatus.mMailboxId == mailboxKey
                    && folderStatus.mServerId.equalsIgnoreCase(serverId)) {
                return folderStatus;
            }
        }
        return null;
    }

    /**
     * Allows an attempt when the mailbox has no failure record, or when the last failure is at
     * least 30 * 60 * 1000 ms (thirty minutes) old. Example: a failure recorded 10 minutes ago
     * gives false, and processPendingAppend returns false without contacting the server.
     */
    private static boolean isContinueGetRemoteFolder(Mailbox mailbox) {
        if (mailbox == null) {
            LogUtils.warn("ImapService", "isContinueGetRemoteFolder->mailbox is null.");
            return false;
        }

        RemoteFolderStatus folderStatus = getRemoteFolderStatus(mailbox.mAccountKey, mailbox.mId,
                mailbox.mServerId);
        if (folderStatus == null
                || (System.currentTimeMillis() - folderStatus.mLastGetRemoteFolderTime) >= 30 * 60 * 1000) {
            return true;
        }
        return false;
    }

    /**
     * Reads the updated-table row for messageId with the same projection as the message table; if
     * several rows match, the last one wins. Any exception is logged and gives null, which the
     * caller treats as no row.
     */
    private static LocalMessageInfo getUpdateLocalMessageInfo(Context context, long messageId) {
        LocalMessageInfo localMessageInfo = null;
        Cursor localUpdateCursor = null;
        try {
            localUpdateCursor = context.getContentResolver().query(
                    EmailContent.Message.UPDATED_CONTENT_URI, LocalMessageInfo.PROJECTION,
                    "_id=?", new String[] {
                        String.valueOf(messageId)
                    }, null);
            while (localUpdateCursor.moveToNext()) {
                localMessageInfo = new LocalMessageInfo(localUpdateCursor);
            }
        } catch (Exception ex) {
            LogUtils.error("ImapService", "getUpdateLocalMessageInfo->ex:",ex);
        } finally {
            if (localUpdateCursor != null) {
                localUpdateCursor.close();
            }
        }
        return localMessageInfo;
    }

    /**
     * Appends a local message to the remote folder of mailbox and saves the new UID and the server
     * date for it. Without an earlier server copy the message is simply appended. With one, a
     * newer server copy wins and the local row is deleted; otherwise the message is appended and
     * the old copy flagged DELETED. Returns false when the folder is held off, cannot be created
     * or is not writable, and true otherwise.
     */
    private static boolean processPendingAppend(Context context, Store remoteStore,
            Mailbox mailbox,
            EmailContent.Message message) throws MessagingException {
        boolean updateInternalDate = false;
        boolean updateMessage = false;
        boolean deleteMessage = false;

        boolean isContinue = isContinueGetRemoteFolder(mailbox);
        if (!isContinue) {
            LogUtils.warn("ImapService", "processPendingAppend-> there is no remote folder, return directly.");
            return false;
        }

        Folder remoteFolder = remoteStore.getFolder(mailbox.mServerId);
        if (!remoteFolder.exists()) {
            if (!remoteFolder.create(Folder.FolderType.HOLDS_MESSAGES)) {
                addOrUpdateNotExistRemoteFolder(mailbox);
                return false;
            }
        }
        removeNotExistRemoteFolder(mailbox);

        remoteFolder.open(Folder.OpenMode.READ_WRITE);
        if (remoteFolder.getMode() != Folder.OpenMode.READ_WRITE) {
            remoteFolder.close(false);
            return false;
        }
        // setDraftFolderRole is applied to the open folder, with true only for a Drafts mailbox.
        sHwServiceEx.setDraftFolderRole(remoteFolder, Folder.FolderRole.DRAFTS, mailbox.mType == Mailbox.TYPE_DRAFTS);
        String oldUid = message.mServerId;
        // 1. Get remote message
        Message remoteMessage = null;
        if (oldUid != null && oldUid.length() > 0) {
            remoteMessage = remoteFolder.getMessage(message.mServerId);
        }
        if (remoteMessage == null) {
            // 2. Append to remote folder
            Message newMessage = LegacyConversions.makeMessage(context, message);
            remoteFolder.appendMessages(new Message[] {
                newMessage
            });
            // message.mServerId takes whatever UID newMessage reports after appendMessages.
            message.mServerId = newMessage.getUid();
            // Without a server id the local message is deleted
            deleteMessage = TextUtils.isEmpty(message.mServerId);
            updateMessage = true;
            updateInternalDate = true;
        } else {
            // There is a remote message. We append a copy
            // Load message's date
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.ENVELOPE);
            remoteFolder.fetch(new Message[] {
                remoteMessage
            }, fp, null);
            Date serverDate = remoteMessage.getInternalDate();
            // Example: a local mServerTimeStamp of 1000 and a server date of 2000 mean the server
            // copy is newer, so the local row is deleted. A local timestamp of 0 always appends,
            // since the comparison needs a positive local value.
            if (message.mServerTimeStamp > 0 && serverDate != null && serverDate.getTime() > message.mServerTimeStamp) {
                // The message on server is newer, we'll keep it and delete
                // ours
                LogUtils.warn("ImapService", "remoteMessage is newer than local");
                deleteMessage = true;
            } else {
                // Our copy is newer, or they're the same. Append ours, and
                // delete theirs
                // 2. Append the new message to remote folder
                Message newMessage = LegacyConversions.makeMessage(context, message);
                fp.clear();
                fp = new FetchProfile();
                fp.add(FetchProfile.Item.BODY);
                remoteFolder.appendMessages(new Message[] {
                    newMessage
                });
                // The old copy is only flagged DELETED by deleteRemoteMessage below; no expunge is
                // issued for it here.
                message.mServerId = newMessage.getUid();
                updateMessage = true;
                updateInternalDate = true;

                // 3. Delete the original copy of the msg that we were trying to
                // resend
                deleteRemoteMessage(remoteFolder, remoteMessage, true);
            }
        }
        // The server timestamp is read again for the new UID; updateMessageInternalDate sets it to
        // 0 when the date cannot be read.
        if (updateInternalDate && message.mServerId != null) {
            // The message we've sent must be further tracked (it already has a
            // uid)
            updateMessageInternalDate(remoteFolder, message);
        }
        // Deletion takes precedence when both deleteMessage and updateMessage are set.
        if (deleteMessage || updateMessage) {
            Uri uri = ContentUris.withAppendedId(EmailContent.Message.MESSAGE_CONTENT_URI, message.mId);
            ContentResolver contentResolver = context.getContentResolver();
            if (uri != null) {
                if (deleteMessage) {
                    LogUtils.info("ImapService", "processPendingAppend->message delete, message.mId: " +
                            message.mId + ", message.mServerId: " + message.mServerId);
                    contentResolver.delete(uri, null, null);
                } else if (updateMessage) {
                    ContentValues cv = new ContentValues();
                    cv.put(SyncColumns.SERVER_ID, message.mServerId);
                    cv.put(SyncColumns.SERVER_TIMESTAMP, message.mServerTimeStamp);
                    // Clear the upload flag of a synced draft
                    if (HwUtility.isEnableSyncDraft() && mailbox.mType == Mailbox.TYPE_DRAFTS) {
                        // Clears bit 0x10000000 in FLAGS, the same bit (268435456)
                        // processPendingUploadsSynchronous selects drafts by, so this draft is not
                        // picked up for upload again.
                        message.mFlags &= (~0x10000000);
                        cv.put(MessageColumns.FLAGS, message.mFlags);
                    }
                    // 4.write back to provider
                    LogUtils.debug("ImapService", "processPendingAppend-> " +
                            "message update ; messageId:" + message.mId + "; cv.size:" + cv.size());
                    contentResolver.update(uri, cv, null, null);
                }
            }
        }
        remoteFolder.close(false);
        return true;
    }

    /**
     * Looks the message up again by UID through getRemoteMessage and sets DELETED on the copy it
     * gets back; if the server no longer has it, nothing happens. A MessagingException is retried
     * once with allowRetry false and then only logged, so a failure never reaches the caller.
     */
    private static void deleteRemoteMessage(Folder remoteFolder,
        Message remoteMessage, boolean allowRetry) {
        try {
            Message currentMessage = getRemoteMessage(remoteFolder, remoteMessage.getUid());
            LogUtils.info("ImapService", "delete remoteMessage %s %b",
                    remoteMessage.getUid(), (currentMessage != null));

            // The message may already have been removed remotely.
            if (currentMessage != null) {
                currentMessage.setFlag(Flag.DELETED, true);
            }
        } catch (MessagingException e) {
            // if delete from remote failed, just skip this exception, only
            // retry once more
            LogUtils.warn("ImapService", "remoteMessage setFlag DELETED MessagingException");
            if (allowRetry) {
                deleteRemoteMessage(remoteFolder, remoteMessage, false);
            }
        }
    }

    /**
     * Stores the server's internal date for message.mServerId in message.mServerTimeStamp, in
     * milliseconds. Any failure or missing date leaves 0, which makes the next conflict check in
     * processPendingAppend append without comparing dates.
     */
    private static void updateMessageInternalDate(Folder remoteFolder, EmailContent.Message message) {
        // 1. Get the message from the server
        long serverTimeStamp = 0;
        try {
            Message ret = getRemoteMessage(remoteFolder, message.mServerId);
            if (ret != null) {
                // 2. Get the message's date
                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.ENVELOPE);
                remoteFolder.fetch(new Message[] {
                    ret
                }, fp, null);
                Date serverTime = ret.getInternalDate();
                if (serverTime != null) {
                    serverTimeStamp = serverTime.getTime();
                }
            }
        } catch (MessagingException e) {
            LogUtils.error("ImapService", "updateMessageInternalDate MessagingException");
        }
        if (serverTimeStamp == 0) {
            LogUtils.warn("ImapService", "cannot get remoteMessage date, set the server " +
                    "time to 0");
        }
        message.mServerTimeStamp = serverTimeStamp;
    }

    /**
     * A first lookup that throws or returns null leads to reopening the folder (close(true), then
     * open read-write) and one more lookup. An exception from that second lookup reaches the
     * caller, and a null from it is returned as is.
     */
    private static Message getRemoteMessage(Folder remoteFolder, String serverId) throws MessagingException {
        Message ret = null;
        try {
            ret = remoteFolder.getMessage(serverId);
        } catch (MessagingException e) {
            LogUtils.error("ImapService", "failed to get remote message");
            ret = null;
        }
        if (ret == null) {
            remoteFolder.close(true);
            remoteFolder.open(Folder.OpenMode.READ_WRITE);
            ret = remoteFolder.getMessage(serverId);
        }
        return ret;
    }

    /**
     * Failure record for one mailbox's remote folder. mLastGetRemoteFolderTime holds a
     * System.currentTimeMillis value and is refreshed on each new failure.
     */
    private static class RemoteFolderStatus {
        private long mAccountId = -1L;
        private long mMailboxId = -1L;
        private String mServerId = "";
        private long mLastGetRemoteFolderTime = -1;

        RemoteFolderStatus(long accountId, long mailboxId, String serverId,
                long lastGetRemoteFolderTime) {
            mAccountId = accountId;
            mMailboxId = mailboxId;
            mServerId = serverId;
            mLastGetRemoteFolderTime = lastGetRemoteFolderTime;
        }
    }
}
