package com.android.email.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.baseutils.LogUtils;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.providers.UIProvider;
import com.huawei.cust.HwCustUtils;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's attachment service. Started when new mail has arrived for an account (extra
 * "account_id", and "new_server_ids": the new mails' server ids by mailbox id), it downloads the
 * attachments of that mail that are not stored yet, when the account downloads attachments in the
 * background (FLAGS_BACKGROUND_ATTACHMENTS) and each is within the account's size limit. It also
 * cancels a download in progress for the attachment bar (HwUtils.cancelAttachmentDownloading).
 */
public class AttachmentService extends Service {
    private static final String TAG = "AttachmentService";
    /** Priority of a background download; only these are held to the size limit. */
    private static final int PRIORITY_BACKGROUND = 3;
    private static final HwCustAttachmentServiceUtils sCust = (HwCustAttachmentServiceUtils)
            HwCustUtils.createObj(HwCustAttachmentServiceUtils.class, new Object[0]);

    /** Starts the background download of the attachments of an account's new mail. */
    public static void newMailArrived(Context context, long accountId,
            HashMap<Long, ArrayList<String>> newServerIds) {
        context.startService(new Intent(context, AttachmentService.class)
                .putExtra("account_id", accountId).putExtra("new_server_ids", newServerIds));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final long accountId = intent.getLongExtra("account_id", -1L);
        final Map<?, ?> ids = (Map<?, ?>) intent.getSerializableExtra("new_server_ids");
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            downloadNewAttachments(this, accountId, ids);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Asks for each attachment of the new mail that is not stored yet, as the attachment bar's
     * download does: its row turns to downloading and the provider has the mail service fetch it.
     */
    private static synchronized void downloadNewAttachments(Context context, long accountId,
            Map<?, ?> newServerIds) {
        Account account = Account.restoreAccountWithId(context, accountId);
        if (account == null || (account.getFlags() & Account.FLAGS_BACKGROUND_ATTACHMENTS) == 0) {
            return;
        }
        sCust.setAttachmentLimit(account.getDownloadLimit());
        ContentValues download = new ContentValues();
        download.put(UIProvider.AttachmentColumns.STATE, UIProvider.AttachmentState.DOWNLOADING);
        for (Map.Entry<?, ?> mailbox : newServerIds.entrySet()) {
            for (Object serverId : (Iterable<?>) mailbox.getValue()) {
                try (Cursor c = context.getContentResolver().query(
                        EmailContent.Attachment.ATT_CONTENT_URI, new String[] {"_id", "size"},
                        "accountKey=? AND uiState=? AND contentUri IS NULL AND messageKey IN "
                                + "(SELECT _id FROM Message WHERE mailboxKey=? AND syncServerId=?)",
                        new String[] {Long.toString(accountId),
                                Integer.toString(UIProvider.AttachmentState.NOT_SAVED),
                                String.valueOf(mailbox.getKey()), String.valueOf(serverId)}, null)) {
                    while (c != null && c.moveToNext()) {
                        if (!sCust.isExceedAutoDownloadSize(PRIORITY_BACKGROUND, c.getLong(1))) {
                            context.getContentResolver().update(
                                    EmailProvider.uiUri("uiattachment", c.getLong(0)), download,
                                    null, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels the download of the attachment: the account's mail service stops it, its row is no
     * longer downloading, and the callback hears that the cancel has finished.
     */
    public static void cancelAttDownloading(long attachmentId, Context context,
            HwUtils.CancelAttachmentCallback callback) {
        EmailContent.Attachment att =
                EmailContent.Attachment.restoreAttachmentWithId(context, attachmentId);
        if (att == null) {
            LogUtils.warn(TAG, "cancelAttDownloading->no attachment " + attachmentId);
            return;
        }
        try {
            EmailServiceUtils.getServiceForAccount(context, att.mAccountKey).cancelLoadAttachment(
                    attachmentId, Account.getProtocol(context, att.mAccountKey));
        } catch (RemoteException e) {
            LogUtils.warn(TAG, "cancelAttDownloading->ex:", e);
        }
        ContentValues cv = new ContentValues();
        cv.put("uiState", UIProvider.AttachmentState.NOT_SAVED);
        cv.put("uiDownloadedSize", 0);
        context.getContentResolver().update(
                ContentUris.withAppendedId(EmailContent.Attachment.ATT_CONTENT_URI, attachmentId),
                cv, null, null);
        callback.setCancelFinished(true);
    }
}
