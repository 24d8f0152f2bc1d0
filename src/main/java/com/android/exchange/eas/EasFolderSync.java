/*
 * Makes sure the account has a protocol version, asking the server through EasOptions and writing
 * the answer to the account row when it is missing, then sends FolderSync through the inherited
 * performOperation. handleResponse lets FolderSyncParser apply the folder changes and sets mReset
 * when the parser says it is looping, which makes performOperation send the command again, at most
 * MAX_RESETS extra times.
 */
package com.android.exchange.eas;

import android.content.ContentValues;
import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.AbstractSyncParser;
import com.android.exchange.adapter.FolderSyncParser;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;

import java.io.IOException;

import org.apache.http.HttpEntity;

/**
 * Brings the account's folder list up to date with the FolderSync command, learning the
 * protocol version first when the account has none yet.
 */
public class EasFolderSync extends EasOperation {
    /**
     * With the post-increment in the loop test the command is sent at most three times: resets 0
     * and 1 allow a rerun, 2 does not.
     */
    private static final int MAX_RESETS = 2;
    /**
     * Set by handleResponse and cleared before each send.
     */
    private boolean mReset;

    public EasFolderSync(Context context, Account account) {
        super(context, account);
    }

    @Override
    public int performOperation() {
        // init(false) reads the account only when mAccount is still null.
        if (!init(false)) {
            return RESULT_INITIALIZATION_FAILURE;
        }
        if (mAccount.mProtocolVersion == null) {
            EasOptions options = new EasOptions(this);
            int result = options.getProtocolVersionFromServer();
            // Any result other than 1 stops the sync: a fatal (negative) one is passed on as it
            // is, anything else becomes RESULT_PROTOCOL_VERSION_UNSUPPORTED.
            if (result != 1) {
                return isFatal(result) ? result : RESULT_PROTOCOL_VERSION_UNSUPPORTED;
            }
            mAccount.mProtocolVersion = options.getProtocolVersionString();
            // Only the protocolVersion column is written back to the account row.
            ContentValues cv = new ContentValues(1);
            cv.put("protocolVersion", mAccount.mProtocolVersion);
            mAccount.update(mContext, cv);
        }
        int result;
        int resets = 0;
        do {
            mReset = false;
            result = super.performOperation();
        } while (mReset && resets++ < MAX_RESETS);
        return result;
    }

    @Override
    protected String getCommand() {
        return "FolderSync";
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException {
        Serializer s = new Serializer();
        // A missing sync key is sent as "0".
        s.start(470).data(466, mAccount.mSyncKey == null ? "0" : mAccount.mSyncKey).end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException, CommandStatusException {
        if (response.getStatus() != 200) {
            return RESULT_OTHER_FAILURE;
        }
        // An empty reply counts as success with no folder changes.
        if (response.isEmpty()) {
            return RESULT_SUCCESS;
        }
        FolderSyncParser parser;
        try {
            parser = new FolderSyncParser(mContext, response.getInputStream(), mAccount);
            parser.parse();
        } catch (Parser.EmptyStreamException e) {
            return RESULT_SUCCESS;
        } catch (AbstractSyncParser.SyncStatusException e) {
            // A provisioning status is rethrown so the base performOperation can provision and
            // resend; any other sync status fails the operation.
            if (CommandStatusException.CommandStatus.isNeedsProvisioning(e.mStatus)) {
                throw new CommandStatusException(e.mStatus);
            }
            return RESULT_OTHER_FAILURE;
        }
        // Read by the loop in performOperation to decide on another run.
        mReset = parser.isLooping();
        return RESULT_SUCCESS;
    }
}
