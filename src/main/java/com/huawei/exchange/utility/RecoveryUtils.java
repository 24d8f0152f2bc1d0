/*
 * Runs recovery of one Exchange mailbox after a bad sync key. resyncEmailMailbox records the
 * mailbox id and requests a forced sync. updateSyncStatus then moves the mailbox through numeric
 * sync states and splits the resync into windows sized from a server estimate. recoveryMessages
 * matches each received batch to local rows by timestamp, so existing mail is updated instead of
 * duplicated. deleteStaleEmailItems removes rows no batch confirmed and ends recovery. State is
 * shared across calls: the recovery mailbox id under the class monitor, a per-mailbox status map
 * under its own lock, and a stale-cleanup preference.
 */
package com.huawei.exchange.utility;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.eas.EasGetItemEstimate;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.exchange.ExchangePreferences;

import java.util.ArrayList;
import java.util.Locale;

/**
 * class for recovery process
 */
public class RecoveryUtils {
    /**
     * Guards only sRecoverMailboxInfoList. It is a different monitor from the class lock taken by
     * the synchronized static methods, so holding one does not exclude callers of the other.
     */
    private static final Object RECOVER_MAILBOX_INFO_LOCK = new Object();
    /**
     * Id of the one mailbox in bad-sync-key recovery, or -1 when there is none. Setting it
     * replaces any earlier id. recoveryMessages and the window logic in updateSyncStatus act only
     * for this id.
     */
    private static long sBadSyncKeyMailboxId = -1;
    /**
     * Per-mailbox sync status and window counters, keyed by mailbox id. The setters below create
     * entries on first use, and no method in this class removes them.
     */
    private static LongSparseArray<RecoverMailboxInfo> sRecoverMailboxInfoList =
            new LongSparseArray<RecoverMailboxInfo>();

    /**
     * set Bad SyncKeyMailbox id life cycle covered from invalid key to valid
     * syncKey
     *
     * @param mailboxId
     *            Bad SyncKeyMailbox id
     */
    public static synchronized void setBadSyncKeyMailboxId(long mailboxId) {
        LogUtils.debug("[BSK recovery]", "setBadSyncKeyMailboxId->mailbox id: " + mailboxId);
        sBadSyncKeyMailboxId = mailboxId;
    }

    /**
     * get Bad SyncKeyMailbox id life cycle covered from invalid key to valid
     * syncKey
     *
     * @return Bad SyncKeyMailbox id
     */
    public static synchronized long getBadSyncKeyMailboxId() {
        return sBadSyncKeyMailboxId;
    }

    /**
     * Status 0 is also what getSyncStatus(long) reports for a mailbox that has no entry in the
     * map.
     */
    public static synchronized boolean isSyncInit(int syncStatus) {
        return (syncStatus == 0);
    }

    /**
     * 3 is the code that getSyncStatusString names EAS_SYNC_RECOVER.
     */
    public static synchronized boolean isSyncRecovery(int syncStatus) {
        return 3 == syncStatus;
    }

    /**
     * Check if we are in recover period
     *
     * @param mailboxId
     */
    public static boolean isSyncRecover(long mailboxId) {
        // Reads the in-memory map, so a mailbox never passed through updateSyncStatus reports
        // status 0 and this returns false.
        int syncStatus = RecoveryUtils.getSyncStatus(mailboxId);
        boolean recover = isSyncRecovery(syncStatus);
        LogUtils.info("RecoveryUtils", "isSyncRecover->syncStatus:" +
                getSyncStatusString(syncStatus) + "; isSyncRecover:" + recover);
        return recover;
    }

    /**
     * Mark the mailbox as having a bad sync key and request a full resync of it
     *
     * @param mailboxId
     */
    public static synchronized void resyncEmailMailbox(Context context, Account account,
            long mailboxId) {
        // Without a context nothing can be queried, so the request is dropped with only a log
        // line.
        if (null == context) {
            LogUtils.debug("[BSK recovery]", "resyncEmailMailbox->context is null");
            return;
        }
        final ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // First, make sure it's a valid box, and not special
            cursor = contentResolver.query(Mailbox.CONTENT_URI, new String[] {
                    "type", "serverId"
            }, "_id =?", new String[] {
                String.valueOf(mailboxId)
            }, null);
            // A null or empty cursor means the id was not found; control skips to the warning
            // below without throwing.
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                // Column 0 is "type" and column 1 is "serverId", in the order of the projection
                // above.
                final int type = cursor.getInt(0);
                // Only email mailboxes can be resynced
                if (type < 64) {
                    // There's another check we need to make, and that's for the
                    // server id; we need it below
                    final String serverId = cursor.getString(1);
                    if (!TextUtils.isEmpty(serverId)) {
                        LogUtils.debug("[BSK recovery]",
                                "resyncEmailMailbox->Bad sync key occurs");
                        // The id is recorded before the sync is requested, so that when the sync
                        // runs, updateSyncStatus and recoveryMessages recognise this mailbox as
                        // the one in recovery.
                        setBadSyncKeyMailboxId(mailboxId);
                        // Request a sync of this mailbox from the server
                        Bundle bundle = Mailbox.createSyncBundle(mailboxId);
                        // "ignore_settings" is the standard Android sync extra that asks the
                        // framework to run the sync even if the user's sync settings would skip
                        // it.
                        bundle.putBoolean("ignore_settings", true);
                        bundle.putBoolean("__isUpdateUISyncStatus__", false);
                        ContentResolver.requestSync(account, "com.android.email.provider", bundle);
                        LogUtils.debug("[BSK recovery]",
                                "resyncEmailMailbox->->requestSync-> %s, %s, %s",
                                HwUtils.convertAndroidAccountAddress(account),
                                "com.android.email.provider", bundle.toString());

                        // This is the only successful exit from the found-row branch; every other
                        // path through that branch throws.
                        return;
                    }
                    // This indicates there's no server id; we can't proceed
                    throw new IllegalArgumentException(String.format(Locale.ROOT,
                            "Mailbox %d has no server id", mailboxId));
                }
                // This is not an email mailbox; can't synchronize it
                throw new IllegalArgumentException(String.format(Locale.ROOT,
                        "Mailbox %d is not an Email mailbox", mailboxId));
            }
            // Mailbox ID was not found
            LogUtils.warn("[BSK recovery]", "resyncEmailMailbox->Mailbox %d not found",
                    mailboxId);
        } catch (IllegalArgumentException e) {
            // Argument errors are logged and rethrown so the caller learns the mailbox cannot be
            // resynced. Other runtime failures, such as provider errors, are logged and swallowed
            // in the next catch.
            LogUtils.error("[BSK recovery]", "resyncEmailMailbox->ex:", e);
            throw e;
        } catch (RuntimeException e) {
            LogUtils.error("[BSK recovery]", "resyncEmailMailbox->ex:", e);
        } finally {
            // The cursor is closed on every exit path: the return, a rethrow and a swallowed
            // exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Called with each batch of received messages. It edits newEmails in place, so on return the
     * list holds only the messages that have no updated local copy and still need inserting. Local
     * rows are marked once per recovery and unmarked as batches confirm them.
     */
    @SuppressLint("PreferForInArrayList")
    public static synchronized void recoveryMessages(Context context, long mailboxId,
            ArrayList<EmailContent.Message> newEmails) {
        // Only the mailbox currently in recovery is processed. Any other mailbox, or a null or
        // empty batch, leaves newEmails untouched.
        if (null == context || mailboxId != getBadSyncKeyMailboxId() || null == newEmails
                || newEmails.isEmpty()) {
            LogUtils.warn("[BSK recovery]", "recoveryMessages->can not do anything");
            return;
        }
        ContentResolver contentResolver = context.getContentResolver();

        LogUtils.debug("[BSK recovery]", "recoveryMessages-> newEmails count:" +
                newEmails.size());
        ExchangePreferences prefs = ExchangePreferences.getPreferences(context);
        // Stale cleanup runs once per recovery. The preference stays true until
        // deleteStaleEmailItems resets it, so later batches go straight to matching.
        if (!prefs.getRemovedStaleMails()) {
            // fetching oldest time stamp from incoming mails
            long threshold = newEmails.get(0).mTimeStamp;
            for (EmailContent.Message recvmsg : newEmails) {
                if (recvmsg.mTimeStamp < threshold) {
                    threshold = recvmsg.mTimeStamp;
                }
            }
            LogUtils.debug("[BSK recovery]", "recoveryMessages-> Oldest timestamp: " +
                    threshold + ":" + HwUtils.getFormatDateTime(threshold));
            // Deletes rows in this mailbox that are strictly older than the threshold. Rows at
            // exactly the threshold survive, so they can still be matched below.
            int localMailsDeleted = contentResolver.delete(EmailContent.Message.MESSAGE_CONTENT_URI,
                    "timeStamp <? AND mailboxKey=?", new String[] {
                            String.valueOf(threshold), String.valueOf(mailboxId)
                    });
            LogUtils
                    .debug("[BSK recovery]", "recoveryMessages-> " + localMailsDeleted
                            + " local stale mails were deleted");
            ContentValues cv = new ContentValues();
            // The log line below names this constant FLAG_RECOVERY_NEEDED. The update writes it as
            // the entire flags value of every remaining row in the mailbox. Rows still carrying it
            // when recovery ends are deleted by deleteStaleEmailItems.
            int flag = 67108864;
            cv.put("flags", flag);

            int localMailsFlagged = contentResolver.update(EmailContent.Message.MESSAGE_CONTENT_URI, cv,
                    "mailboxKey=?", new String[] {
                            String.valueOf(mailboxId)
                    });
            LogUtils.debug("[BSK recovery]", "recoveryMessages-> " + localMailsFlagged
                    + " mails were set Message.FLAG_RECOVERY_NEEDED flag.");
            prefs.setRemovedStaleMails(true);
        }

        LogUtils
                .debug("[BSK recovery]",
                        "recoveryMessages-> Finding all the local mails with the same timestamp");
        // Builds a SQL IN list from the batch timestamps; for example, 1000 and 2000 give
        // "(1000,2000)". The values are longs written as digits, so the list needs no quoting.
        StringBuilder timeStampSet = new StringBuilder();
        timeStampSet.append('(');
        for (EmailContent.Message newEmail : newEmails) {
            timeStampSet.append(newEmail.mTimeStamp);
            timeStampSet.append(',');
        }
        // remove the last ','
        if (!newEmails.isEmpty()) {
            timeStampSet.deleteCharAt(timeStampSet.length() - 1);
        }
        timeStampSet.append(")");
        // For mailbox 7 this yields "mailboxKey=7 AND timeStamp IN (1000,2000)".
        String selectionClause = "mailboxKey" + "=" + Long.toString(mailboxId)
                + " AND " + "timeStamp" + " IN " + timeStampSet.toString();

        LogUtils.debug("[BSK recovery]", "recoveryMessages-> selection clause: " +
                selectionClause);

        // The projection puts the id in column 0 and the timestamp in column 1, as read in the
        // loop below.
        Cursor cs = contentResolver.query(EmailContent.Message.MESSAGE_CONTENT_URI, new String[] {
                "_id", "timeStamp"
        }, selectionClause, null, null);
        // The id of the mail existing in local DB
        int localId;
        // A null cursor skips matching, and every received message stays in newEmails to be
        // inserted.
        if (cs != null) {
            ArrayList<EmailContent.Message> matchedEmails = new ArrayList<EmailContent.Message>();
            try {
                ArrayList<ContentProviderOperation> ops =
                        new ArrayList<ContentProviderOperation>();
                LogUtils.debug("[BSK recovery]",
                        "recoveryMessages-> For current window, found " + cs.getCount()
                                + " mails existed in local DB");
                // Matching uses the timestamp alone. Each local row takes the first
                // still-unmatched received message with the same timestamp, so two local rows
                // sharing a timestamp pair with two different received messages if the batch holds
                // two.
                while (cs.moveToNext()) {
                    // It means this mail exists in the local DB as well,
                    // we need to update its server id instead of adding it
                    // again.
                    long timeStamp = cs.getLong(1);
                    for (EmailContent.Message recvmsg : newEmails) {
                        if (recvmsg.mTimeStamp == timeStamp) {
                            localId = cs.getInt(0);
                            // Only the server id and the favorite, read and flag state are copied;
                            // the local row's other columns are kept.
                            ContentValues cv = new ContentValues();
                            // We only need to update server id and flags with the mail exists
                            // in the device already
                            cv.put("syncServerId", recvmsg.mServerId);
                            cv.put("flagFavorite", recvmsg.mFlagFavorite);
                            cv.put("flags", recvmsg.mFlags);
                            cv.put("flagRead", recvmsg.mFlagRead);
                            // Clearing the recovery bit marks this row as confirmed by the server,
                            // so deleteStaleEmailItems keeps it.
                            cv.put("flags", recvmsg.mFlags & ~67108864);
                            ops.add(ContentProviderOperation.newUpdate(
                                    ContentUris.withAppendedId(
                                            EmailContent.Message.MESSAGE_CONTENT_URI, localId))
                                    .withValues(cv).build());
                            // The break right after this removal is required: another pass of the
                            // for-each over the changed list would throw
                            // ConcurrentModificationException. Each received message matches at
                            // most one local row, and whatever is left in the caller's list has no
                            // updated local copy.
                            newEmails.remove(recvmsg);// It can not be found
                            // Keeps each removed message so that it can be put back if the batch
                            // fails.
                            matchedEmails.add(recvmsg);
                            // any more once updated.
                            break;
                        }
                    }
                }
                // All queued updates are applied in one batch through the provider authority. The
                // removals from newEmails have already happened, which is why the catch blocks
                // restore them.
                contentResolver.applyBatch("com.android.email.provider", ops);
                LogUtils.debug("[BSK recovery]", "recoveryMessages-> update applyBatch finish.");
            } catch (RemoteException e) {
                LogUtils.error("[BSK recovery]",
                        "recoveryMessages->RemoteException when applyBatch", e);
                // Putting matched messages back makes the caller insert them as new rows. Their
                // local copies keep the recovery bit, so deleteStaleEmailItems later removes them.
                newEmails.addAll(matchedEmails);
            } catch (OperationApplicationException e) {
                LogUtils.error("[BSK recovery]",
                        "recoveryMessages->OperationApplicationException when applyBatch", e);
                newEmails.addAll(matchedEmails);
            } finally {
                if (cs != null) {
                    cs.close();
                }
            }
        }
        // The count logged here is what the caller will treat as new mail.
        LogUtils.debug("[BSK recovery]", "recoveryMessages->There are " + newEmails.size()
                + " mail(s) remaining in the newEmails list");
    }

    /**
     * Delete all the stale emails. These things are already updated earlier.
     *
     * @param mailboxId
     */
    public static synchronized void deleteStaleEmailItems(Context context, long mailboxId) {
        // Ids of zero or below are rejected. The id is not compared with the recovery mailbox id.
        if (null == context || mailboxId <= 0) {
            LogUtils.warn("[BSK recovery]", "deleteStaleEmailItems-> can not do anything");
            return;
        }
        // Matches rows whose flags still have the recovery bit set, that is, local rows that no
        // received batch matched during this recovery.
        String selectionClause = " ( " + "flags" + " & "
                + 67108864 + " ) != 0 " + "And " + "mailboxKey"
                + " = ? ";
        LogUtils.debug("[BSK recovery]",
                "deleteStaleEmailItems-> Selection clause: " + selectionClause + mailboxId);
        int localDirtyMailsDeleted = context.getContentResolver().delete(
                EmailContent.Message.MESSAGE_CONTENT_URI, selectionClause, new String[] {
                    String.valueOf(mailboxId)
                });
        LogUtils.debug("[BSK recovery]", "deleteStaleEmailItems-> "
                + localDirtyMailsDeleted
                + " local dirty mails were deleted, reset bad sync key start.");
        // Resetting both values ends recovery. recoveryMessages and the window logic in
        // updateSyncStatus stop acting for this mailbox, and the next recovery runs the stale
        // cleanup again.
        setBadSyncKeyMailboxId(-1);
        ExchangePreferences.getPreferences(context).setRemovedStaleMails(false);
        LogUtils.debug("[BSK recovery]",
                "deleteStaleEmailItems-> Bad sync key recovery process is finished");
    }

    /**
     * @param oldSyncStatus
     * @param syncKey
     *            it indicates a sync key from eas server
     */
    public static synchronized int getSyncStatus(int oldSyncStatus, String syncKey) {
        int syncStatus = oldSyncStatus;
        // Transitions, using the names from getSyncStatusString: an empty key gives ERROR (-1);
        // IDLE (0) with a key other than "0" gives INIT (1); INIT with a key other than "0" gives
        // NORMAL (2); key "0" gives IDLE from any status; anything else is unchanged. For example,
        // RECOVER (3) with key "12" stays 3.
        if (TextUtils.isEmpty(syncKey)) {
            syncStatus = -1;
            LogUtils.warn("RecoveryUtils", "getSyncStatus->syncKey is empty, EAS_SYNC_ERROR");
        } else if (oldSyncStatus == 0 && !syncKey.equals("0")) {
            syncStatus = 1;
            LogUtils.debug("RecoveryUtils", "getSyncStatus->return EAS_SYNC_INIT, FirstSync, " +
                    "syncKey:" + syncKey);
        } else if (oldSyncStatus == 1 && !syncKey.equals("0")) {
            syncStatus = 2;
            LogUtils.debug("RecoveryUtils",
                    "getSyncStatus->return Eas.EAS_SYNC_NORMAL,syncKey:" + syncKey);
        } else if (syncKey.equals("0")) {
            syncStatus = 0;
            LogUtils.debug("RecoveryUtils", "getSyncStatus->return Eas.EAS_SYNC_IDLE, " +
                    "syncKey:" + syncKey);
        } else {
            LogUtils.debug("RecoveryUtils", "getSyncStatus->default, return original syncStatus: " +
                    oldSyncStatus + " ;syncKey:" + syncKey);
        }
        return syncStatus;
    }

    /**
     * A missing entry reads as 0, the same default a new RecoverMailboxInfo holds.
     */
    public static int getSyncStatus(long mailboxId) {
        synchronized (RECOVER_MAILBOX_INFO_LOCK) {
            int syncStatus;
            RecoverMailboxInfo recoverMailboxInfo = sRecoverMailboxInfoList.get(mailboxId);
            if (recoverMailboxInfo != null) {
                syncStatus = recoverMailboxInfo.mSyncStatus;
            } else {
                syncStatus = 0;
            }
            return syncStatus;
        }
    }

    /**
     * Returns 100 only once initWindowCountSize has seen more than 10 messages for this mailbox.
     * Otherwise it returns 0, or whatever value an earlier recovery left.
     */
    public static int getWindowSizeRecover(long mailboxId) {
        synchronized (RECOVER_MAILBOX_INFO_LOCK) {
            int windowSizeRecover;
            RecoverMailboxInfo recoverMailboxInfo = sRecoverMailboxInfoList.get(mailboxId);
            if (recoverMailboxInfo != null) {
                windowSizeRecover = recoverMailboxInfo.mWindowSizeRecover;
            } else {
                windowSizeRecover = 0;
            }
            return windowSizeRecover;
        }
    }

    /**
     * @param context
     * @param account
     * @param mailbox
     * @param syncKey
     *            it indicates sync key from eas server
     * @param oldSyncStatus
     */
    public static void updateSyncStatus(Context context,
                                        com.android.emailcommon.provider.Account account, Mailbox mailbox,
                                        String syncKey, int oldSyncStatus) {
        // The next status is derived from the status the caller passes in, not from the map.
        int syncStatus = getSyncStatus(oldSyncStatus, syncKey);
        long mailboxId = mailbox.mId;
        LogUtils.info("RecoveryUtils", "updateSyncStatus->mailboxId:" + mailboxId + "; key:" +
                syncKey + " ;syncStatus:" + getSyncStatusString(syncStatus) + " ;oldSyncStatus:" +
                getSyncStatusString(oldSyncStatus));

        // The error status is stored and no window bookkeeping runs.
        if (-1 == syncStatus) {
            LogUtils.warn("[BSK recovery]", "updateSyncStatus->EAS_SYNC_ERROR, " +
                    "return RESULT_OTHER_FAILURE;");
            setSyncStatus(mailboxId, syncStatus);
            return;
        }

        // Windows are tracked only for the recovery mailbox, and only while the new status is not
        // IDLE.
        if (mailboxId == getBadSyncKeyMailboxId() && 0 != syncStatus) {
            LogUtils.info("[BSK recovery]", "updateSyncStatus->mailboxId:" + mailboxId + ";" +
                    "syncStatus:" + getSyncStatusString(syncStatus));
            int windowCount = getWindowCount(mailboxId);
            if (1 == syncStatus) {
                EasGetItemEstimate easGetItemEstimate =
                        new EasGetItemEstimate(context, account, mailbox);
                // A negative result from the estimate is treated as a failure by
                // initWindowCountSize.
                int count = easGetItemEstimate.performOperation();

                // Trace: an estimate of 255 gives 4 windows, so the status becomes RECOVER and 3
                // is stored after the decrement. Later rounds arrive with RECOVER and count down 3
                // to 2 and 2 to 1 while staying RECOVER. The round from 1 to 0 switches to NORMAL,
                // giving four rounds in all.
                windowCount = initWindowCountSize(mailboxId, count);
                syncStatus = 3;
                // A failed estimate (-1) or a count of 10 or fewer gives at most one window, so
                // the mailbox goes straight to NORMAL.
                if (windowCount <= 1) {
                    syncStatus = 2;
                }

                LogUtils.debug("[BSK recovery]",
                        "updateSyncStatus->EAS_SYNC_INIT == syncStatus, About to sync window: " + windowCount);
                windowCount--;// sync first window in this round
            } else if (3 == syncStatus) {
                windowCount--;// sync next new emails
                if (windowCount > 0) {
                    LogUtils.debug("[BSK recovery]",
                            "updateSyncStatus-> EAS_SYNC_RECOVER == syncStatus, About to sync " +
                                "window: " + (windowCount + 1));
                } else {
                    syncStatus = 2;
                    LogUtils.debug("[BSK recovery]",
                            "updateSyncStatus-> About to sync the last window");
                }
            } else {
                // This branch is reached only by status NORMAL, which stays NORMAL.
                syncStatus = 2;
                LogUtils.debug("[BSK recovery]",
                        "updateSyncStatus-> About to sync the last window");
            }

            // The decremented count is stored even after the switch to NORMAL, for example 0, or
            // -2 after a failed estimate.
            setWindowCount(mailboxId, windowCount);
        }

        // Every path through this method stores the new status, so a later isSyncRecover sees it.
        setSyncStatus(mailboxId, syncStatus);
    }

    /**
     * Creates the entry on first use; its other fields keep their default of 0. The two setters
     * below follow the same pattern.
     */
    private static void setSyncStatus(long mailboxId, int syncStatus) {
        synchronized (RECOVER_MAILBOX_INFO_LOCK) {
            RecoverMailboxInfo recoverMailboxInfo = sRecoverMailboxInfoList.get(mailboxId);
            if (recoverMailboxInfo == null) {
                recoverMailboxInfo = new RecoverMailboxInfo();
                recoverMailboxInfo.mSyncStatus = syncStatus;
                LogUtils.info("RecoveryUtils",
                        "setSyncStatus->mailboxId:" + mailboxId + "; update, recoverMailboxInfo:" +
                                recoverMailboxInfo);
                sRecoverMailboxInfoList.put(mailboxId, recoverMailboxInfo);
            } else {
                recoverMailboxInfo.mSyncStatus = syncStatus;
            }
        }
    }

    private static void setWindowCount(long mailboxId, int windowCount) {
        synchronized (RECOVER_MAILBOX_INFO_LOCK) {
            RecoverMailboxInfo recoverMailboxInfo = sRecoverMailboxInfoList.get(mailboxId);
            if (recoverMailboxInfo == null) {
                recoverMailboxInfo = new RecoverMailboxInfo();
                recoverMailboxInfo.mWindowCount = windowCount;
                sRecoverMailboxInfoList.put(mailboxId, recoverMailboxInfo);
            } else {
                recoverMailboxInfo.mWindowCount = windowCount;
            }
        }
    }

    private static void setWindowSizeRecover(long mailboxId, int windowSizeRecover) {
        synchronized (RECOVER_MAILBOX_INFO_LOCK) {
            RecoverMailboxInfo recoverMailboxInfo = sRecoverMailboxInfoList.get(mailboxId);
            if (recoverMailboxInfo == null) {
                recoverMailboxInfo = new RecoverMailboxInfo();
                recoverMailboxInfo.mWindowSizeRecover = windowSizeRecover;
                sRecoverMailboxInfoList.put(mailboxId, recoverMailboxInfo);
            } else {
                recoverMailboxInfo.mWindowSizeRecover = windowSizeRecover;
            }
        }
    }

    /**
     * A mailbox with no entry reads as zero windows.
     */
    private static int getWindowCount(long mailboxId) {
        synchronized (RECOVER_MAILBOX_INFO_LOCK) {
            int windowCount;
            RecoverMailboxInfo recoverMailboxInfo = sRecoverMailboxInfoList.get(mailboxId);
            if (recoverMailboxInfo == null) {
                windowCount = 0;
            } else {
                windowCount = recoverMailboxInfo.mWindowCount;
            }

            return windowCount;
        }
    }

    /**
     * The first window takes 10 messages and each later window takes 100, counting a partial
     * window as a whole one. A negative estimate returns -1.
     */
    private static int initWindowCountSize(long mailboxId, int count) {
        LogUtils.debug("[BSK recovery]", "initWindowCountSize-> estimate count: " + count);
        int windowCount = 1;
        if (count < 0) {
            LogUtils.warn("[BSK recovery]", "initWindowCountSize-> get estimate failed");
            return -1;
        }

        // the first window holds 10 mails, the following windows 100 each
        int window1 = count - 10;
        int windowSizeRecover = 100;
        if (window1 > 0) {
            int divideResult = window1 / windowSizeRecover;
            int modResult = window1 % windowSizeRecover;
            // Example: a count of 255 leaves 245 after the first window, which is 2 full windows
            // and a remainder of 45. That gives 2 + 1 + 1 = 4 windows. A count of 110 gives 1 + 1
            // + 0 = 2.
            windowCount = divideResult + 1 + (modResult > 0 ? 1 : 0);
            // The window size is stored only when there is more than one window.
            setWindowSizeRecover(mailboxId, windowSizeRecover);

            LogUtils.info("[BSK recovery]", "initWindowCountSize->syncAsRecover:" + window1 +
                    " ;divideResult:" + divideResult + " ;modResult:" + modResult +
                    " ;windowCount:" + windowCount + "; windowSize:" + windowSizeRecover);
        } else {
            LogUtils.info("[BSK recovery]", "initWindowCountSize->syncAsRecover<=0, " +
                    "windowCount=1");
        }

        return windowCount;
    }

    /**
     * These names are used only in log output; any other code logs as "unknownSyncStatus".
     */
    public static String getSyncStatusString(int syncStatus) {
        String syncStatusString;
        switch (syncStatus) {
            case 0:
                syncStatusString = "EAS_SYNC_IDLE";
                break;
            case 2:
                syncStatusString = "EAS_SYNC_NORMAL";
                break;
            case 1:
                syncStatusString = "EAS_SYNC_INIT";
                break;
            case -1:
                syncStatusString = "EAS_SYNC_ERROR";
                break;
            case 3:
                syncStatusString = "EAS_SYNC_RECOVER";
                break;
            default:
                syncStatusString = "unknownSyncStatus";
                break;
        }
        return syncStatusString;
    }

    /**
     * Mutable per-mailbox record. The accessors above read and write its fields only while holding
     * RECOVER_MAILBOX_INFO_LOCK.
     */
    public static class RecoverMailboxInfo {
        private int mSyncStatus = 0;
        private int mWindowCount = 0;
        private int mWindowSizeRecover = 0;
        @Override
        public String toString() {
            return "[ mSyncStatus:" + mSyncStatus + " ;mWindowCount:" + mWindowCount +
                    " ;mWindowSizeRecover:" + mWindowSizeRecover + " ]";
        }
    }
}
