/*
 * Runs the Sync command for one mailbox again and again through the EasOperation cycle, leaving
 * the per-type work (options, parser, clean-up) to a handler chosen once from the mailbox type.
 * performOperation calls the base up to MAX_ROUNDS times, going on while handleResponse reports
 * more data or the sync key is still initial. getRequestEntity builds each round's request from
 * the mailbox's current sync key. After the loop it may delete stale items after a sync-key
 * recovery, runs the handler's clean-up unless the result is fatal, and turns the internal
 * more-available result into success.
 */
package com.android.exchange.eas;

import android.content.Context;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.CommandStatusException;
import com.android.exchange.Eas;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.AbstractSyncParser;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.Tags;
import com.huawei.exchange.monitor.EasMonitorReporter;
import com.huawei.exchange.utility.RecoveryUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

/**
 * Syncs one mailbox (mail, tasks or notes) with the Sync command, round after round while the
 * server has more. A new sync key ("0") first fetches the real key, then the data.
 */
public class EasSyncBase extends EasOperation {
    private static final String TAG = "EasSyncBase";
    /**
     * Internal result passed from handleResponse to the loop in performOperation; it is mapped to
     * RESULT_SUCCESS before performOperation returns.
     */
    private static final int RESULT_MORE_AVAILABLE = 1;
    /**
     * Caps the loop, so a server that keeps reporting more, or a key that stays initial, stops
     * after 100 rounds with the last result as it stands.
     */
    private static final int MAX_ROUNDS = 100;
    /**
     * Passed as numWindows to the handler's setSyncOptions on every round.
     */
    private static final int NUM_WINDOWS = 5;

    private final Mailbox mMailbox;
    private final boolean mIsFromAidl;
    private final EasSyncCollectionTypeBase mCollectionTypeHandler;
    /**
     * Whether the key is still initial, read again from mMailbox.mSyncKey after each round that
     * continues, and passed into the request options.
     */
    private boolean mInitialSync;

    public EasSyncBase(Context context, Account account, Mailbox mailbox, boolean isFromAidl) {
        super(context, account);
        mMailbox = mailbox;
        mIsFromAidl = isFromAidl;
        mCollectionTypeHandler = getCollectionTypeHandler(context, account, mailbox);
    }

    private static EasSyncCollectionTypeBase getCollectionTypeHandler(Context context, Account account,
            Mailbox mailbox) {
        // Mail is the default for any type not listed; calendar, contacts and 82 get no handler,
        // so performOperation fails them before any request.
        switch (mailbox.mType) {
            case Mailbox.TYPE_TASKS:
                return new EasSyncTasks(context, account, mailbox);
            case Mailbox.TYPE_NOTES:
                return new EasSyncNotes(context, account, mailbox);
            case Mailbox.TYPE_CALENDAR:
            case Mailbox.TYPE_CONTACTS:
            case 82:
                return null; // no sync parser for calendar and contacts data
            default:
                return new EasSyncMail(account.mEmailAddress);
        }
    }

    public Mailbox getMailbox() {
        return mMailbox;
    }

    @Override
    public int performOperation() {
        if (mCollectionTypeHandler == null) {
            LogUtils.warn(TAG, "No sync handler for mailbox type %d", mMailbox.mType);
            return RESULT_OTHER_FAILURE;
        }
        // A handler with sync switched off is skipped with success, unless the call came through
        // the AIDL interface, which syncs regardless.
        if (!mCollectionTypeHandler.isSyncEnable() && !mIsFromAidl) {
            LogUtils.info(TAG, "Sync is off for mailbox %d", mMailbox.mId);
            return RESULT_SUCCESS;
        }
        mInitialSync = EmailContent.isInitialSyncKey(mMailbox.mSyncKey);
        int result = RESULT_SUCCESS;
        for (int round = 0; round < MAX_ROUNDS; round++) {
            result = super.performOperation();
            // Example: a first sync starts with key "0"; round one succeeds, the key read again is
            // no longer initial, round two fetches data, and a parser reporting more data brings
            // round three.
            if (result == RESULT_MORE_AVAILABLE || (mInitialSync && result == RESULT_SUCCESS)) {
                mInitialSync = EmailContent.isInitialSyncKey(mMailbox.mSyncKey);
                continue;
            }
            break;
        }
        // Only the mailbox recorded as having had a bad sync key, and only at status 2, has stale
        // items deleted.
        if (mMailbox.mId == RecoveryUtils.getBadSyncKeyMailboxId()
                && RecoveryUtils.getSyncStatus(mMailbox.mId) == 2) { // recovered: drop what the server no longer has
            mCollectionTypeHandler.deleteStaleItems(mContext, mMailbox.mId);
        }
        if (!isFatal(result)) { // after a failed sync the local changes stay to go with the next one
            mCollectionTypeHandler.cleanup(mContext, mAccount);
        }
        // More-available after the last allowed round is reported as success.
        return result == RESULT_MORE_AVAILABLE ? RESULT_SUCCESS : result;
    }

    @Override
    protected String getCommand() {
        return "Sync";
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException {
        final double protocolVersion = getProtocolVersion();
        // A null key is sent as "0", the initial key, so a mailbox that was never synced starts
        // from the beginning.
        final String syncKey = mMailbox.mSyncKey == null ? "0" : mMailbox.mSyncKey;
        final Serializer s = new Serializer();
        s.start(Tags.SYNC_SYNC).start(Tags.SYNC_COLLECTIONS).start(Tags.SYNC_COLLECTION);
        // Below 12.1 the collection also carries its folder class.
        if (protocolVersion < 12.1) {
            s.data(0x10, Eas.getFolderClass(mMailbox.mType)); // Class
        }
        s.data(Tags.SYNC_SYNC_KEY, syncKey);
        s.data(Tags.SYNC_COLLECTION_ID, mMailbox.mServerId);
        mCollectionTypeHandler.setSyncOptions(mContext, s, protocolVersion, mAccount, mMailbox,
                mInitialSync, NUM_WINDOWS);
        s.end().end().end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException, CommandStatusException {
        // Any HTTP status but 200 is a plain failure, decided before the body is read.
        if (response.getStatus() != 200) {
            return RESULT_OTHER_FAILURE;
        }
        if (response.isEmpty()) {
            return RESULT_SUCCESS; // nothing changed
        }
        final InputStream is = response.getInputStream();
        final AbstractSyncParser parser;
        try {
            parser = mCollectionTypeHandler.getParser(mContext, mAccount, mMailbox, is);
        } catch (Parser.EmptyStreamException e) {
            return RESULT_SUCCESS; // nothing changed
        }
        // The parser is mapped to this operation only while it parses; the finally removes the
        // mapping on every outcome, exceptions included.
        EasMonitorReporter.addParserHandlerMapping(parser, this);
        try {
            // Either more data from parse or a looping parser asks performOperation for another
            // round.
            return parser.parse() || parser.isLooping() ? RESULT_MORE_AVAILABLE : RESULT_SUCCESS;
        } catch (AbstractSyncParser.SyncStatusException e) {
            LogUtils.warn(TAG, "Sync of mailbox %d failed: %s", mMailbox.mId, e.getMessage());
            // A status that needs provisioning is rethrown as CommandStatusException to the caller
            // of handleResponse; any other sync status ends as a plain failure.
            if (CommandStatusException.CommandStatus.isNeedsProvisioning(e.mStatus)) {
                throw new CommandStatusException(e.mStatus);
            }
            return RESULT_OTHER_FAILURE;
        } finally {
            EasMonitorReporter.deleteParserMapping(parser);
        }
    }
}
