/*
 * Downloads one message with an EAS ItemOperations Fetch and hands the reply to
 * ItemOperationsFetchParser. The request names the message either by its mailbox and server ids
 * or, for a message found by a server search, by its search id. Inside the options element,
 * accounts at protocol 12.0 or higher get either entries written by mHwItemFetchEx or a default
 * body-preference block. handleResponse turns the HTTP outcome and parse result into a numeric
 * status, which is 0 only after a successful parse. A summary string of the chosen identifiers and
 * options is logged alongside.
 */
package com.android.exchange.eas;

import android.content.Context;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.Eas;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.ItemOperationsFetchParser;
import com.android.exchange.adapter.Serializer;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class EasItemOperationsFetch extends EasOperation {
    /**
     * Its setEntry result decides the options content: true means it wrote the entries itself,
     * false means the default body-preference block is added here.
     */
    private HwEasItemOperationsFetchEx mHwItemFetchEx = HwEasItemOperationsFetchEx.getInstance();
    private final Mailbox mMailbox;
    private final EmailContent.Message mMsg;

    public EasItemOperationsFetch(Context context, Account account, Mailbox mailbox, EmailContent.Message msg) {
        super(context, account);
        this.mMailbox = mailbox;
        this.mMsg = msg;
    }

    protected String getCommand() {
        return "ItemOperations";
    }

    protected HttpEntity getRequestEntity() throws IOException {
        Serializer s = new Serializer();
        s.start(1285).start(1286).data(1287, "Mailbox");
        StringBuilder loggerItemsString = new StringBuilder();
        // An empty search id means a locally synced message, so the mailbox and message server ids
        // identify it; otherwise only the search id is sent.
        if (TextUtils.isEmpty(this.mMsg.mProtocolSearchInfo)) {
            LogUtils.debug("EasItemOperationsFetch", "fetchMessage->Fetch local messages");
            s.data(18, this.mMailbox.mServerId).data(13, this.mMsg.mServerId);
            loggerItemsString.append("SYNC_COLLECTION_ID:");
            loggerItemsString.append(this.mMailbox.mServerId).append(";");
            loggerItemsString.append("SYNC_SERVER_ID:");
            loggerItemsString.append(this.mMsg.mServerId).append(";");
        } else {
            LogUtils.debug("EasItemOperationsFetch", "fetchMessage->Fetch remote searched message: " + this.mMsg.mProtocolSearchInfo);
            s.data(984, this.mMsg.mProtocolSearchInfo);
            loggerItemsString.append("SEARCH_LONG_ID:");
            loggerItemsString.append(this.mMsg.mProtocolSearchInfo).append(";");
        }
        s.start(1288);
        // Versions below 12.0 leave the options element empty and only record
        // "SYNC_TRUNCATION:none" in the log string.
        if (Eas.getProtocolVersionDouble(this.mAccount.mProtocolVersion) >= 12.0) {
            if (this.mHwItemFetchEx.setEntry(s, this.mMsg.isSecured())) {
                LogUtils.info("EasItemOperationsFetch", "mime enable,create the mime request.");
            } else {
                LogUtils.info("EasItemOperationsFetch", "getRequestEntity->protocolVersionDouble>=SUPPORTED_PROTOCOL_EX2007_DOUBLE");
                // Default block for the case where setEntry declined, carrying the fixed value 2
                // in its data element.
                s.start(1093);
                s.data(1094, String.valueOf(2));
                s.end();
                LogUtils.debug("EasItemOperationsFetch", "fetchMessage->Add Sync commands options for EX2007");
                loggerItemsString.append("BASE_TRUNCATION_SIZE:none");
            }
        } else {
            loggerItemsString.append("SYNC_TRUNCATION:none");
        }
        // Closes the options element; the next line closes the two elements opened at the start,
        // in reverse order.
        s.end();
        s.end().end().done();
        LogUtils.info("EasItemOperationsFetch", "itemfetchParser-> " + loggerItemsString.toString());
        return makeEntity(s);
    }

    /**
     * Maps results to 0 for a parsed 200 reply, 23 for a provisioning error, 22 for an auth error
     * and 32 for anything else, including a missing body or a parse failure.
     */
    protected int handleResponse(EasResponse response) throws IOException {
        int fetchStatus = response.getStatus();
        if (fetchStatus == 200) {
            LogUtils.debug("EasItemOperationsFetch", "handleResponse->Fetch response ok");
            InputStream contentStream = response.getInputStream();
            if (contentStream != null) {
                try {
                    ItemOperationsFetchParser parser = new ItemOperationsFetchParser(getContext(), contentStream, this.mMailbox, this.mAccount);
                    parser.parse();
                    fetchStatus = 0;
                    LogUtils.info("EasItemOperationsFetch", "handleResponse->parse end");
                } catch (Exception e) {
                    LogUtils.warn("EasItemOperationsFetch", "handleResponse->ex: ", e);
                    fetchStatus = 32;
                } finally {
                    LogUtils.info("EasItemOperationsFetch", "handleResponse->parse finally");
                    // Runs after both success and failure; an IOException from close propagates
                    // out of handleResponse because the method declares it.
                    contentStream.close();
                    LogUtils.info("EasItemOperationsFetch", "handleResponse close input stream ->parse finally");
                }
            } else {
                LogUtils.debug("EasItemOperationsFetch", "fetchMessage->Empty input stream in sync command response");
                fetchStatus = 32;
            }
        } else {
            LogUtils.debug("EasItemOperationsFetch", "fetchMessage->Sync response error: " + fetchStatus);
            // Provisioning is tested before auth, so a status that both checks accept becomes 23.
            if (EasResponse.isProvisionError(fetchStatus)) {
                fetchStatus = 23;
            } else if (EasResponse.isAuthError(fetchStatus)) {
                fetchStatus = 22;
            } else {
                fetchStatus = 32;
            }
        }
        LogUtils.info("EasItemOperationsFetch", "handleResponse->return ,res:" + fetchStatus);
        return fetchStatus;
    }
}
