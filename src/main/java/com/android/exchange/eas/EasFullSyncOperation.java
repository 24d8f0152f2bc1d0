/*
 * Runs a whole account sync as a chain of other operations; its performOperation does not call the
 * inherited one. It runs EasFolderSync when the account's sync key is initial or its protocol
 * version unknown, sends pending moves through EasMoveItems, then picks mailboxes: those named in
 * the extras, else for an upload those with local changes, else the inbox. Each outbox is sent and
 * every other mailbox synced with EasSyncBase, with drafts uploaded before or after that sync; the
 * first fatal result ends the loop and is returned.
 */
package com.android.exchange.eas;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.EasResponse;

import org.apache.http.HttpEntity;

/**
 * Syncs an account's mail: the folder list when needed, then the mailboxes named in the sync
 * extras (the inbox when none is named), uploading drafts first where the server takes them.
 */
public class EasFullSyncOperation extends EasOperation {
    private static final String TAG = "EasFullSyncOperation";
    /**
     * May be null; then only the inbox is synced.
     */
    private final Bundle mSyncExtras;

    public EasFullSyncOperation(Context context, long accountId, Bundle syncExtras) {
        super(context, accountId);
        mSyncExtras = syncExtras;
    }

    @Override
    public int performOperation() {
        if (!init(false)) {
            return RESULT_INITIALIZATION_FAILURE;
        }
        // One helper instance serves both the protocol version lookup and every draft upload
        // below.
        HwEasFullSyncOperationEx ex = HwEasFullSyncOperationEx.getInstance();
        if (EmailContent.isInitialSyncKey(mAccount.mSyncKey) || mAccount.mProtocolVersion == null) {
            int result = new EasFolderSync(mContext, mAccount).performOperation();
            // A non-fatal folder sync result lets the sync go on with the folders already known.
            if (isFatal(result)) {
                return result;
            }
        }
        // The returned version string is passed to each upSyncDraft call.
        String version = ex.updateProtocolVersion(mContext, this, mAccount.mProtocolVersion);
        int moved = new EasMoveItems(mContext, mAccount).upsyncMovedMessages();
        if (isFatal(moved)) {
            return moved;
        }
        long[] mailboxIds = mSyncExtras == null ? null : Mailbox.getMailboxIdsFromBundle(mSyncExtras);
        // Example: extras naming no mailbox but with SYNC_EXTRAS_UPLOAD true sync the folders that
        // hold local read, flag or delete changes; if none do, the inbox is used.
        if ((mailboxIds == null || mailboxIds.length == 0) && mSyncExtras != null
                && mSyncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD)) {
            mailboxIds = getMailboxIdsWithChanges(); // an upload syncs the folders changed here
        }
        if (mailboxIds == null || mailboxIds.length == 0) {
            mailboxIds = new long[] {Mailbox.findMailboxOfType(mContext, mAccount.mId, Mailbox.TYPE_INBOX)};
        }
        // The returned value is that of the last mailbox handled; when no mailbox could be
        // restored it stays RESULT_SUCCESS.
        int result = RESULT_SUCCESS;
        for (long mailboxId : mailboxIds) {
            Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);
            // A mailbox deleted since its id was taken is skipped.
            if (mailbox == null) {
                continue;
            }
            if (mailbox.mType == Mailbox.TYPE_OUTBOX) {
                // the outbox is sent (SendMail), not synced
                result = EasOutboxSync.sendMessages(mContext, mAccount, mailbox, mSyncExtras);
                LogUtils.info(TAG, "Sent outbox %d: %d", mailboxId, result);
                if (isFatal(result)) {
                    // Stops at the first fatal send so its code is the one returned.
                    break;
                }
                continue;
            }
            // the server takes uploads only on a sync key it gave: a new folder is synced first
            boolean initial = EmailContent.isInitialSyncKey(mailbox.mSyncKey);
            if (!initial) {
                ex.upSyncDraft(mContext, mAccount, mailbox, version);
            }
            result = new EasSyncBase(mContext, mAccount, mailbox, false).performOperation();
            // A mailbox that had an initial key uploads its drafts only after a sync that did not
            // fail fatally.
            if (initial && !isFatal(result)) {
                ex.upSyncDraft(mContext, mAccount, mailbox, version);
            }
            LogUtils.info(TAG, "Synced mailbox %d: %d", mailboxId, result);
            if (isFatal(result)) {
                break;
            }
        }
        return result;
    }

    /** The account's folders holding messages read, starred or deleted here since the last sync. */
    private long[] getMailboxIdsWithChanges() {
        // A TreeSet drops duplicate ids and orders them, so a folder with both updated and deleted
        // rows appears once.
        java.util.TreeSet<Long> ids = new java.util.TreeSet<>();
        for (android.net.Uri uri : new android.net.Uri[] {EmailContent.Message.UPDATED_CONTENT_URI,
                EmailContent.Message.DELETED_CONTENT_URI}) {
            try (android.database.Cursor c = mContext.getContentResolver().query(uri, new String[] {"mailboxKey"},
                    "accountKey=?", new String[] {Long.toString(mAccount.mId)}, null)) {
                // A null cursor is treated as having no rows.
                while (c != null && c.moveToNext()) {
                    ids.add(c.getLong(0));
                }
            }
        }
        long[] result = new long[ids.size()];
        int i = 0;
        for (long id : ids) {
            result[i++] = id;
        }
        return result;
    }

    @Override
    protected String getCommand() {
        return null;
    }

    @Override
    protected HttpEntity getRequestEntity() {
        return null;
    }

    @Override
    protected int handleResponse(EasResponse response) {
        return RESULT_SUCCESS;
    }
}
