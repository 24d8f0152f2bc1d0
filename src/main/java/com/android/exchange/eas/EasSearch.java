/*
 * Builds one Search request over the Mailbox store for the range given, optionally limited to the
 * folder in the search params. handleResponse checks that the destination mailbox exists, then
 * runs SearchParser over the reply. SearchParser records the server's total and saves each new
 * result as a partially loaded message in that mailbox. The download counter and cap it checks
 * belong to Search and are shared across calls, so the number saved depends on earlier searches
 * too.
 */
package com.android.exchange.eas;

import android.content.Context;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.SearchParams;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.EmailSyncParser;
import com.android.exchange.adapter.Serializer;
import com.huawei.exchange.adapter.Search;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

/**
 * Searches the server mailbox (Search command, Mailbox store) for one range of results and saves
 * the messages found into the search mailbox; getTotalResults gives the server's total.
 */
public class EasSearch extends EasOperation {
    private static final String TAG = "EasSearch";
    private final SearchParams mSearchParams;
    private final long mDestMailboxId;
    /**
     * Sent unchanged as the Range value, so it must already be in the server's range form.
     */
    private final String mRange;
    /**
     * When true, RebuildResults is added so the server does not reuse earlier results.
     */
    private final boolean mIsFirstSearch;
    /**
     * Set while parsing; it stays 0 if the reply has no Total tag.
     */
    private int mTotalResults;

    public EasSearch(Context context, long accountId, SearchParams searchParams, long destMailboxId,
            String range, boolean isFirstSearch) {
        super(context, accountId);
        mSearchParams = searchParams;
        mDestMailboxId = destMailboxId;
        mRange = range;
        mIsFirstSearch = isFirstSearch;
    }

    public int getTotalResults() {
        return mTotalResults;
    }

    @Override
    protected String getCommand() {
        return "Search";
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException {
        // A mailbox id of 0 or less means no folder, which also adds DeepTraversal below to search
        // every folder.
        String collectionId = mSearchParams.mMailboxId > 0
                ? Search.getMailboxServerId(mSearchParams.mMailboxId, mContext) : null;
        Serializer s = new Serializer();
        s.start(965).start(967).data(968, "Mailbox"); // Search, Store, Name
        s.start(969).start(979); // Query, And
        s.data(0x10, "Email"); // AirSync Class
        if (!TextUtils.isEmpty(collectionId)) {
            s.data(0x12, collectionId); // AirSync CollectionId
        }
        // A null filter is sent as empty FreeText rather than leaving the element out.
        s.data(981, mSearchParams.mFilter == null ? "" : mSearchParams.mFilter); // FreeText
        s.end().end();
        s.start(970); // Options
        if (TextUtils.isEmpty(collectionId)) {
            s.tag(983); // DeepTraversal
        }
        if (mIsFirstSearch) {
            s.tag(985); // RebuildResults
        }
        s.data(971, mRange); // Range
        s.start(1093).data(1094, "2").data(1095, "20000").end(); // BodyPreference: HTML, 20000 bytes
        s.end().end().end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException {
        if (response.getStatus() != 200 || response.isEmpty()) {
            return RESULT_OTHER_FAILURE;
        }
        Mailbox destMailbox = Mailbox.restoreMailboxWithId(mContext, mDestMailboxId);
        // Checked before parsing, because results are saved into this mailbox.
        if (destMailbox == null) {
            return RESULT_OTHER_FAILURE;
        }
        SearchParser parser = new SearchParser(mContext, response.getInputStream(), destMailbox, mAccount);
        // Parse's return value is ignored; a non-1 Status is only logged, so the operation still
        // reports success.
        parser.parse();
        LogUtils.info(TAG, "Search total %d", mTotalResults);
        return RESULT_SUCCESS;
    }

    /** Reads the Search response, saving each result not already held locally. */
    private class SearchParser extends EmailSyncParser {
        SearchParser(Context context, InputStream in, Mailbox mailbox, Account account) throws IOException {
            super(context, in, mailbox, account);
        }

        @Override
        public boolean parse() throws IOException {
            int index = 0;
            while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
                if (tag == 976) { // Total
                    mTotalResults = getValueInt();
                } else if (tag == 972) { // Status
                    int status = getValueInt();
                    if (status != 1) {
                        LogUtils.warn(TAG, "Search status %d", status);
                    }
                } else if (tag == 974) { // Result
                    // Once the cap is reached, each unsaved result overwrites the position, so
                    // with a cap of 2 and four new results the position ends at 3.
                    if (!resultParser() && Search.getCurrentDownloadCounter() >= Search.getMaxDownloadNum()) {
                        Search.setFinishDownloadPos(index);
                    }
                    index++;
                } else if (tag != 965 && tag != 973 && tag != 967) { // containers: step in
                    skipTag();
                }
            }
            return false;
        }

        /** False when the result was not saved. */
        private boolean resultParser() throws IOException {
            Message msg = newMessage();
            // Only part of the body comes with a search result, so the message is marked as
            // partially loaded.
            msg.mFlagLoaded = Message.FLAG_LOADED_PARTIAL;
            while (nextTag(974) != END) {
                if (tag == 984) { // LongId
                    msg.mProtocolSearchInfo = getValue();
                } else if (tag == 975) { // Properties
                    propertiesParser(msg, 975);
                } else {
                    skipTag();
                }
            }
            // A result is dropped when it has no LongId, when a local message has the same
            // timestamp, or when the download cap is reached.
            if (msg.mProtocolSearchInfo == null || Search.isExistInLocalDb(msg.mTimeStamp)
                    || Search.getCurrentDownloadCounter() >= Search.getMaxDownloadNum()) {
                return false;
            }
            msg.save(mContext);
            // The shared counter rises only after a save, so dropped results do not count toward
            // the cap.
            Search.counterCurrentDownloadCounter();
            return true;
        }
    }
}
