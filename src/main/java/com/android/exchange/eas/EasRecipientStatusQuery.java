/*
 * Builds a ResolveRecipients request that lists every recipient and asks for their availability
 * between a start and an end time. It then turns the server's reply into a map from recipient to
 * status string. The constructor keeps a copy of the recipients, getRequestEntity serializes them,
 * handleResponse fills mRecipientStatusMap, and getRecipientStatus hands that map out, so the map
 * only holds results after a response has been handled. A non-200 reply, a parser that reports no
 * recipients, or an IOException while parsing all lead to the same fixed status being put for each
 * recipient.
 */
package com.android.exchange.eas;

import android.content.Context;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.RecipientStatusQueryParser;
import com.android.exchange.adapter.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;

/**
 * Performs a ResolveRecipents command to get user status
 */
public class EasRecipientStatusQuery extends EasOperation{

    private String mStartTime;

    private String mEndTime;

    private String[] mRecipientsTo;
    /**
     * Starts empty, and gets the fixed status for each recipient if reading the response throws
     * an IOException.
     */
    private HashMap<String,String> mRecipientStatusMap = new HashMap<String, String>();

    public EasRecipientStatusQuery(Context context, Account account, String[] recipientsTo,
            String startTime, String endtime) {
        super(context, account);
        // Cloning keeps later changes to the caller's array from changing which recipients are
        // sent or given fallback statuses.
        mRecipientsTo = recipientsTo.clone();
        mStartTime = startTime;
        mEndTime = endtime;
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException, MessageInvalidException {
        Serializer s = new Serializer();
        s.start(645);//ResolveRecipients
        // Writes one data element per recipient, in array order; an empty array sends none, and
        // the fallback loop then has nothing to put.
        for(String recipient : mRecipientsTo) {
            s.data(656, recipient);
        }// To add recipients that we want
        s.start(655);
        // Request the availability of the recipients in the given time range
        s.start(662);
        s.data(663, mStartTime);
        s.data(664, mEndTime);
        // Closes 662; the next two end calls close 655 and then 645, matching the three open
        // starts in reverse order before done finishes the document.
        s.end();
        s.end().end().done();

        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException, CommandStatusException {
        boolean hasRecipient = false;
        // Only an HTTP 200 reply is parsed; every other status goes straight to the fallback
        // branch.
        if (response.getStatus() == 200) {
            InputStream is = response.getInputStream();
            try {
                RecipientStatusQueryParser qp = new RecipientStatusQueryParser(is);
                hasRecipient = qp.parse();
                if(hasRecipient) {
                    // Replaces the map object rather than merging into it, so entries put into the
                    // old map by an earlier call on this object are dropped.
                    mRecipientStatusMap = qp.getRecipientStatusMap();
                }else {
                    LogUtils.debug("EasRecipientStatusQuery",
                            "Failure to get the recipient status");
                    putFixedStatusForAllRecipients();
                }
            } catch (IOException e) {
                LogUtils.error("EasRecipientStatusQuery",
                        "IOException while getting recipient status");
                putFixedStatusForAllRecipients();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        LogUtils.error("EasRecipientStatusQuery",
                                "Failed to close EasResponse in recipient status");
                    }
                }
            }
        }else {
            LogUtils.debug("EasRecipientStatusQuery",
                    "Failure to get the recipient status");
            putFixedStatusForAllRecipients();
        }
        // Returns 1 on every path that doesn't throw, so callers learn the outcome from
        // getRecipientStatus and not from this value.
        return 1;
    }

    /**
     * Puts the same status string for each recipient and overwrites any entry already there; a
     * recipient listed twice ends up as a single key.
     */
    private void putFixedStatusForAllRecipients() {
        for (String recipient : mRecipientsTo) {
            mRecipientStatusMap.put(recipient, "1111");
        }
    }

    /**
     * Returns the map object itself rather than a copy, so changes made by the caller show up here
     * too.
     */
    public HashMap<String,String> getRecipientStatus(){
        return mRecipientStatusMap;
    }

    @Override
    protected String getCommand() {
        return "ResolveRecipients";
    }
}
