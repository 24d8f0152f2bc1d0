/*
 * Builds the options part of an Exchange ActiveSync Sync request for one email mailbox and
 * supplies the parser for the reply. For servers before protocol 12.0 that still have partially
 * loaded messages, setSyncOptions writes Fetch commands for them. Otherwise it writes a GetChanges
 * request with window size, filter, body format and the local deletes and read/flag changes. A
 * mailbox that RecoveryUtils marks as having a bad sync key gets recovery settings in both
 * setSyncOptions and getParser. Ids sent as upsync commands build up in two sets until cleanup
 * removes their rows and empties the sets, so cleanup belongs after the sync that sent them.
 */
package com.android.exchange.eas;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.security.SmimeUtilities;
import com.android.exchange.adapter.AbstractSyncParser;
import com.android.exchange.adapter.EmailSyncParser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.Tags;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.exchange.utility.EasUtils;
import com.huawei.exchange.utility.RecoveryUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class EasSyncMail extends EasSyncCollectionTypeBase {
    /**
     * Only the server id is read, at column 0, by addToFetchRequestList.
     */
    private static final String[] FETCH_REQUEST_PROJECTION = {
        "syncServerId"
    };
    private static final String TAG = "Exchange->EasSyncMail";
    /**
     * Address suffixes for which isServerUnSupportMimeTrunction returns true while S/MIME is off.
     * Matching uses endsWith on the lowercased address, so any address that ends with a listed
     * suffix matches.
     */
    private static final String[] UNSUPPORTED_MIME_TRUNCATION = {"163.com", "126.com", "qq.com",
        "rxing.com", "outlook.com", "huawei.com", "hotmail.com", "139.com", "pocketnow.com",
        "hatchflylimited.com"};
    /**
     * Replaces the list above whenever SmimeUtilities reports S/MIME enabled.
     */
    private static final String[] UNSUPPORTED_MIME_TRUNCATION_FOR_SMIME = {
        "163.com", "126.com", "huawei.com", "qq.com", "pocketnow.com", "hatchflylimited.com"
    };
    /**
     * Read only by canSetSecurityByAttName, and only while S/MIME is enabled.
     */
    private static final String[] SUPPORTED_MIME_TRUNCATION_FOR_SMIME= {
        "163.com", "126.com", "qq.com"
    };
    /**
     * Built from the account name with type "com.android.email.exchange"; used only by
     * isSyncEnable.
     */
    private final Account mAccountManagerAccount;
    /**
     * Message_Updates row ids already handled in a Sync request, so a later setSyncOptions call
     * before cleanup skips them; cleanup deletes these rows.
     */
    private final HashSet<Long> mSentUpdates = new HashSet<>();
    /**
     * Message_Deletes row ids already written as Delete commands, with the same life as
     * mSentUpdates.
     */
    private final HashSet<Long> mSentDeletes = new HashSet<>();

    public EasSyncMail(String accountName) {
        mAccountManagerAccount = new Account(accountName, "com.android.email.exchange");
    }

    /**
     * Writes either a Fetch block or a GetChanges block with Options and upsync Commands,
     * depending on recovery state, protocol version and whether partially loaded messages remain.
     */
    @Override
    public void setSyncOptions(final Context context, final Serializer s, final double protocolVersion,
            final com.android.emailcommon.provider.Account account, final Mailbox mailbox,
            final boolean isInitialSync, final int syncWindow) throws IOException {
        // These defaults hold unless the mailbox is the one RecoveryUtils marks; windowSizeRecover
        // is read only when isSyncRecover is true.
        boolean isSyncRecover = false;
        int windowSizeRecover = 10;

        if (mailbox.mId == RecoveryUtils.getBadSyncKeyMailboxId()) {
            int syncStatus = RecoveryUtils.getSyncStatus(mailbox.mId);
            isSyncRecover = RecoveryUtils.isSyncRecovery(syncStatus);
            windowSizeRecover = RecoveryUtils.getWindowSizeRecover(mailbox.mId);
            LogUtils.info(TAG,
                    "setSyncOptions->syncStatus:" + RecoveryUtils.getSyncStatusString(syncStatus)
                            + " ;isSyncRecover:" + isSyncRecover + " ;windowSizeRecover:"
                            + windowSizeRecover + ";isInitialSync:" + isInitialSync
            );
        }
        // An initial sync writes no options and no commands at all.
        if (isInitialSync) {
            LogUtils.info(TAG, "setSyncOptions->isInitialSync:" + isInitialSync + " return;");
            return;
        }
        // Begin sync options
        final ArrayList<String> messagesToFetch;
        // Recovery and EAS 12.0 or later use an empty list, so they always take the GetChanges
        // branch below.
        if (isSyncRecover || (protocolVersion >= 12.0)) {
            messagesToFetch = new ArrayList<>();
        } else {
            // Before EAS 12.0, partially loaded messages are fetched explicitly
            LogUtils.info(TAG,
                    "setSyncOptions->isSyncRecover=false and protocolVersion < EX2007_DOUBLE,"
            + " addToFetchRequestList");
            messagesToFetch = addToFetchRequestList(context, mailbox);
        }
        // An empty list, including one from addToFetchRequestList when no messages need fetching,
        // leads to a normal changes request.
        if (messagesToFetch.isEmpty()) {
            boolean isTrashMailbox = mailbox.mType == Mailbox.TYPE_TRASH;
            // Before 12.0 an empty DeletesAsMoves tag is written only for non-trash mailboxes;
            // from 12.0 the tag is always written with "0" or "1".
            if (protocolVersion < 12.0) {
                // Deletes in the trash mailbox are not sent as moves
                if (!isTrashMailbox) {
                    s.tag(Tags.SYNC_DELETES_AS_MOVES);
                }
            } else {
                s.data(Tags.SYNC_DELETES_AS_MOVES, isTrashMailbox ? "0" : "1");
            }
            s.tag(Tags.SYNC_GET_CHANGES);
            final String syncWindowSize;
            // The window is syncWindow times 10, capped at 512; for example 5 gives "50", 52 gives
            // 520 which is capped to "512", and 53 gives 530 which throws.
            if (syncWindow * 10 > 522) {
                throw new IOException("Max window size reached and still no data");
            } else {
                int windowRangeValue = (syncWindow * 10 < 512) ?
                        syncWindow * 10 : 512;
                syncWindowSize = String.valueOf(windowRangeValue);
            }
            // The recovery window replaces the computed one, but the throw above still happens
            // first for a large syncWindow.
            String windowRangeValueStr = isSyncRecover ? String.valueOf(windowSizeRecover) : syncWindowSize;
            s.data(Tags.SYNC_WINDOW_SIZE, windowRangeValueStr);
            s.start(Tags.SYNC_OPTIONS);
            // The filter type sets the lookback
            final String emailFilter = getEmailFilter(account, mailbox);
            s.data(Tags.SYNC_FILTER_TYPE, emailFilter);
            // HTML bodies are asked for when the address matches the truncation list and the
            // mailbox is not the chat send box, when the mailbox had parser errors, or when it is
            // a drafts mailbox; every other mailbox gets MIME.
            if (protocolVersion >= 12.0) {
                // Set the MIME truncation and HTML truncation amounts
                if ((isServerUnSupportMimeTrunction(account)
                                && !EasUtils.isSyncChatSendBox(context, mailbox.mType))
                        || EasUtils.isInEmailParserErrorMailboxes(mailbox.mId)
                        || EasUtils.isSyncDraft(mailbox.mType)) {
                    //we do not use mime format, we need to parse the content in parser
                    LogUtils.info(TAG, "request body as HTML content");
                    s.start(Tags.BASE_BODY_PREFERENCE);
                    //use HTML String Format
                    s.data(Tags.BASE_TYPE, "2");
                    // No truncation limit while recovering
                    s.data(Tags.BASE_TRUNCATION_SIZE, isSyncRecover ? "0" : "200000");
                    s.end();
                } else {
                    //use MIME format
                    s.data(Tags.SYNC_MIME_SUPPORT, "2");
                    s.start(Tags.BASE_BODY_PREFERENCE);
                    s.data(Tags.BASE_TYPE, "4");
                    s.end();
                    // "0" while recovering matches the recovery case of the HTML branch, where the
                    // truncation limit is lifted.
                    final String trunMime = isSyncRecover ? "0" : "7";
                    s.data(Tags.SYNC_MIME_TRUNCATION, trunMime);
                }
            } else {
                s.data(Tags.SYNC_MIME_SUPPORT, "2");
                final String trunMime = isSyncRecover ? "0" : "7";
                s.data(Tags.SYNC_MIME_TRUNCATION, trunMime);
            }
            s.end();
            // Called after Options is closed, so any Commands block follows Options inside the
            // collection.
            setUpsyncCommands(context, s, mailbox);
            LogUtils.info(TAG, "setSyncOptions->messagesToFetch.isEmpty, accountId:" + account.mId
                    + "; mailboxId:" + mailbox.mId + ";protocolVersion:" + protocolVersion
                    + "; isTrashMailbox:" + isTrashMailbox + "; syncWindowSize:" + syncWindowSize
                    + "; emailFilter:" + emailFilter);
        } else {
            // Add the fetch request (Protocol version < EAS 12.0)
            // Start another option container
            s.start(Tags.SYNC_OPTIONS);
            // Set the mime type
            s.data(Tags.SYNC_MIME_SUPPORT, "0");
            final String trunMime = isSyncRecover ? "0" : "7";
            s.data(Tags.SYNC_TRUNCATION, trunMime);
            s.end();
            // Indicate our change commands...
            s.start(Tags.SYNC_COMMANDS);
            // ...and that we want to fetch each of the necessary messages
            final int size = messagesToFetch.size();
            // One Fetch per server id, in the order the cursor returned them.
            for (int i = 0; i < size; i++) {
                s.start(Tags.SYNC_FETCH).data(Tags.SYNC_SERVER_ID, messagesToFetch.get(i)).end();
            }
            s.end();
            LogUtils.info(TAG, "setSyncOptions->!messagesToFetch.isEmpty, accountId:"
                    + account.mId + "; mailboxId:" + mailbox.mId
                    + ";protocolVersion:" + protocolVersion + "; messagesToFetch:" + messagesToFetch);
        }
    }

    /**
     * Writes the changes made here since the last sync: a Delete for each message of the
     * mailbox in Message_Deletes, a Change of Read and Flag for each message whose row in
     * Message_Updates (its state before the change) differs from the message now. Moves are sent
     * by EasMoveItems first. What was sent is cleared from the two tables in cleanup.
     */
    private void setUpsyncCommands(Context context, Serializer s, Mailbox mailbox) throws IOException {
        // Stays true until startCommands opens the Commands block, so that block is opened at most
        // once across deletes and changes.
        boolean isFirst = true;
        final String[] args = {Long.toString(mailbox.mId)};
        // The cursor is closed by try-with-resources; a null cursor only skips the loop.
        try (Cursor c = context.getContentResolver().query(EmailContent.Message.DELETED_CONTENT_URI,
                new String[] {"_id", "syncServerId"}, "mailboxKey=? AND syncServerId IS NOT NULL", args, null)) {
            while (c != null && c.moveToNext()) {
                // HashSet.add returns false for an id already sent since the last cleanup, so no
                // Delete is written twice.
                if (mSentDeletes.add(c.getLong(0))) {
                    isFirst = startCommands(s, isFirst);
                    s.start(Tags.SYNC_DELETE).data(Tags.SYNC_SERVER_ID, c.getString(1)).end();
                }
            }
        }
        try (Cursor c = context.getContentResolver().query(EmailContent.Message.UPDATED_CONTENT_URI,
                new String[] {"_id", "syncServerId", "flagRead", "flagFavorite"},
                "mailboxKey=? AND syncServerId IS NOT NULL", args, null)) {
            while (c != null && c.moveToNext()) {
                // The current message is loaded so it can be compared with the row's stored read
                // and favorite flags.
                EmailContent.Message now = EmailContent.Message.restoreMessageWithId(context, c.getLong(0));
                // The id is recorded before the comparison, so a row with no real change is still
                // deleted by cleanup.
                if (now == null || now.mMailboxKey != mailbox.mId || !mSentUpdates.add(c.getLong(0))) {
                    continue; // gone, moved (EasMoveItems) or already sent
                }
                // For example a stored flagRead of 0 with the message now read gives readChanged
                // true, and "1" is written below.
                boolean readChanged = now.mFlagRead != (c.getInt(2) == 1);
                boolean flagChanged = now.mFlagFavorite != (c.getInt(3) == 1);
                if (!readChanged && !flagChanged) {
                    continue;
                }
                isFirst = startCommands(s, isFirst);
                s.start(0x08).data(Tags.SYNC_SERVER_ID, c.getString(1)).start(Tags.SYNC_APPLICATION_DATA); // Change
                if (readChanged) {
                    s.data(149, now.mFlagRead ? "1" : "0"); // Read
                }
                if (flagChanged) {
                    s.start(186).data(187, now.mFlagFavorite ? "2" : "0").end(); // Flag, FlagStatus
                }
                s.end().end();
            }
        }
        // Closed only if the commands block was opened, so no changes means nothing is written.
        if (!isFirst) {
            s.end();
        }
    }

    /**
     * Opens Commands only on the first call and always returns false, which the caller stores back
     * into isFirst.
     */
    private static boolean startCommands(Serializer s, boolean isFirst) throws IOException {
        if (isFirst) {
            s.start(Tags.SYNC_COMMANDS);
        }
        return false;
    }

    /** Clears the local changes that the sync sent from Message_Updates and Message_Deletes. */
    @Override
    public void cleanup(Context context, com.android.emailcommon.provider.Account account) {
        // Each row is deleted by id through the table URI with the id appended; the sets are then
        // cleared so the next sync starts empty.
        for (long id : mSentUpdates) {
            context.getContentResolver().delete(ContentUris.withAppendedId(
                    EmailContent.Message.UPDATED_CONTENT_URI, id), null, null);
        }
        for (long id : mSentDeletes) {
            context.getContentResolver().delete(ContentUris.withAppendedId(
                    EmailContent.Message.DELETED_CONTENT_URI, id), null, null);
        }
        mSentUpdates.clear();
        mSentDeletes.clear();
    }

    /**
     * Returns true when the lowercased address ends with any suffix in the active list, which
     * depends on whether S/MIME is enabled.
     */
    private static boolean isServerUnSupportMimeTrunction(com.android.emailcommon.provider.Account account) {
        final String lookupName = account.getEmailAddress().toLowerCase(Locale.US);
        String[] serverList = UNSUPPORTED_MIME_TRUNCATION;
        if (SmimeUtilities.isSmimeEnabled()) {
            serverList = UNSUPPORTED_MIME_TRUNCATION_FOR_SMIME;
        }
        for (final String immt : serverList) {
            if (lookupName.endsWith(immt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false whenever S/MIME is off; otherwise true only for an address ending with a
     * suffix in SUPPORTED_MIME_TRUNCATION_FOR_SMIME.
     */
    public static boolean canSetSecurityByAttName(com.android.emailcommon.provider.Account account) {
        if (!SmimeUtilities.isSmimeEnabled()) {
            return false;
        }
        final String lookupName = account.getEmailAddress().toLowerCase(Locale.US);
        for (final String smt : SUPPORTED_MIME_TRUNCATION_FOR_SMIME) {
            if (lookupName.endsWith(smt)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Only the bad-sync-key mailbox gets the parser that carries the recovery flag from
     * RecoveryUtils.
     */
    @Override
    public AbstractSyncParser getParser(final Context context, final com.android.emailcommon.provider.Account account,
            final Mailbox mailbox, final InputStream is) throws IOException {
        if (mailbox.mId == RecoveryUtils.getBadSyncKeyMailboxId()) {
            return new EmailSyncParser(context, is, mailbox, account,
                    RecoveryUtils.isSyncRecover(mailbox.mId));
        } else {
            return new EmailSyncParser(context, is, mailbox, account);
        }
    }

    /**
     * Collects server ids of this mailbox's rows whose flagLoaded is 2; a null cursor gives an
     * empty list, and the cursor is closed in finally.
     */
    private ArrayList<String> addToFetchRequestList(final Context context, final Mailbox mailbox) {
        final ArrayList<String> messagesToFetch = new ArrayList<>();
        Cursor c = context.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                FETCH_REQUEST_PROJECTION,
                "flagLoaded=2 AND mailboxKey=?",
                new String[] { Long.toString(mailbox.mId)}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    final String serverId = c.getString(0);
                    messagesToFetch.add(serverId);
                }
            } finally {
                c.close();
            }
        }
        return messagesToFetch;
    }

    /**
     * A mailbox lookback of 0 falls back to the account's; for example mailbox 0 with account 6
     * returns "0", and any value outside 1 to 6, such as 7, returns "3".
     */
    public static String getEmailFilter(final com.android.emailcommon.provider.Account account,
            final Mailbox mailbox) {
        final int mailBoxSyncLookback = mailbox.mSyncLookback;
        final int syncLookback =
                (mailBoxSyncLookback == 0) ? account.mSyncLookback : mailBoxSyncLookback;
        switch (syncLookback) {
            case 1:
                return "1";
            case 2:
                return "2";
            case 3:
            default:
                return "3";
            case 4:
                return "4";
            case 5:
                return "5";
            case 6:
                return "0";
        }
    }

    /**
     * Checks the account's sync setting for the "com.android.email.provider" authority through
     * HwUtils.
     */
    @Override
    protected boolean isSyncEnable() {
        return HwUtils.isSyncEnable(mAccountManagerAccount,
                "com.android.email.provider");
    }

    @Override
    public int getTrafficFlag() {
        return 0;
    }

    /**
     * Removal of stale items for the mailbox is left to RecoveryUtils.
     */
    @Override
    protected void deleteStaleItems(Context context, long mailboxId) {
        LogUtils.info(TAG, "deleteStaleItems->mailboxId:" + mailboxId);
        RecoveryUtils.deleteStaleEmailItems(context, mailboxId);
    }
}
