/*
 * Hosts the POP3 binder and the routine that syncs a POP3 inbox. synchronizeMailboxSynchronous
 * opens the server inbox and reads the mailbox's local rows. It collects the server ids of
 * messages moved or deleted on the device and may delete the deleted ones on the server. It then
 * fetches a window of the newest server messages and stores those not yet fully loaded.
 * addServerIds and deleteOnServer are its helpers; one open remote folder serves all steps and is
 * closed in a finally block.
 */
package com.android.email.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.baseutils.LogUtils;
import com.android.email.mail.Store;
import com.android.email.mail.store.Pop3Store;
import com.android.email.provider.Utilities;
import com.android.emailcommon.mail.FetchProfile;
import com.android.emailcommon.mail.Flag;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/** POP3 accounts: the bound service and the inbox sync. */
public class Pop3Service extends Service {
    private static final String TAG = "Pop3Service";
    /** How many of the newest messages a first sync looks at. */
    private static final int DEFAULT_SYNC_COUNT = 25;
    /**
     * The column order matters: 0 is the row id, 1 the server uid and 2 the load state, as read
     * into the local map.
     */
    private static final String[] LOCAL_PROJECTION = {"_id", "syncServerId", "flagLoaded"};
    /** The account's delete policy when deletions go to the server. */
    private static final int DELETE_POLICY_ON_DELETE = 2;

    /**
     * Binder given to every client; it reports no capabilities and ignores service updates.
     */
    private final EmailServiceStub mBinder = new EmailServiceStub() {
        @Override
        public int getCapabilities(Account acct) throws RemoteException {
            return 0;
        }

        @Override
        public void serviceUpdated(String emailAddress) throws RemoteException {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // init runs on every bind, with this service as its context.
        mBinder.init(this);
        return mBinder;
    }

    /**
     * Brings the local inbox in step with the server: new messages are loaded (headers only for
     * large S/MIME ones), messages gone from the server are removed if the account deletes on this
     * device what is deleted from the server. Returns 0 on success.
     */
    public static int synchronizeMailboxSynchronous(Context context, Account account,
            Mailbox mailbox, int deltaMessageCount) throws MessagingException {
        // Any mailbox other than the inbox is a no-op that still reports success.
        if (mailbox.mType != Mailbox.TYPE_INBOX) {
            return 0;
        }
        Pop3Store store = (Pop3Store) Store.getInstance(account, context);
        Pop3Store.Pop3Folder remoteFolder = (Pop3Store.Pop3Folder) store.getFolder(mailbox.mServerId);
        remoteFolder.open(Folder.OpenMode.READ_WRITE);
        try {
            int count = remoteFolder.getMessageCount();
            mailbox.updateMessageCount(context, count);
            // Keyed by server uid; each value is {row id, load flag}.
            HashMap<String, long[]> local = new HashMap<String, long[]>();
            try (Cursor c = context.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                    LOCAL_PROJECTION, "mailboxKey=?", new String[] {Long.toString(mailbox.mId)}, null)) {
                // A null cursor is treated as no local messages.
                while (c != null && c.moveToNext()) {
                    local.put(c.getString(1), new long[] {c.getLong(0), c.getInt(2)});
                }
            }
            // Messages moved out of the inbox or deleted here are not loaded again; with the
            // delete policy "on delete" the deleted ones are deleted on the server too.
            HashSet<String> gone = new HashSet<String>();
            // Moved rows are matched by this mailbox and deleted rows by the whole account; only
            // the deleted rows keep their row ids, for deleteOnServer.
            addServerIds(context, EmailContent.Message.UPDATED_CONTENT_URI, "mailboxKey=?",
                    mailbox.mId, gone, null);
            ArrayList<Long> deleteIds = new ArrayList<Long>();
            addServerIds(context, EmailContent.Message.DELETED_CONTENT_URI, "accountKey=?",
                    account.mId, gone, deleteIds);
            if (account.getDeletePolicy() == DELETE_POLICY_ON_DELETE) {
                deleteOnServer(context, remoteFolder, deleteIds);
            }
            // The window is at least 25 and grows with the local count plus any positive delta.
            // With 40 local rows and a delta of 5 it is 45, so with 100 on the server messages 56
            // to 100 are fetched; with only 10 on the server the start clamps to 1.
            int window = Math.max(DEFAULT_SYNC_COUNT, local.size() + Math.max(0, deltaMessageCount));
            // An empty server skips getMessages entirely.
            Message[] remote = count == 0 ? new Message[0]
                    : remoteFolder.getMessages(Math.max(1, count - window + 1), count, null);
            HashMap<String, Message> remoteByUid = new HashMap<String, Message>();
            ArrayList<Message> toLoad = new ArrayList<Message>();
            for (Message m : remote) {
                remoteByUid.put(m.getUid(), m);
                long[] l = local.get(m.getUid());
                // Loads a message unknown here unless it was moved or deleted on the device, and
                // reloads one that is stored without a complete load.
                if ((l == null && !gone.contains(m.getUid()))
                        || (l != null && l[1] != EmailContent.Message.FLAG_LOADED_COMPLETE)) {
                    toLoad.add(m);
                }
            }
            HwPop3ServiceEx hwEx = HwPop3ServiceEx.getInstance();
            for (Message m : toLoad) {
                Pop3Store.Pop3Message message = (Pop3Store.Pop3Message) m;
                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.ENVELOPE);
                remoteFolder.fetch(new Message[] {message}, fp, null);
                // Starts as partial; only a full body fetch upgrades it to complete.
                int flag = EmailContent.Message.FLAG_LOADED_PARTIAL;
                try {
                    // On the header-only path the row stays partial, so the next sync selects it
                    // again.
                    if (hwEx.isSetPartialFlag(message)) {
                        hwEx.fecthMessageHeader(remoteFolder, message, mailbox);
                    } else {
                        remoteFolder.fetchBody(message, -1, null);
                        flag = EmailContent.Message.FLAG_LOADED_COMPLETE;
                    }
                } catch (IOException e) {
                    // An IO failure ends the whole sync as a MessagingException; messages already
                    // copied stay stored.
                    throw new MessagingException(MessagingException.IOERROR, e.toString());
                }
                Utilities.copyOneMessageToProvider(context, message, account, mailbox, flag);
            }
            for (String uid : local.keySet()) {
                // Local rows are deleted only when the fetched window covers every server message,
                // since a uid outside a smaller window may still be on the server. A server count
                // of 0 never triggers deletion.
                if (account.isLocalSyncDelete() && uid != null && !remoteByUid.containsKey(uid)
                        && count > 0 && remote.length >= count) {
                    context.getContentResolver().delete(ContentUris.withAppendedId(
                            EmailContent.Message.MESSAGE_CONTENT_URI, local.get(uid)[0]), null, null);
                }
            }
            LogUtils.info(TAG, "synced " + toLoad.size() + " of " + count + " messages");
            return 0;
        } finally {
            // Runs on success and on every exception, so this method does not leave the folder
            // open.
            remoteFolder.close(false);
        }
    }

    /** Adds the server ids of the rows of one mailbox or account; their row ids to ids if given. */
    private static void addServerIds(Context context, Uri uri, String selection, long key,
            HashSet<String> serverIds, ArrayList<Long> ids) {
        // A null cursor adds nothing.
        try (Cursor c = context.getContentResolver().query(uri, new String[] {"_id", "syncServerId"},
                selection, new String[] {Long.toString(key)}, null)) {
            while (c != null && c.moveToNext()) {
                serverIds.add(c.getString(1));
                if (ids != null) {
                    ids.add(c.getLong(0));
                }
            }
        }
    }

    /** Deletes the deleted messages on the server (on QUIT), then forgets them. */
    private static void deleteOnServer(Context context, Pop3Store.Pop3Folder remoteFolder,
            ArrayList<Long> deleteIds) throws MessagingException {
        ArrayList<Message> onServer = new ArrayList<Message>();
        for (long id : deleteIds) {
            Uri uri = ContentUris.withAppendedId(EmailContent.Message.DELETED_CONTENT_URI, id);
            try (Cursor c = context.getContentResolver().query(uri, new String[] {"syncServerId"},
                    null, null, null)) {
                // Rows with no uid, or with no matching server message, are skipped here but still
                // removed from the deleted table below.
                Message m = c != null && c.moveToFirst() && c.getString(0) != null
                        ? remoteFolder.getMessage(c.getString(0)) : null;
                if (m != null) {
                    onServer.add(m);
                }
            }
        }
        // All found messages are flagged deleted in one call.
        remoteFolder.setFlags(onServer.toArray(new Message[0]), new Flag[] {Flag.DELETED}, true);
        // Deleted rows are dropped whether or not the server had them, so each deletion is
        // attempted only once.
        for (long id : deleteIds) {
            context.getContentResolver().delete(
                    ContentUris.withAppendedId(EmailContent.Message.DELETED_CONTENT_URI, id), null, null);
        }
    }
}
