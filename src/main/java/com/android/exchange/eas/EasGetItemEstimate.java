/*
 * Builds a GetItemEstimate request for one mailbox, in the layout for protocol versions below 12.0
 * or for 12.0 and later, and posts it through the inherited performOperation. The reply parser
 * turns the Estimate value into the operation's result, so a successful run returns an item count
 * of zero or more while failures stay negative for isFatal.
 */
package com.android.exchange.eas;

import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.Eas;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.Tags;

import java.io.IOException;

import org.apache.http.HttpEntity;

/**
 * Asks how many items a mailbox sync would bring (GetItemEstimate); performOperation returns the
 * estimate, or a negative result when it failed.
 */
public class EasGetItemEstimate extends EasOperation {
    private final Mailbox mMailbox;

    public EasGetItemEstimate(Context context, Account account, Mailbox mailbox) {
        super(context, account);
        mMailbox = mailbox;
    }

    @Override
    protected String getCommand() {
        return "GetItemEstimate";
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException {
        // getProtocolVersion falls back to 2.5 when the account has no usable version, which takes
        // the older layout.
        double version = getProtocolVersion();
        Serializer s = new Serializer();
        s.start(389).start(391).start(392); // GetItemEstimate, Collections, Collection
        // Example: version 2.5 puts class, server id and filter type straight into the collection;
        // 14.1 sends sync key, collection id and a filter type wrapped in Options.
        if (version < 12.0) {
            s.data(393, Eas.getFolderClass(mMailbox.mType)); // Class
            s.data(394, mMailbox.mServerId);
            s.data(Tags.SYNC_FILTER_TYPE, EasSyncMail.getEmailFilter(mAccount, mMailbox));
        } else {
            // A missing sync key is sent as "0".
            s.data(Tags.SYNC_SYNC_KEY, mMailbox.mSyncKey == null ? "0" : mMailbox.mSyncKey);
            s.data(394, mMailbox.mServerId); // CollectionId
            s.start(Tags.SYNC_OPTIONS).data(Tags.SYNC_FILTER_TYPE, EasSyncMail.getEmailFilter(mAccount, mMailbox)).end();
        }
        // The three end() calls close Collection, Collections and GetItemEstimate.
        s.end().end().end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException {
        if (response.getStatus() != 200 || response.isEmpty()) {
            return RESULT_OTHER_FAILURE;
        }
        // Starts as RESULT_OTHER_FAILURE, so a reply without an Estimate element returns that
        // code.
        final int[] estimate = {RESULT_OTHER_FAILURE};
        new Parser(response.getInputStream()) {
            @Override
            public boolean parse() throws IOException {
                while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
                    if (tag == 398) { // Status
                        if (getValueInt() != 1) {
                            // Returning false ends parsing at once; an Estimate read before this
                            // status is still returned, one that comes later is not.
                            return false;
                        }
                    } else if (tag == 396) { // Estimate
                        estimate[0] = getValueInt();
                    } else if (tag != 389 && tag != 397 && tag != 392) { // containers: step in
                        // Any other element is skipped with all its children.
                        skipTag();
                    }
                }
                return true;
            }
        }.parse();
        // The result is the count itself; no status code is added to it.
        return estimate[0];
    }
}
