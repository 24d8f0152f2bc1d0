/*
 * Sends a ResolveRecipients request for one attendee string with two fixed option values. It
 * reduces the reply to a code: 1 when ResolveRecipientsParser.parse returns true, otherwise -99.
 */
package com.android.exchange.eas;

import android.content.Context;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.ResolveRecipientsParser;
import com.android.exchange.adapter.Serializer;

import java.io.IOException;

import org.apache.http.HttpEntity;

/**
 * Resolves recipients with the ResolveRecipients command to verify their certificates
 */
public class EasResolveRecipients extends EasOperation {

    private String mAttendes;

    public EasResolveRecipients(Context context, Account account, String attendes) {
        super(context, account);
        mAttendes = attendes;
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException {
        LogUtils.info("EasResolveRecipients", "go to ResolveRecipients");
        Serializer s = new Serializer();
        s.start(645);
        // The whole attendee string is sent as a single element and is not split here.
        s.data(656, mAttendes);//To
        s.start(655);
        s.data(657, "2");
        s.data(659, "1");
        // Closes 655 and then 645 before done; both option values sit inside 655.
        s.end().end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException, CommandStatusException {
        final ResolveRecipientsParser parser = new ResolveRecipientsParser(mContext,
                response.getInputStream());
        // The HTTP status isn't checked first; the response body goes to the parser as it is.
        boolean success = parser.parse();
        if (success) {
            LogUtils.info("EasResolveRecipients",
                    "verify the contact's certificate user inputed");
            return 1;
        }
        return -99;
    }

    @Override
    protected String getCommand() {
        return "ResolveRecipients";
    }
}
