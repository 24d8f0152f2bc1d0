package com.android.exchange.adapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.exchange.utility.RecoveryUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses the Sync response for one collection: its status and new sync key, then hands the
 * Commands (server changes) and Responses (answers to our changes) to the subclass, and commits.
 */
public abstract class AbstractSyncParser extends Parser {
    private static final String TAG = "AbstractSyncParser";

    protected final Context mContext;
    protected final ContentResolver mContentResolver;
    protected final Mailbox mMailbox;
    protected final Account mAccount;
    private boolean mLooping;
    private int mStatus = 1;

    public AbstractSyncParser(Context context, ContentResolver resolver, InputStream in, Mailbox mailbox,
            Account account) throws IOException {
        super(in);
        mContext = context;
        mContentResolver = resolver;
        mMailbox = mailbox;
        mAccount = account;
    }

    /** The server's changes, inside Commands. */
    public abstract void commandsParser() throws IOException;

    /** The server's answers to the changes we sent, inside Responses. */
    public abstract void responsesParser() throws IOException;

    /** Writes what was parsed to the provider. */
    public abstract void commit() throws IOException;

    /** Deletes the local data of this collection, when the server has reset its sync state. */
    protected abstract void wipe();

    /** True when the sync key was reset and the sync must start again. */
    public boolean isLooping() {
        return mLooping;
    }

    public int getStatus() {
        return mStatus;
    }

    /** Returns true when the server has more changes (MoreAvailable). */
    @Override
    public boolean parse() throws IOException {
        boolean moreAvailable = false;
        mLooping = false;
        String newSyncKey = null;
        if (nextTag(START_DOCUMENT) != Tags.SYNC_SYNC) {
            throw new EasParserException("Sync response expected");
        }
        while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
            if (tag == Tags.SYNC_COLLECTIONS || tag == Tags.SYNC_COLLECTION) {
                continue; // step into the container
            }
            if (tag == 0x0E) { // Status
                mStatus = getValueInt();
                if (mStatus == 3) { // invalid sync key: start over
                    LogUtils.warn(TAG, "Bad sync key for mailbox %d", mMailbox.mId);
                    newSyncKey = "0";
                    if (mMailbox.mType < 64) {
                        // mail is kept and matched with the server's copies again (RecoveryUtils)
                        RecoveryUtils.setBadSyncKeyMailboxId(mMailbox.mId);
                    } else {
                        wipe();
                    }
                    mLooping = true;
                } else if (mStatus != 1) {
                    LogUtils.warn(TAG, "Sync status %d for mailbox %d", mStatus, mMailbox.mId);
                    throw new SyncStatusException(mStatus);
                }
            } else if (tag == Tags.SYNC_SYNC_KEY) {
                String key = getValue();
                if (newSyncKey == null) {
                    newSyncKey = key;
                }
            } else if (tag == Tags.SYNC_COMMANDS) {
                commandsParser();
            } else if (tag == 0x06) { // Responses
                responsesParser();
            } else if (tag == 0x14) { // MoreAvailable
                moreAvailable = true;
            } else {
                skipTag();
            }
        }
        commit();
        if (newSyncKey != null && !newSyncKey.equals(mMailbox.mSyncKey)) {
            mMailbox.mSyncKey = newSyncKey;
            ContentValues cv = new ContentValues(1);
            cv.put("syncKey", newSyncKey);
            mMailbox.update(mContext, cv);
        }
        return moreAvailable && !mLooping;
    }

    /** A Sync Status other than success, carried out of parse() as an IOException. */
    public static class SyncStatusException extends IOException {
        private static final long serialVersionUID = 1L;
        public final int mStatus;

        SyncStatusException(int status) {
            super("Sync status " + status);
            mStatus = status;
        }
    }
}
