/*
 * Serves the email service's remote interface for accounts whose mail is read through a Store and
 * sent through a Sender. Most interface methods only check the caller's permission and return a
 * fixed value. loadMore, loadAttachment and updateFolderList talk to the remote folder and write
 * results into the email provider. Attachment downloads and cancellation share
 * sCurrentDownloadingFolder and sCurrentCanceling under CANCEL_LOCK, so a cancel that arrives
 * before, during or after a fetch is caught at the next checkpoint. The static sendMailImpl works
 * through queued messages one at a time under a per-account lock and the global SEND_LOCK, posting
 * sending, success and failure notifications as it goes.
 */
package com.android.email.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.LongSparseArray;

import androidx.core.app.NotificationCompat;

import com.android.baseutils.LogUtils;
import com.android.email.NotificationController;
import com.android.email.mail.Sender;
import com.android.email.mail.Store;
import com.android.email.mail.store.ImapFolder;
import com.android.email.mail.store.Pop3Store;
import com.android.email.provider.AccountReconciler;
import com.android.email.provider.Utilities;
import com.android.emailcommon.TrafficFlags;
import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.internet.MimeBodyPart;
import com.android.emailcommon.internet.MimeMultipart;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.FetchProfile;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.IEmailService;
import com.android.emailcommon.service.IEmailServiceCallback;
import com.android.emailcommon.service.SearchParams;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.emailcommon.utility.SendMessageHelper;
import com.android.emailcommon.utility.SmartCareReportHelper;
import com.android.emailcommon.utility.Utility;
import com.android.mail.utils.MimeType;
import com.android.mail.utils.NotificationUtils;
import com.google.android.mail.common.base.StringUtil;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.email.utils.DemoUtil;
import com.huawei.email.utils.NotificatonHandler;
import com.huawei.emailcommon.calendar.CalendarCardUtils;
import com.huawei.emailcommon.monitor.MonitorReporter;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.sort.SortValuesBuildUtils;
import com.huawei.exchange.utility.EasUtils;
import com.huawei.emailcommon.utility.FetchMessageUtils;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.MessageSendingListenerBridge;
import com.huawei.emailcommon.utility.SubjectFilter;
import com.huawei.mail.utils.CommonHelper;
import com.huawei.mail.vcalendar.CalendarUtil;
import com.huawei.mail.vcalendar.ImportExternalEvents;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import com.android.email.mail.transport.SmtpSender;

/**
 * Abstract base for the service binder. The instance state is only mContext, which init sets, and
 * nearly every instance method reads it. All other state is static, so sending, cancelling and
 * lock bookkeeping are shared across every instance in the process.
 */
public abstract class EmailServiceStub extends IEmailService.Stub implements IEmailService {
    /**
     * Guards sCurrentCanceling and sCurrentDownloadingFolder; every read or write of those two
     * collections in this class happens inside synchronized (CANCEL_LOCK), because loads and
     * cancels run on different threads.
     */
    private static final Object CANCEL_LOCK = new Object();
    /**
     * Held around each sendMailImplEx call, so send passes for all accounts run one after another,
     * even when their per-account locks differ.
     */
    private static final Object SEND_LOCK = new Object();
    /**
     * Last send error of any pass, read by the delayed and immediate failure notifications.
     * Nothing here sets it back to null, so dealWithBadNetwork builds a default network error only
     * when no error has been stored yet in this process.
     */
    private static MessagingException sMessageException;
    protected Context mContext;
    /**
     * Account of the most recent send pass, set before the outbox cursor is queried and passed to
     * NotificatonHandler; it stays -1 until the first pass reaches that point.
     */
    private static long sAccountId = -1;
    /**
     * Ids of attachments whose download was asked to stop. loadAttachment removes an id when it
     * honours the cancel and again in its finally block.
     */
    private static HashSet<Long> sCurrentCanceling = new HashSet<>();
    /**
     * Maps an attachment id to the folder that is downloading it, so cancelLoadAttachmentS can
     * close that folder and interrupt the fetch.
     */
    private static HashMap<Long, Folder> sCurrentDownloadingFolder = new HashMap<>();
    /**
     * Fetched lazily by the notification helpers; volatile so a manager assigned on one thread is
     * seen by the others.
     */
    private static volatile NotificationManager sNotificationManager = null;
    /**
     * One lock object per getUniqueId(accountId), created on demand by getAccountSyncLock. Entries
     * are never removed in this class.
     */
    private static LongSparseArray<Object> sAccountSyncLocks = new LongSparseArray<>();
    /**
     * Optional customization hooks. It may be null, and every use below is guarded by a null
     * check.
     */
    private static HwCustEmailServiceStub sCust = (HwCustEmailServiceStub) HwCustUtils.createObj(HwCustEmailServiceStub.class, new Object[0]);

    /**
     * Column order matters: updateFolderList reads index 0 as the id, 1 as the server id and 2 as
     * the mailbox type.
     */
    private static final String[] MAILBOX_PROJECTION = {"_id", "serverId", "type"};

    /**
     * Stores the context that every instance method here uses for provider access and permission
     * checks.
     */
    protected void init(Context _context) {
        this.mContext = _context;
    }

    /**
     * Only checks the caller's permission and returns null. The same pattern (permission check,
     * then a fixed result) repeats for the other interface methods below that do no work.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public Bundle validate(HostAuth hostauth) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->validate");
        return null;
    }

    @Override // com.android.emailcommon.service.IEmailService
    public Bundle validateExWithBundle(Bundle hostauth) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->validateExWithBundle");
        return null;
    }

    /**
     * Turns a mailbox id into a framework sync request. It returns quietly if either the mailbox
     * or its account row is missing. "force" and "do_not_retry" are the framework's manual-sync
     * and no-retry extras, so a user request runs now and is not rescheduled on failure.
     */
    @Override // com.android.emailcommon.service.IEmailService
    @Deprecated
    public void startSync(long mailboxId, boolean userRequest, int deltaMessageCount) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->startSync");
        Mailbox mailbox = Mailbox.restoreMailboxWithId(this.mContext, mailboxId);
        if (mailbox == null) {
            return;
        }
        Account acct = Account.restoreAccountWithId(this.mContext, mailbox.mAccountKey);
        if (acct == null) {
            return;
        }
        // The framework account pairs the account's address with the service's account type, which
        // is what requestSync matches against the provider authority.
        EmailServiceUtils.EmailServiceInfo info = EmailServiceUtils.getServiceInfoForAccount(this.mContext, acct.mId);
        android.accounts.Account syncAccount = new android.accounts.Account(acct.mEmailAddress, info.accountType);
        Bundle extras = Mailbox.createSyncBundle(mailboxId);
        if (userRequest) {
            extras.putBoolean("force", true);
            extras.putBoolean("do_not_retry", true);
            extras.putBoolean("__isUserRequest__", true);
        }
        // Set on every request, user-initiated or not, so this sync is marked as not updating the
        // UI sync status.
        extras.putBoolean("__isUpdateUISyncStatus__", false);
        ContentResolver.requestSync(syncAccount, "com.android.email.provider", extras);
        LogUtils.info("EmailServiceStub", "startSync->requestSync-> EmailServiceStub startSync %s, %s, %s", acct.toString(), "com.android.email.provider", extras.toString());
    }

    @Override // com.android.emailcommon.service.IEmailService
    public void stopSync(long mailboxId) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->stopSync");
    }

    /**
     * Downloads the full body of one message and writes it back into the provider. Failures are
     * only logged. The finally block always clears the pending-fetch record for messageId,
     * including on the early returns, so the message can be requested again.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public void loadMore(long messageId) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->loadMore");
        Folder remoteFolder = null;
        try {
            EmailContent.Message message = EmailContent.Message.restoreMessageWithId(this.mContext, messageId);
            if (message == null) {
                LogUtils.debug("EmailServiceStub", "loadMore->message is null");
                return;
            }
            // A message already at load state 1 needs nothing, so the method returns before any
            // folder is opened.
            if (message.mFlagLoaded == 1) {
                return;
            }
            Account account = Account.restoreAccountWithId(this.mContext, message.mAccountKey);
            Mailbox mailbox = Mailbox.restoreMailboxWithId(this.mContext, message.mMailboxKey);
            if (account == null || mailbox == null) {
                return;
            }
            TrafficStats.setThreadStatsTag(TrafficFlags.getSyncFlags(this.mContext, account));
            // Messages from a server search carry their own server folder in mProtocolSearchInfo.
            // Other messages are fetched from their mailbox's server folder.
            remoteFolder = Store.getInstance(account, this.mContext).getFolder(!TextUtils.isEmpty(message.mProtocolSearchInfo) ? message.mProtocolSearchInfo : mailbox.mServerId);
            remoteFolder.open(Folder.OpenMode.READ_WRITE);
            Message remoteMessage = remoteFolder.getMessage(message.mServerId);
            // Only the body is requested; the provider copy is then rewritten with load state 1.
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.BODY);
            remoteFolder.fetch(new Message[]{remoteMessage}, fp, null);
            // If the server has no message with that server id, nothing is written to the
            // provider.
            if (remoteMessage == null) {
                LogUtils.debug("EmailServiceStub", "loadMore->remoteMessage is null");
                return;
            }
            Utilities.copyOneMessageToProvider(this.mContext, remoteMessage, account, mailbox, 1);
        } catch (MessagingException me) {
            LogUtils.verbose("EmailServiceStub", "", me);
        } catch (RuntimeException rte) {
            LogUtils.debug("EmailServiceStub", "RTE During loadMore");
        } finally {
            // The folder is closed only if getFolder succeeded; a failure before that leaves
            // remoteFolder null.
            if (remoteFolder != null) {
                remoteFolder.close(false);
            }
            FetchMessageUtils.removeFetch(messageId);
        }
    }

    /**
     * Downloads one attachment and reports progress through callback.loadAttachmentStatus. Steps:
     * look up rows, take the stored-file shortcut, resolve which server mailbox holds the data,
     * check for cancel, fetch, check for cancel again, save, then run calendar handling. Status 1
     * carries progress in the last argument; 0 ends a successful or skipped load.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public void loadAttachment(IEmailServiceCallback callback, long accountId, long attachmentId, boolean background) throws RemoteException {
        Folder remoteFolder = null;
        try {
            LogUtils.debug("EmailServiceStub", "loadAttachment->EmailServiceStub start load attachment->-spot-");
            EmailContent.Attachment attachment = EmailContent.Attachment.restoreAttachmentWithId(this.mContext, attachmentId);
            if (attachment == null) {
                // A missing attachment row is reported as status 17 with message id 0. A missing
                // message (below) is reported as 16 with the real message id.
                callback.loadAttachmentStatus(0L, attachmentId, 17, 0);
                LogUtils.debug("EmailServiceStub", "loadAttachment-> attachment is not exist");
                return;
            }
            long messageId = attachment.mMessageKey;
            EmailContent.Message message = EmailContent.Message.restoreMessageWithId(this.mContext, attachment.mMessageKey);
            if (message == null) {
                callback.loadAttachmentStatus(messageId, attachmentId, 16, 0);
                LogUtils.debug("EmailServiceStub", "loadAttachment-> message is not exist");
                return;
            }
            // A calendar file stored with its mail still gets its card and import below.
            boolean stored = attachment.exists(this.mContext) && attachment.mUiState == 3;
            // A non-calendar attachment already saved with ui state 3 needs no network work. For
            // example, a stored PDF ends here, while a stored calendar file goes on to the card
            // and import step.
            if (stored && !MimeType.isCalendar(attachment.mMimeType)) {
                callback.loadAttachmentStatus(messageId, attachmentId, 0, 0);
                return;
            }
            // Tells the caller loading has begun before any mailbox lookup or network work.
            callback.loadAttachmentStatus(messageId, attachmentId, 1, 0);
            Account account = Account.restoreAccountWithId(this.mContext, attachment.mAccountKey);
            Mailbox mailbox = Mailbox.restoreMailboxWithId(this.mContext, message.mMailboxKey);
            // The mailbox comes from the message, not the attachment, because the server folder is
            // what the fetch needs.
            if (mailbox == null) {
                callback.loadAttachmentStatus(messageId, attachmentId, 0, 0);
                LogUtils.warn("EmailServiceStub", "loadAttachment-> mailbox == null");
                return;
            }
            if (mailbox.mType == 4 || (HwUtility.isEnableSyncDraft() && mailbox.mType == 3)) {
                // Outgoing messages take their attachments from the source message on the server
                long sourceId = Utility.getFirstRowLong(this.mContext, EmailContent.Body.BODY_CONTENT_URI, new String[]{"sourceMessageKey"}, "messageKey=?", new String[]{Long.toString(messageId)}, null, 0, Long.valueOf(-1L));
                // getFirstRowLong returns -1 when the body row or its source key is absent. The
                // message then keeps its own server id and mailbox. The server id swap changes
                // only the in-memory message object.
                if (sourceId != -1) {
                    EmailContent.Message sourceMsg = EmailContent.Message.restoreMessageWithId(this.mContext, sourceId);
                    if (sourceMsg != null) {
                        // This lookup can yield null if the source mailbox is gone; the check
                        // below catches that before any network call.
                        mailbox = Mailbox.restoreMailboxWithId(this.mContext, sourceMsg.mMailboxKey);
                        message.mServerId = sourceMsg.mServerId;
                        if (sourceMsg.mAccountKey != message.mAccountKey) {
                            LogUtils.debug("EmailServiceStub", "loadAttachment->mailbox.mType is TYPE_OUTBOX:messageId=" + messageId + ", attachmentId=" + attachmentId + ", attachmentId=" + attachmentId + ", message.mAccountKey=" + message.mAccountKey + ", sourceMsg&attachment.mAccountKey=" + attachment.mAccountKey);
                        }
                    }
                }
            } else if (mailbox.mType == 8 && message.mMainMailboxKey != 0) {
                // For a type-8 mailbox with a non-zero main mailbox key, the data is fetched from
                // that main mailbox's server folder.
                mailbox = Mailbox.restoreMailboxWithId(this.mContext, message.mMainMailboxKey);
            }
            // The account is checked only here, after the mailbox has been resolved, and a missing
            // one ends the load with status 0 like a missing mailbox.
            if (account == null || mailbox == null) {
                callback.loadAttachmentStatus(messageId, attachmentId, 0, 0);
                LogUtils.warn("EmailServiceStub", "loadAttachment-> account or mailbox is null");
                return;
            }
            // A stored calendar file is not downloaded again; only its card is built and its
            // events are imported, then the load ends with status 0.
            if (stored) {
                CalendarCardUtils.processCalendarFileToCard(this.mContext, attachment);
                importEventsFromInBox(attachment, account, mailbox);
                callback.loadAttachmentStatus(messageId, attachmentId, 0, 0);
                return;
            }
            // Tags this thread's socket traffic as attachment traffic for network accounting.
            TrafficStats.setThreadStatsTag(TrafficFlags.getAttachmentFlags(this.mContext, account));
            remoteFolder = Store.getInstance(account, this.mContext).getFolder(mailbox.mServerId);
            // The bridge reports fetch progress as status 1 with a percentage; IMAP folders get it
            // directly, and every store gets it through fetch below.
            MessageRetrievalListenerBridge listenerBridge = new MessageRetrievalListenerBridge(messageId, attachmentId, callback);
            // While downloading, an IMAP folder is told not to keep its connection alive and which
            // attachment it serves. The finally block restores keep-alive and attachment id -1.
            if (remoteFolder instanceof ImapFolder) {
                ((ImapFolder) remoteFolder).setKeepAlive(false);
                ((ImapFolder) remoteFolder).setAttId(attachmentId);
                ((ImapFolder) remoteFolder).setListener(listenerBridge);
            }
            // First cancel checkpoint. The folder is registered before the check, so a cancel
            // arriving after this block finds it and closes it. A cancel already queued is
            // answered here with status 256 and nothing is opened.
            synchronized (CANCEL_LOCK) {
                sCurrentDownloadingFolder.put(Long.valueOf(attachmentId), remoteFolder);
                if (sCurrentCanceling.contains(Long.valueOf(attachmentId))) {
                    callback.loadAttachmentStatus(0L, attachmentId, 256, 0);
                    sCurrentCanceling.remove(Long.valueOf(attachmentId));
                    LogUtils.debug("EmailServiceStub", "loadAttachment -> this att should not be downloaded for user have canceled it!");
                    return;
                }
            }
            // Progress goes from 0 before opening to 5 once the folder is open; the bridge reports
            // later values during the fetch.
            callback.loadAttachmentStatus(0L, attachmentId, 1, 0);
            remoteFolder.open(Folder.OpenMode.READ_WRITE);
            callback.loadAttachmentStatus(0L, attachmentId, 1, 5);
            Message storeMessage = remoteFolder.createMessage(message.mServerId);
            MimeBodyPart storePart = new MimeBodyPart();
            storePart.setSize((int) attachment.mSize);
            storePart.setHeader("X-Android-Attachment-StoreData", attachment.mLocation);
            // Example: mime type application/pdf and name a.pdf give "application/pdf;" then a
            // line break and " name="a.pdf""; %n is the platform line separator and Locale.ROOT
            // keeps formatting independent of device locale.
            storePart.setHeader("Content-Type", String.format(Locale.ROOT, "%s;%n name=\"%s\"", attachment.mMimeType, attachment.mFileName));
            // quoted-printable, 7bit, 8bit and binary are passed through as given. Anything else,
            // including a null encoding (equalsIgnoreCase returns false for null), is treated as
            // base64.
            if ("quoted-printable".equalsIgnoreCase(attachment.mEncoding)) {
                storePart.setHeader("Content-Transfer-Encoding", "quoted-printable");
            } else if ("7bit".equalsIgnoreCase(attachment.mEncoding) || "8bit".equalsIgnoreCase(attachment.mEncoding) || "binary".equalsIgnoreCase(attachment.mEncoding)) {
                storePart.setHeader("Content-Transfer-Encoding", attachment.mEncoding);
            } else {
                storePart.setHeader("Content-Transfer-Encoding", "base64");
            }
            MimeMultipart multipart = new MimeMultipart();
            multipart.setSubType("mixed");
            multipart.addBodyPart(storePart);
            // Only a non-null message gets the multipart body and content type.
            if (storeMessage != null) {
                storeMessage.setHeader("Content-Type", "multipart/mixed");
                storeMessage.setBody(multipart);
            }
            FetchProfile fp = new FetchProfile();
            fp.add(storePart);
            remoteFolder.fetch(new Message[]{storeMessage}, fp, listenerBridge);
            // A fetch that leaves the part empty, including one cut short when a cancel closes the
            // folder, becomes a MessagingException. The catch then checks for a cancel before
            // treating it as a failure.
            if (storePart.getBody() == null) {
                throw new MessagingException("Attachment not loaded.");
            }
            // Second cancel checkpoint. A cancel during the fetch drops the downloaded data before
            // anything is saved.
            synchronized (CANCEL_LOCK) {
                if (sCurrentCanceling.contains(Long.valueOf(attachmentId))) {
                    callback.loadAttachmentStatus(0L, attachmentId, 256, 0);
                    sCurrentCanceling.remove(Long.valueOf(attachmentId));
                    LogUtils.debug("EmailServiceStub", "loadAttachment -> after fetch,this attachment should not be downloaded for user have canceled it!");
                    return;
                }
            }
            // Writes the fetched stream into the attachment's local storage; calendar handling
            // below reads the saved file.
            AttachmentUtilities.saveAttachment(this.mContext, storePart.getBody().getInputStream(), attachment);
            if (remoteFolder instanceof Pop3Store.Pop3Folder && message.mFlagLoaded == EmailContent.Message.FLAG_LOADED_PARTIAL) {
                // A partly loaded POP3 mail's attachment is its rest: saved, the mail is whole.
                ContentValues loaded = new ContentValues(1);
                loaded.put("flagLoaded", EmailContent.Message.FLAG_LOADED_COMPLETE);
                this.mContext.getContentResolver().update(ContentUris.withAppendedId(EmailContent.Message.MESSAGE_CONTENT_URI, messageId), loaded, null, null);
            }
            // Runs for every downloaded attachment; importEventsFromInBox itself skips
            // non-calendar types and mailboxes that need no import.
            CalendarCardUtils.processCalendarFileToCard(this.mContext, attachment);
            importEventsFromInBox(attachment, account, mailbox);
            callback.loadAttachmentStatus(messageId, attachmentId, 0, 0);
        } catch (MessagingException me) {
            synchronized (CANCEL_LOCK) {
                if (sCurrentCanceling.contains(Long.valueOf(attachmentId))) {
                    callback.loadAttachmentStatus(0L, attachmentId, 256, 0);
                    sCurrentCanceling.remove(Long.valueOf(attachmentId));
                    LogUtils.debug("EmailServiceStub", "user cancel downloading this attachment ");
                    return;
                }
            }
            LogUtils.debug("EmailServiceStub", me, "Error loading attachment");
            // A real failure sets the attachment row's uiState to 1 and reports status 32. A
            // broadcast is added only when no network is available.
            ContentValues cv = new ContentValues(1);
            cv.put("uiState", Integer.valueOf(1));
            Uri uri = ContentUris.withAppendedId(EmailContent.Attachment.ATT_CONTENT_URI, attachmentId);
            LogUtils.debug("EmailServiceStub", "loadAttachment->attachment update ,attachmentId:" + attachmentId + "; cv.size:" + cv.size());
            this.mContext.getContentResolver().update(uri, cv, null, null);
            callback.loadAttachmentStatus(0L, attachmentId, 32, 0);
            if (!HwUtils.isNetworkInfoAccessable(this.mContext)) {
                HwUtils.sendAttachmentLoadFaildBroadcast(this.mContext, 1);
            }
        } catch (Exception e) {
            LogUtils.error("EmailServiceStub", "loadAttachment-> Error loading attachment", e);
        } finally {
            // Restores IMAP keep-alive and clears the attachment id so the folder can serve other
            // work after this download.
            if (remoteFolder != null) {
                remoteFolder.close(false);
                if (remoteFolder instanceof ImapFolder) {
                    ImapFolder imapFolder = (ImapFolder) remoteFolder;
                    imapFolder.setKeepAlive(true);
                    imapFolder.setAttId(-1L);
                }
            }
            // Runs on every path, so a later request for the same attachment starts with no stale
            // folder and no stale cancel flag.
            synchronized (CANCEL_LOCK) {
                sCurrentDownloadingFolder.remove(Long.valueOf(attachmentId));
                sCurrentCanceling.remove(Long.valueOf(attachmentId));
            }
        }
    }

    /**
     * Imports calendar events from a saved attachment when the account and mailbox type call for
     * it. account and mailbox are used without null checks; the caller has already rejected null
     * for both.
     */
    private void importEventsFromInBox(EmailContent.Attachment attachment, Account account, Mailbox mailbox) {
        if (this.mContext == null || attachment == null || StringUtil.isEmpty(attachment.mMimeType)) {
            LogUtils.debug("EmailServiceStub", "importEventsFromInBox-> Invalid params.");
        } else if (!Utilities.isNeedImportToCalendar(this.mContext, account.getEmailAddress(), mailbox.mType)) {
            LogUtils.debug("EmailServiceStub", "importEventsFromInBox-> No need to import.");
        } else {
            // Only calendar MIME types are imported; other attachments pass through silently.
            if (MimeType.isCalendar(attachment.mMimeType)) {
                // The calendar id is looked up on the calling thread and captured by the posted
                // task.
                int accountId = CalendarUtil.getCalendarId(this.mContext, account.mEmailAddress, "com.android.email");
                LogUtils.info("EmailServiceStub", "importEventsFromInBox->try to import google event to calendar, attachment name:%s, accountId: %d", HwUtils.convertAddress(attachment.mFileName), Integer.valueOf(accountId));
                // An activity is made on a thread with a looper; the import itself runs on its own threads.
                new Handler(Looper.getMainLooper()).post(() ->
                        new ImportExternalEvents().importExternalEvents(this.mContext, attachment, accountId));
            }
        }
    }

    /**
     * Asks the provider to create any missing system mailboxes. It returns the id of the entry
     * whose required type is 0 only if that mailbox was newly created; otherwise it returns -1.
     * Example: if index 0 has type 0, id 42 and newly-created true, it returns 42; with
     * newly-created false it returns -1.
     */
    private long createSystemMailboxIfNeeded(long accountId) {
        Uri uri = Uri.parse("content://com.android.email.provider");
        Bundle param = new Bundle();
        param.putLong("account_id", accountId);
        Bundle rtnBundle = this.mContext.getContentResolver().call(uri, "createSystemMailboxIfNeeded", null, param);
        long inboxId = -1;
        if (rtnBundle == null) {
            LogUtils.warn("EmailServiceStub", "createSystemMailboxIfNeeded->rtnBundle is null, return directly.");
            return -1L;
        }
        long[] systemMailboxIds = rtnBundle.getLongArray("mailbox_id_array");
        boolean[] idsNewCreate = rtnBundle.getBooleanArray("mailbox_is_new_create_array");
        // Both arrays must run parallel to REQUIRED_FOLDER_TYPES; the length checks keep the index
        // loop below inside bounds.
        if (systemMailboxIds == null || idsNewCreate == null || systemMailboxIds.length != Mailbox.REQUIRED_FOLDER_TYPES.length || idsNewCreate.length != Mailbox.REQUIRED_FOLDER_TYPES.length) {
            LogUtils.warn("EmailServiceStub", "createSystemMailboxIfNeeded->systemMailboxIds or idsNewCreate is null or illegal, return directly.");
            return -1L;
        }
        for (int i = 0; i < Mailbox.REQUIRED_FOLDER_TYPES.length; i++) {
            if (Mailbox.REQUIRED_FOLDER_TYPES[i] == 0 && idsNewCreate[i]) {
                inboxId = systemMailboxIds[i];
                LogUtils.debug("EmailServiceStub", "createSystemMailboxIfNeeded->inboxId:" + inboxId);
            }
        }
        return inboxId;
    }

    /**
     * Brings the local mailbox list in line with the server. It creates missing system mailboxes,
     * reads the remote folder names and deletes local server-type mailboxes that no longer appear.
     * In the finally block, a newly created inbox gets a user-requested sync even if the server
     * listing failed.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public void updateFolderList(long accountId) throws RemoteException {
        long start = System.currentTimeMillis();
        LogUtils.debug("EmailServiceStub", "updateFolderList->accountId: " + accountId + ", start:" + start);
        Account account = Account.restoreAccountWithId(this.mContext, accountId);
        if (account == null) {
            LogUtils.warn("EmailServiceStub", "updateFolderList-> account is null, return directly.");
            return;
        }
        TrafficStats.setThreadStatsTag(TrafficFlags.getSyncFlags(this.mContext, account));
        Cursor localFolderCursor = null;
        long inboxId = -1;
        try {
            // Done before the remote call, so the new inbox id survives a failure in updateFolders
            // and is still synced in the finally block.
            inboxId = createSystemMailboxIfNeeded(accountId);
            Folder[] remoteFolders = Store.getInstance(account, this.mContext).updateFolders();
            HashSet<String> remoteFolderNames = new HashSet<>();
            for (Folder remoteFolder : remoteFolders) {
                remoteFolderNames.add(remoteFolder.getName());
            }
            localFolderCursor = this.mContext.getContentResolver().query(Mailbox.CONTENT_URI, MAILBOX_PROJECTION, "accountKey=?", new String[]{String.valueOf(account.mId)}, null);
            // Delete local mailboxes that no longer exist on the server
            while (localFolderCursor.moveToNext()) {
                // A local mailbox is kept when its server id equals a remote folder name exactly;
                // the comparison is case-sensitive.
                if (remoteFolderNames.contains(localFolderCursor.getString(1))) {
                    continue;
                }
                int mailboxType = localFolderCursor.getInt(2);
                long mailboxId = localFolderCursor.getLong(0);
                // Mailbox types excluded by isServerMailboxType are kept even when missing on the
                // server. For the rest, attachment files are removed before the mailbox row.
                if (isServerMailboxType(mailboxType)) {
                    AttachmentUtilities.deleteAllMailboxAttachmentFiles(this.mContext, accountId, mailboxId);
                    Uri uri = ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailboxId);
                    LogUtils.debug("EmailServiceStub", "updateFolderList->mailbox delete, mailbox.mId:" + mailboxId);
                    this.mContext.getContentResolver().delete(uri, null, null);
                }
            }
        } catch (MessagingException me) {
            LogUtils.debug("EmailServiceStub", me, "Error in updateFolderList");
        } catch (Exception e) {
            LogUtils.debug("EmailServiceStub", e, "Exception in updateFolderList");
        } finally {
            if (localFolderCursor != null) {
                localFolderCursor.close();
            }
            // -1 means no inbox was created in this call, so no sync is started. startSync then
            // runs its own permission check.
            if (inboxId != -1) {
                LogUtils.debug("EmailServiceStub", "updateFolderList->startSync");
                startSync(inboxId, true, 0);
            }
            LogUtils.debug("EmailServiceStub", "updateFolderList->start:" + start + "; end consuming:" + (System.currentTimeMillis() - start));
        }
    }

    /**
     * Folder creation, deletion and renaming are not supported here; each only checks permission
     * and reports false.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public boolean createFolder(long accountId, String name) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->createFolder");
        return false;
    }

    @Override // com.android.emailcommon.service.IEmailService
    public boolean deleteFolder(long accountId, String name) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->deleteFolder");
        return false;
    }

    @Override // com.android.emailcommon.service.IEmailService
    public boolean renameFolder(long accountId, String oldName, String newName) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->renameFolder");
        return false;
    }

    /**
     * Only the permission check runs.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public void hostChanged(long accountId) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->hostChanged");
    }

    /**
     * Only checks permission and returns null.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public Bundle autoDiscover(String username, String password, String phoneNumber) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->hostChanged");
        return null;
    }

    /**
     * Meeting responses only check permission here.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public void sendMeetingResponse(long attendeeMessageId, int response) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->sendMeetingResponse");
    }

    @Override // com.android.emailcommon.service.IEmailService
    public void sendUserEditedMeetingResponse(long messageId, int response, String type) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->sendUserEditedMeetingResponse");
    }

    /**
     * Reconciles every account with the framework's account list, not just the given address, then
     * removes leftover temporary body cache files.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public void deleteAccountPIMData(String emailAddress) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->deleteAccountPIMData");
        AccountReconciler.reconcileAccounts(this.mContext);
        Utility.deleteRedundantCacheBodyTmp();
    }

    /**
     * Reports the fixed interface level 103 to callers.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public int getApiLevel() throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->getApiLevel");
        return 103;
    }

    /**
     * Each search variant checks permission and reports 0.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public int searchMessages(long accountId, SearchParams searchParams, long destMailboxKey) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->searchMessages");
        return 0;
    }

    @Override // com.android.emailcommon.service.IEmailService
    public int searchMessagesEx(long accountId, SearchParams params, long destMailboxId) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->searchMessagesEx");
        return 0;
    }

    @Override // com.android.emailcommon.service.IEmailService
    public int searchMessagesExWithBundle(long accountId, long destMailboxId, Bundle params) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->searchMessagesExWithBundle");
        return 0;
    }

    /**
     * Out-of-office queries return null and updates return 258 without any server contact.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public Bundle exGetOOF(long accountId, int type) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->exGetOOF");
        return null;
    }

    @Override // com.android.emailcommon.service.IEmailService
    public int exSetOOF(long accountId, ExchangeContent.OofSettings exchangeOof) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->exSetOOF");
        return 258;
    }

    @Override // com.android.emailcommon.service.IEmailService
    public int exSetOOFExWithBundle(long accountId, Bundle exchangeOof) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->exSetOOFExWithBundle");
        return 258;
    }

    /**
     * Only logs a warning; real sending goes through the static sendMailImpl.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public void sendMail(long accountId) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->sendMail");
        LogUtils.warn("EmailServiceStub", "unexpected call to EmailServiceStub.sendMail");
    }

    /**
     * Chooses how to report a failed pass when there is no network. If some messages were already
     * sent (allCount differs from remainCount), message 999 is posted to NotificatonHandler after
     * 2 seconds. If none were sent, failure is reported at once. Example: 3 queued with one sent
     * gives 3 and 2, the delayed path; 3 and 3 gives the immediate path.
     */
    private static void dealWithBadNetwork(Context context, Account account, int allCount, int remainCount) {
        if (allCount != remainCount) {
            new NotificatonHandler(context, sAccountId, sMessageException, null).sendEmptyMessageDelayed(999, 2000L);
            return;
        }
        if (sMessageException == null) {
            sMessageException = new MessagingException(context.getResources().getString(R.string.status_network_error));
        }
        NotificationUtils.notifyFailedMessages(context, account.mId, sMessageException);
    }

    /**
     * Takes the account's lock first and SEND_LOCK second, always in that order here, so one
     * account's pass never runs alongside another pass.
     */
    public static void sendMailImpl(Context context, long accountId, Bundle reqMsg) {
        Object lockObject = getAccountSyncLock(accountId);
        LogUtils.info("EmailServiceStub", "sendMailImpl->lockObject =" + lockObject);
        synchronized (lockObject) {
            LogUtils.info("EmailServiceStub", "sendMailImpl->lock->start");
            synchronized (SEND_LOCK) {
                sendMailImplEx(context, accountId, reqMsg);
            }
            LogUtils.info("EmailServiceStub", "sendMailImpl->lock->end");
        }
    }

    /**
     * Sends every message selected from the account's type-4 mailbox. Each message gets a sending
     * notification, is sent, and on success is moved or deleted. Failures are handled by type:
     * some skip to the next message and some end the pass. remainCount starts at the row count and
     * is decremented per success or skipped message, which drives the summary notification and the
     * finally block's failure marking.
     */
    private static void sendMailImplEx(Context context, long accountId, Bundle reqMsg) {
        Account account = Account.restoreAccountWithId(context, accountId);
        if (account == null) {
            LogUtils.warn("EmailServiceStub", "sendMailImpl-> account is null, return directly.");
            return;
        }
        TrafficStats.setThreadStatsTag(TrafficFlags.getSmtpFlags(context, account));
        NotificationController nc = NotificationController.getInstance(context);
        // Without a type-4 mailbox there is nothing to send, and no cursor or sender is opened.
        long outboxId = Mailbox.findMailboxOfType(context, account.mId, 4);
        if (outboxId == -1) {
            return;
        }
        // A pending custom retry timer is cancelled before the new pass starts.
        if (sCust != null && sCust.isDraftMoveRestricted()) {
            sCust.cancelRetryTimer(context, accountId, outboxId, reqMsg);
        }
        sAccountId = account.mId;
        // sAccountId is already updated even if the query below returns no cursor.
        Cursor c = querySendMessageCursor(context, reqMsg, outboxId);
        if (c == null) {
            return;
        }
        int remainCount = 0;
        Sender sender = null;
        try {
            // An empty cursor skips the whole body, but the finally block still runs with
            // remainCount 0.
            if (c.getCount() > 0) {
                int allCount = c.getCount();
                remainCount = allCount;
                sender = Sender.getInstance(context, account);
                ContentValues cv = null;
                // When the store requires a copy in the sent folder, cv is non-null and successful
                // messages are moved to the type-5 mailbox. Otherwise cv stays null and
                // handleSentSuccessMessage deletes them. If no type-5 mailbox exists, cv is empty
                // but non-null.
                boolean isMustAppendMessageToSentFolder = Store.getInstance(account, context).requireCopyMessageToSentFolder();
                if (isMustAppendMessageToSentFolder) {
                    Mailbox sent = Mailbox.restoreMailboxOfType(context, accountId, 5);
                    cv = new ContentValues();
                    if (sent != null) {
                        cv.put("mailboxKey", Long.valueOf(sent.mId));
                        cv.put("syncData", "3");
                    }
                }
                // Accumulates custom retry requests from every failed message; scheduleRetryTimer
                // receives the combined result.
                boolean retry = false;
                while (c.moveToNext()) {
                    // cv is reused for every message; its flags entry is cleared so only the
                    // current message's flags, put by handleSentSuccessMessage, get written.
                    if (cv != null) {
                        cv.remove("flags");
                    }
                    long sendingMessageId = c.getLong(0);
                    String subject = c.getString(1);
                    // A message with attachments still to download is marked status "0" and
                    // skipped. It is subtracted from remainCount as if it were settled.
                    if (Utility.hasUnloadedAttachments(context, sendingMessageId)) {
                        SendMessageHelper.updateSendMailStatus(context, sendingMessageId, "0");
                        LogUtils.debug("EmailServiceStub", "sendMailImpl->Can't send #" + sendingMessageId + "; unloaded attachments");
                        remainCount--;
                        continue;
                    }
                    // Status "2" marks the message as in progress; the sending notification is
                    // posted under id 1000 plus the account id.
                    SendMessageHelper.updateSendMailStatus(context, sendingMessageId, "2");
                    NotificationCompat.Builder notification = sendMessageSendingNotification(context, account.mId, sendingMessageId);
                    String accountEmail = account.getEmailAddress();
                    // One-based position shown in progress. Example: 3 queued and one already
                    // settled gives remainCount 2 and sequence 2.
                    int sequence = (allCount - remainCount) + 1;
                    boolean isRtlLocale = CommonHelper.isDeviceUsingRtlLanguage(context);
                    MessageSendingListenerBridge listenerBridge = new MessageSendingListenerBridge(context, sendingMessageId, accountId, notification, accountEmail, allCount, sequence, false, R.string.sending_message, R.string.cancel, isRtlLocale);
                    try {
                        // Progress starts at 1 before the send and is set to 100 after a
                        // successful send below.
                        listenerBridge.loadSendingProgress(1);
                        sender.sendMessage(sendingMessageId, listenerBridge);
                        SmartCareReportHelper.endRecordEmailData((byte) 2, (byte) 1, (byte) 0);
                    } catch (MessagingException e) {
                        SendMessageHelper.updateSendMailStatus(context, sendingMessageId, "-1");
                        LogUtils.warn("EmailServiceStub", "sendMailImpl->Exception ex: ", e);
                        MonitorReporter.reportEmailWithAddressAndException(907009013, "sendMailImpl failed", e, account.mEmailAddress);
                        // A user cancel ends the whole pass, not only this message; the finally
                        // block then marks whatever remains.
                        boolean userCancel = SmtpSender.isCanceling(listenerBridge.mMessageId);
                        if (userCancel) {
                            LogUtils.error("EmailServiceStub", "sendMailImpl->IOException user cancel message :" + listenerBridge.mMessageId);
                            SmtpSender.removeCancelingMsg(sendingMessageId);
                            SmartCareReportHelper.endRecordEmailData((byte) 2, (byte) 0, (byte) 66);
                            return;
                        }
                        sMessageException = e;
                        // Type 105 means the message no longer exists, so its sending notification
                        // is cleared and the loop moves on without changing remainCount.
                        if (sMessageException.getExceptionType() == 105) {
                            LogUtils.warn("EmailServiceStub", "sendMailImpl-->the message which id is " + sendingMessageId + " does not exist!");
                            cancelNotificaton(context, (int) (accountId + 1000));
                            continue;
                        }
                        // With the custom hooks enabled, an oversized mail is moved to drafts and
                        // the stored error becomes 218 for the later failure notice.
                        if (sCust != null && sCust.isEnableSendTooLarge() && sCust.isMailTooLargeFail(e)) {
                            sCust.requireMoveMessageToDraft(context, account.mId, sendingMessageId);
                            sMessageException = new MessagingException(218);
                            LogUtils.debug("EmailServiceStub", "sendMailImpl->mail size is too large,move to draft!");
                            SmartCareReportHelper.endRecordEmailData((byte) 2, (byte) 0, (byte) 67);
                            continue;
                        }
                        // An authentication failure ends the pass. A login-failed notification
                        // appears only when HwUtils allows it for this account and reason, and
                        // then the record is cleared.
                        if (e instanceof AuthenticationFailedException) {
                            LogUtils.warn("EmailServiceStub", "sendMailImpl->AuthenticationFailedException ex: ", e);
                            LogUtils.debug("EmailServiceStub", "sendMailImpl->showLoginFailedNotification, account.mId = " + account.mId);
                            SmartCareReportHelper.endRecordEmailData((byte) 2, (byte) 0, (byte) 68);
                            cancelNotificaton(context, (int) (accountId + 1000));
                            HwUtils.putAuthenticationFailedAccount(account.mId, "AuthFailedExWhenSendMessage");
                            if (HwUtils.isNeedShowLoginFailedNotification(account.mId, "AuthFailedExWhenSendMessage")) {
                                nc.showLoginFailedNotification(account.mId);
                                HwUtils.removeAuthFailedAccount(account.mId, "AuthFailedExWhenSendMessage");
                            }
                            return;
                        }
                        // Without a network the pass ends. The message is marked failed and
                        // dealWithBadNetwork picks the delayed or immediate notice.
                        if (!HwUtils.isNetworkInfoAccessable(context)) {
                            LogUtils.warn("EmailServiceStub", "sendMailImpl->Network is bad!");
                            sMessageException = new MessagingException(999);
                            SmartCareReportHelper.endRecordEmailData((byte) 2, (byte) 0, (byte) 69);
                            dealWithBadNetwork(context, account, allCount, remainCount);
                            SendMessageHelper.udpateMessageSendFailedStatus(context, sendingMessageId);
                            return;
                        }
                        // The custom hooks see the server's error text and may ask for a retry
                        // timer. With draft moves restricted, no resend is tried and the message
                        // is left as it is.
                        String remoteException = e.getMessage();
                        if (sCust != null) {
                            sCust.handleServerError(context, sendingMessageId, remoteException);
                            retry |= sCust.needRetry();
                        }
                        if (sCust != null && sCust.isDraftMoveRestricted()) {
                            continue;
                        }
                        // A true result means a resend succeeded, so control falls through to the
                        // success handling below; false marks the message failed and moves on.
                        if (!reSendFailedMessage(context, remoteException, sender, sendingMessageId, listenerBridge, account)) {
                            SendMessageHelper.udpateMessageSendFailedStatus(context, sendingMessageId);
                            SmartCareReportHelper.endRecordEmailData((byte) 2, (byte) 0, (byte) 70);
                            continue;
                        }
                    }
                    // Reached after a first-try send or a successful resend; remainCount falls
                    // only on this path and the attachment skip above.
                    handleSentSuccessMessage(context, accountId, sendingMessageId, cv);
                    remainCount--;
                    LogUtils.info("EmailServiceStub", "sendMailImpl->cancel send message notification accountId:" + accountId + " messageId:" + sendingMessageId);
                    listenerBridge.loadSendingProgress(100);
                    createSuccedNotification(context, account.mId, sendingMessageId, subject);
                }
                // Summary: remainCount 0 needs no failure notice. A partial pass (for example 3
                // queued, 1 sent) posts the delayed handler message. A pass with nothing sent
                // reports failure at once.
                nc.cancelLoginFailedNotification(account.mId);
                if (remainCount == 0) {
                    LogUtils.info("EmailServiceStub", "sendMailImpl->send Pending Messages Completed");
                } else if (allCount != remainCount) {
                    LogUtils.info("EmailServiceStub", "sendMailImpl->send Pending Messages not Completed , allCount != remainCount");
                    new NotificatonHandler(context, sAccountId, sMessageException, null).sendEmptyMessageDelayed(999, 2000L);
                } else if (allCount == remainCount) {
                    LogUtils.info("EmailServiceStub", "sendMailImpl->send Pending Messages not Completed , allCount == remainCount");
                    NotificationUtils.notifyFailedMessages(context, account.mId, sMessageException);
                }
                if (sCust != null) {
                    sCust.scheduleRetryTimer(context, account.mId, outboxId, remainCount, retry);
                }
                // The count reported as sent is allCount minus remainCount. Messages skipped for
                // unloaded attachments were also subtracted, so 4 queued with 1 skipped, 2 sent
                // and 1 failed reports 3.
                String accountDomain = HwUtils.getPostFix(account.getEmailAddress());
                String accountType = account.mHostAuthRecv == null ? "unknown" : account.mHostAuthRecv.mProtocol;
                EmailBigDataReport.reportSendEmailSuccess(context, accountDomain, accountType, allCount - remainCount);
            }
        } catch (MessagingException e) {
            if (e instanceof AuthenticationFailedException) {
                nc.showLoginFailedNotification(account.mId);
            }
        } finally {
            // Always closes the cursor and sender, then passes whether any messages remain to
            // setAllSendingMailsFailed.
            c.close();
            if (sender != null) {
                try {
                    sender.close();
                } catch (MessagingException e) {
                    LogUtils.warn("EmailServiceStub", "sendMailImpl->close sender exception:", e);
                }
            }
            SendMessageHelper.setAllSendingMailsFailed(context, outboxId, remainCount != 0);
        }
    }

    /**
     * A "__messageId__" above -1 limits the pass to that one message; otherwise the full send
     * selection applies. Matching rows are set to status "1" before the query, so queued messages
     * show as waiting. Example: id 57 with outbox 9 gives arguments {"9", "57"}. The batch order
     * is by syncServerId read as an integer.
     */
    private static Cursor querySendMessageCursor(Context context, Bundle reqMsg, long outboxId) {
        String selection;
        String[] selectionArgs;
        Cursor cursor;
        long singleMessageId = reqMsg.getLong("__messageId__", -1L);
        if (singleMessageId > -1) {
            selection = SendMessageHelper.getSendSingleMailSelection();
            selectionArgs = new String[]{Long.toString(outboxId), Long.toString(singleMessageId)};
            SendMessageHelper.updateSendMailStatus(context, selection, selectionArgs, "1");
            cursor = context.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI, new String[]{"_id", "subject"}, selection, selectionArgs, null);
        } else {
            selection = getSendMailSelection(context, reqMsg);
            selectionArgs = new String[]{Long.toString(outboxId)};
            SendMessageHelper.updateSendMailStatus(context, selection, selectionArgs, "1");
            cursor = context.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI, new String[]{"_id", "subject"}, selection, selectionArgs, "cast(syncServerId as INTEGER) ASC");
        }
        return cursor;
    }

    /**
     * Finishes a sent message. With cv present, the message row is updated through the synced URI,
     * moving it to the sent mailbox when cv holds one. With cv null, its attachment files, message
     * row and synced row are deleted. Cached attachment files are always removed first.
     */
    private static void handleSentSuccessMessage(Context context, long accountId, long messageId, ContentValues cv) {
        LogUtils.info("EmailServiceStub", "message %d is sent successfully", Long.valueOf(messageId));
        Uri updateSyncData = ContentUris.withAppendedId(EmailContent.Message.SYNCED_CONTENT_URI, messageId);
        AttachmentUtilities.deleteAllCachedAttachmentFiles(context, accountId, messageId);
        ContentResolver resolver = context.getContentResolver();
        if (cv != null) {
            EmailContent.Message sentMessage = EmailContent.Message.restoreMessageWithId(context, messageId);
            if (sentMessage == null) {
                LogUtils.warn("EmailServiceStub", "sendMailImpl-->The message with id %d is sent, but has been deleted ", Long.valueOf(messageId));
                return;
            }
            // When bit value 2 is set in mFlags, the attachment files are deleted and their status
            // reset before the row is updated.
            if ((sentMessage.mFlags & 2) != 0) {
                AttachmentUtilities.deleteAllAttachmentFiles(context, accountId, messageId);
                AttachmentUtilities.resetAttStatusAfterDeleteIfNeeded(context, accountId, messageId);
            }
            // Clears the bits in 0x300003 and sets bit 29. Example: mFlags 0x3 becomes 0 after
            // masking, then 0x20000000.
            cv.put("flags", Integer.valueOf(536870912 | (sentMessage.mFlags & ~0x300003)));
            // Sort values are built as for mailbox type 5, with reply and forward prefixes
            // filtered from the subject.
            SortValuesBuildUtils.buildSortValues(sentMessage, 5, cv, new SubjectFilter(context.getResources(), R.string.reply_subject_label, R.string.forward_subject_label));
            resolver.update(updateSyncData, cv, null, null);
            // In the sent mailbox the message's recipients join the recipient history.
            Long sentMailboxKey = cv.getAsLong("mailboxKey");
            if (sentMailboxKey != null) {
                sentMessage.mMailboxKey = sentMailboxKey;
                EasUtils.buildSortValueAndLatestRecipient(context, sentMessage);
            }
            return;
        }
        // Delete path: the message has no sent-folder copy locally, so its files and both rows go
        // away.
        LogUtils.debug("EmailServiceStub", "sendMailImpl->message delete, messageId: %d", Long.valueOf(messageId));
        AttachmentUtilities.deleteAllAttachmentFiles(context, accountId, messageId);
        resolver.delete(ContentUris.withAppendedId(EmailContent.Message.MESSAGE_CONTENT_URI, messageId), null, null);
        resolver.delete(updateSyncData, null, null);
    }

    /**
     * Starts from the shared send selection; with draft moves restricted, the custom hooks may
     * remove failed messages from it.
     */
    private static String getSendMailSelection(Context context, Bundle reqMsg) {
        String selection = SendMessageHelper.getSendMailSelection(context, reqMsg);
        if (sCust != null && sCust.isDraftMoveRestricted()) {
            String selection2 = sCust.removeFailedMessagesFromSelection(selection);
            return selection2;
        }
        return selection;
    }

    /**
     * Retries only when the error text contains the SocketTimeoutException class name or the
     * custom hooks ask for it, and a null text never retries. Up to 3 attempts; the first success
     * returns true. Example: two failures then a success return true on the third try. After 3
     * failures, the custom hooks may move the mail to drafts with stored error 219.
     */
    private static boolean reSendFailedMessage(Context context, String exception, Sender sender, long messageId, MessageSendingListenerBridge listenerBridge, Account account) {
        LogUtils.info("EmailServiceStub", "resendFailedMessage messageId: " + messageId + " exception: " + exception);
        boolean retry = sCust != null && sCust.custRetry(exception);
        if (exception != null && (exception.contains(SocketTimeoutException.class.getName()) || retry)) {
            int retryCount = 0;
            while (retryCount < 3) {
                retryCount++;
                try {
                    sender.sendMessage(messageId, listenerBridge);
                    return true;
                } catch (MessagingException me) {
                    MonitorReporter.reportEmailWithAddressAndException(907009013, "sendMailImpl failed", me, account.mEmailAddress);
                    LogUtils.error("EmailServiceStub", "sendMailImpl->reSendMessage->retry failed count " + retryCount);
                }
            }
            if (sCust != null && sCust.isEnableSendRetryFail()) {
                sCust.requireMoveMessageToDraft(context, account.mId, messageId);
                sMessageException = new MessagingException(219);
            }
        }
        return false;
    }

    /**
     * Fetches the manager lazily, sets the "headsup" extra to 0 and posts under the given id,
     * replacing any notification with that id.
     */
    private static void sendNotificaton(Context context, Notification notification, int notificaionId) {
        if (sNotificationManager == null) {
            sNotificationManager = (NotificationManager) context.getSystemService("notification");
        }
        notification.extras.putInt("headsup", 0);
        sNotificationManager.notify(notificaionId, notification);
    }

    /**
     * Failure notifications for an account use id 999 plus the account id; for account 5 that is
     * 1004.
     */
    private static void cancelFaildNotification(Context context, long accountId) {
        if (sNotificationManager == null) {
            sNotificationManager = (NotificationManager) context.getSystemService("notification");
        }
        int NotId = (int) (999 + accountId);
        sNotificationManager.cancel(NotId);
    }

    /**
     * Clears the account's failure notification, then posts the sending notification under 1000
     * plus the account id. The builder is returned so the listener can update that same
     * notification with progress.
     */
    private static NotificationCompat.Builder sendMessageSendingNotification(Context context, long accountId, long messageId) {
        LogUtils.info("EmailServiceStub", "sendMessageSendingNotification accountId " + accountId + " messageId " + messageId);
        NotificationCompat.Builder builder = NotificationUtils.createMessageSendingNotification(context, accountId, messageId, false);
        cancelFaildNotification(context, accountId);
        int NotId = (int) (1000 + accountId);
        sendNotificaton(context, builder.build(), NotId);
        return builder;
    }

    /**
     * The success notification reuses id 1000 plus the account id, replacing the sending
     * notification. Sent-failure reports are then reset, and handler message 1000 is posted after
     * 2 seconds. Nothing after the null check runs if no notification is built.
     */
    private static void createSuccedNotification(Context context, long accountId, long messageId, String subject) {
        if (context == null) {
            LogUtils.warn("EmailServiceStub", "createSuccedNotification, context is null.");
            return;
        }
        Notification notification = NotificationUtils.createNewMessageNotification(accountId, null, subject, context);
        if (notification != null) {
            int NotId = (int) (1000 + accountId);
            sendNotificaton(context, notification, NotId);
            NotificationUtils.resetSentFailedReportsLocked(context, accountId);
            new NotificatonHandler(context, accountId, sMessageException, sNotificationManager).sendEmptyMessageDelayed(1000, 2000L);
        }
    }

    /**
     * Only checks permission; cancellation itself goes through cancelLoadAttachmentS.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public void cancelLoadAttachment(long attachId) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->cancelLoadAttachment");
    }

    /**
     * Marks the attachment as cancelled and closes its folder if a download has one open, making
     * the fetch fail so loadAttachment sees the cancel. It runs on a new thread, so the caller
     * does not wait for CANCEL_LOCK or the close. An id added when no download is running stays in
     * the set, so the next loadAttachment for it stops at its first checkpoint with status 256.
     */
    public static void cancelLoadAttachmentS(final long attachId) throws RemoteException {
        Thread cancel_thread = new Thread() {
            @Override // java.lang.Thread, java.lang.Runnable
            public void run() {
                synchronized (EmailServiceStub.CANCEL_LOCK) {
                    EmailServiceStub.sCurrentCanceling.add(Long.valueOf(attachId));
                    if (EmailServiceStub.sCurrentDownloadingFolder.containsKey(Long.valueOf(attachId))) {
                        Folder f = EmailServiceStub.sCurrentDownloadingFolder.get(Long.valueOf(attachId));
                        if (f.isOpen()) {
                            f.close(false);
                        }
                    }
                }
            }
        };
        cancel_thread.start();
    }

    /**
     * Snapshot under CANCEL_LOCK; the answer can change as soon as the lock is released.
     */
    public static boolean isCanceling(long attachId) {
        boolean canceling;
        synchronized (CANCEL_LOCK) {
            canceling = sCurrentCanceling.contains(Long.valueOf(attachId));
        }
        return canceling;
    }

    /**
     * Only logs that push changes do not apply to this account type.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public void pushModify(long accountId) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->pushModify");
        LogUtils.debug("EmailServiceStub", "pushModify invalid for account type for %d", Long.valueOf(accountId));
    }

    /**
     * Only checks permission and returns 0.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public int sync(long accountId, Bundle bundle) {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->sync");
        return 0;
    }

    /**
     * Same lazy manager lookup as sendNotificaton, then cancels the given id.
     */
    private static void cancelNotificaton(Context context, int notificaionId) {
        if (sNotificationManager == null) {
            sNotificationManager = (NotificationManager) context.getSystemService("notification");
        }
        sNotificationManager.cancel(notificaionId);
    }

    /**
     * Only checks permission and returns 0.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public int resolveCertificateForReceipient(long accountId, String emailAddress) {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->resolveCertificateForReceipient");
        return 0;
    }

    /**
     * static synchronized makes the lookup and insert atomic, so two threads sending for the same
     * account always get the same lock object.
     */
    private static synchronized Object getAccountSyncLock(long accountId) {
        Object lockObject;
        long uniqueId = getUniqueId(accountId);
        lockObject = sAccountSyncLocks.get(uniqueId);
        if (lockObject == null) {
            lockObject = new Object();
            sAccountSyncLocks.put(uniqueId, lockObject);
        }
        return lockObject;
    }

    /**
     * Runs a sync synchronously on the calling thread through the sync adapter's performSync; the
     * SyncResult is not read afterwards. Preset accounts are skipped, and a null account does
     * nothing.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public void startSyncFromAIDL(long accountId, android.accounts.Account account, Bundle extras) throws RemoteException {
        LogUtils.info("EmailServiceStub", "OPSM-->startSyncfromAIDL->start->accountid->" + accountId);
        if (account != null) {
            if (DemoUtil.isPresetAccount(this.mContext, account.name)) {
                LogUtils.info("EmailServiceStub", "startSyncFromAIDL->this is preset account, do not sync");
                return;
            }
            SyncResult syncResult = new SyncResult();
            PopImapSyncAdapterService.performSync(this.mContext, account, extras, syncResult);
            LogUtils.info("EmailServiceStub", "OPSM-->EmailServiceStub->startSyncfromAIDL->finish->accountid->" + accountId);
        }
    }

    /**
     * Only checks permission and returns an empty Bundle.
     */
    @Override // com.android.emailcommon.service.IEmailService
    public Bundle searchGal(long accountId, String filter, int limit) throws RemoteException {
        HwUtils.checkAidlPermission(this.mContext.getPackageManager(), "EmailServiceStub-->searchGal");
        return new Bundle();
    }

    /**
     * Shifts the id into the high 32 bits. Example: account 1 gives 4294967296 and account 3 gives
     * 12884901888.
     */
    private static long getUniqueId(long accountId) {
        return accountId << 32;
    }

    /**
     * Returns false for the ten listed types, which updateFolderList keeps even when the server
     * lacks them; any other type returns true and can be deleted.
     */
    private boolean isServerMailboxType(int type) {
        return (type == 0 || 8 == type || type == 6 || type == 12 || type == 3 || type == 4 || type == 5 || type == 10 || type == 9 || type == 11) ? false : true;
    }

    /**
     * Inner (non-static) class tied to one attachment download; it reports fetch progress back to
     * the caller's callback.
     */
    public class MessageRetrievalListenerBridge implements Folder.MessageRetrievalListener {
        private final long mAttachmentId;
        private final IEmailServiceCallback mCallback;
        private final long mMessageId;

        public MessageRetrievalListenerBridge(long messageId, long attachmentId, IEmailServiceCallback callback) {
            this.mMessageId = messageId;
            this.mAttachmentId = attachmentId;
            this.mCallback = callback;
        }

        /**
         * Per-message notices are not used for attachment downloads.
         */
        @Override // com.android.emailcommon.mail.Folder.MessageRetrievalListener
        public void messageRetrieved(Message message) {
        }

        /**
         * Progress goes out as status 1 with the given value. A RemoteException from a caller that
         * has gone away is swallowed, so the download itself continues.
         */
        @Override // com.android.emailcommon.mail.Folder.MessageRetrievalListener
        public void loadAttachmentProgress(int progress) {
            try {
                this.mCallback.loadAttachmentStatus(this.mMessageId, this.mAttachmentId, 1, progress);
            } catch (RemoteException e) {
            }
        }
    }
}
