/*
 * Applies an account's folder hierarchy sync. parse checks that the response opens with
 * FolderSync, then reads Status, SyncKey and Changes. commandsParser and folderParser write each
 * added, updated or deleted folder straight to the provider as they reach it, so commit has
 * nothing left to do. A bad sync key status wipes every folder of the account, pins the stored key
 * to 0 and makes isLooping return true. The final sync key is written to the account only after
 * the whole document is read.
 */
package com.android.exchange.adapter;

import android.content.ContentValues;
import android.content.Context;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses the FolderSync response: the account's folders that were added, changed or deleted,
 * written as Mailbox rows, and the new hierarchy sync key, written to the account.
 */
public class FolderSyncParser extends AbstractSyncParser {
    private static final String TAG = "FolderSyncParser";
    private static final String WHERE_SERVER_ID = "accountKey=? AND serverId=?";
    /**
     * Tag codes of the FolderSync elements read below.
     */
    private static final int STATUS = 460;
    private static final int SYNC_KEY = 466;
    private static final int CHANGES = 462;
    private static final int ADD = 463;
    private static final int DELETE = 464;
    private static final int UPDATE = 465;

    /**
     * Set once a bad sync key status is seen; after that any SyncKey sent by the server is
     * ignored.
     */
    private boolean mReset;

    public FolderSyncParser(Context context, InputStream in, Account account) throws IOException {
        super(context, context.getContentResolver(), in, null, account);
    }

    /** True when the server rejected our sync key: the folders are wiped and must be fetched again. */
    @Override
    public boolean isLooping() {
        return mReset;
    }

    @Override
    public boolean parse() throws IOException {
        // The first tag must be the FolderSync element, or parsing stops with an exception.
        if (nextTag(START_DOCUMENT) != 470) { // FolderSync
            throw new EasParserException("FolderSync response expected");
        }
        String syncKey = null;
        while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
            if (tag == STATUS) {
                int status = getValueInt();
                if (status == 9) { // bad sync key
                    LogUtils.warn(TAG, "Bad folder sync key for account %d, starting over", mAccount.mId);
                    wipe();
                    // The key is pinned to 0 even if a SyncKey came earlier, and the reset flag
                    // makes any later SyncKey ignored.
                    syncKey = "0";
                    mReset = true;
                } else if (status != 1) {
                    // Any status other than 1 or 9 aborts the parse.
                    throw new SyncStatusException(status);
                }
            } else if (tag == SYNC_KEY) {
                String key = getValue();
                if (!mReset) {
                    syncKey = key;
                }
            } else if (tag == CHANGES) {
                commandsParser();
            } else {
                skipTag();
            }
        }
        // Without a SyncKey or a reset, the account's key is left unchanged.
        if (syncKey != null) {
            mAccount.mSyncKey = syncKey;
            ContentValues cv = new ContentValues(1);
            cv.put("syncKey", syncKey);
            mAccount.update(mContext, cv);
        }
        return false;
    }

    @Override
    public void commandsParser() throws IOException {
        while (nextTag(CHANGES) != END) {
            if (tag == ADD || tag == UPDATE) {
                folderParser(tag);
            } else if (tag == DELETE) {
                while (nextTag(DELETE) != END) {
                    if (tag == 456) { // ServerId
                        // Deletes run at once, matched by account and server id; an unknown id
                        // deletes nothing.
                        mContentResolver.delete(Mailbox.CONTENT_URI, WHERE_SERVER_ID,
                                new String[] {Long.toString(mAccount.mId), getValue()});
                    } else {
                        skipTag();
                    }
                }
            } else {
                skipTag();
            }
        }
    }

    private void folderParser(int command) throws IOException {
        String serverId = null;
        String parentId = null;
        String name = null;
        int easType = 0;
        while (nextTag(command) != END) {
            switch (tag) {
                case 455: name = getValue(); break;
                case 456: serverId = getValue(); break;
                case 457: parentId = getValue(); break;
                case 458: easType = getValueInt(); break;
                default: skipTag();
            }
        }
        // A folder without a ServerId is ignored.
        if (serverId == null) {
            return;
        }
        String[] args = {Long.toString(mAccount.mId), serverId};
        // An update writes only the name and parent, and keeps the folder's type; a name the
        // server did not send is written as null.
        if (command == UPDATE) {
            ContentValues cv = new ContentValues();
            cv.put("displayName", name);
            // A parent of 0 is stored as no parent.
            cv.put("parentServerId", "0".equals(parentId) ? null : parentId);
            mContentResolver.update(Mailbox.CONTENT_URI, cv, WHERE_SERVER_ID, args);
            return;
        }
        int type = getMailboxType(easType);
        if (type < 0) {
            return; // journals and the recipient cache are not kept
        }
        Mailbox mailbox = new Mailbox();
        mailbox.mDisplayName = name;
        mailbox.mServerId = serverId;
        mailbox.mParentServerId = "0".equals(parentId) ? null : parentId;
        // The parent key is left at -1; only the parent's server id is stored here.
        mailbox.mParentKey = -1;
        mailbox.mAccountKey = mAccount.mId;
        mailbox.mType = type;
        if (type == Mailbox.TYPE_TASKS || type == Mailbox.TYPE_NOTES) {
            mailbox.mSyncInterval = 1; // synced with the Notepad (TaskAndNoteSyncHelper)
        }
        mailbox.mDelimiter = '/';
        mailbox.mHierarchicalName = name;
        // Only types ordered below TYPE_CALENDAR get mail flags; Outbox and Drafts hold mail but
        // do not accept moved mail.
        if (type < Mailbox.TYPE_CALENDAR) {
            mailbox.mFlags = Mailbox.FLAG_HOLDS_MAIL
                    | (type == Mailbox.TYPE_OUTBOX || type == Mailbox.TYPE_DRAFTS ? 0 : Mailbox.FLAG_ACCEPTS_MOVED_MAIL);
        }
        mailbox.save(mContext);
    }

    /** The Mailbox type of an ActiveSync folder type; -1 for folders that are not kept. */
    private static int getMailboxType(int easType) {
        // Two ActiveSync codes can map to one type, for example both 1 and 12 give TYPE_MAIL;
        // unlisted codes give -1, and the folder is skipped.
        switch (easType) {
            case 1: case 12: return Mailbox.TYPE_MAIL;
            case 2: return Mailbox.TYPE_INBOX;
            case 3: return Mailbox.TYPE_DRAFTS;
            case 4: return Mailbox.TYPE_TRASH;
            case 5: return Mailbox.TYPE_SENT;
            case 6: return Mailbox.TYPE_OUTBOX;
            case 7: case 15: return Mailbox.TYPE_TASKS;
            case 8: case 13: return Mailbox.TYPE_CALENDAR;
            case 9: case 14: return Mailbox.TYPE_CONTACTS;
            case 10: case 17: return Mailbox.TYPE_NOTES;
            default: return -1;
        }
    }

    @Override
    public void responsesParser() {
    }

    /**
     * Nothing is left to commit, because every folder write happens during parse.
     */
    @Override
    public void commit() {
    }

    @Override
    protected void wipe() {
        // Drops every folder row of the account; parse calls this when the server rejects the sync
        // key.
        mContentResolver.delete(Mailbox.CONTENT_URI, "accountKey=?", new String[] {Long.toString(mAccount.mId)});
    }
}
