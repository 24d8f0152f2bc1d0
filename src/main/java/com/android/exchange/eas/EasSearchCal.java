/*
 * Builds a Search request that queries one calendar mailbox, named by its server id, with a filter
 * string. It then hands the reply and a meeting id to SearchCalParser. getRequestEntity and
 * handleResponse form the request and response halves of the operation. A parsed result is stored
 * in mLongId and read back through getResult, which returns null until a successful parse sets it.
 */
package com.android.exchange.eas;

import android.content.Context;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.SearchCalParser;
import com.android.exchange.adapter.Serializer;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

/**
 * Searches the calendar mailbox for a meeting with the Search command
 */
public class EasSearchCal extends EasOperation{

    private String mLongId;

    private String mMeetingId;

    private String mFilter;

    private String mCalendarMailBoxServerId;

    protected EasSearchCal(Context context, Account account, String meetingID,
            String filter, String calendarMailBoxServerId) {
        super(context, account);
        mMeetingId = meetingID;
        mFilter = filter;
        mCalendarMailBoxServerId = calendarMailBoxServerId;
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException, MessageInvalidException {
        try{
            Serializer s = new Serializer();
            s.start(965);

            // Opens 965, 967, 969 and 979 in turn, with 968 written inside 967. The four end calls
            // below close them in reverse order, as their inline comments show.
            s.start(967);
            s.data(968,"Mailbox");
            s.start(969);
            s.start(979);
            // The literal, the mailbox server id and the filter are written in this order inside
            // the innermost open element.
            s.data(16, "Calendar");
            s.data(18,mCalendarMailBoxServerId);
            s.data(981, mFilter);
            s.end().end(); // And, Query

            s.end().end(); // Store, Search
            s.done();
            return makeEntity(s);
        }catch( IOException e) {
            LogUtils.error("EasSearchCal",
                    "IOException while trying to send calendar search" +
                    " request to server");
        }catch( IllegalArgumentException e) {
            LogUtils.error("EasSearchCal",
                    "IllegalArgumentException while trying to send calendar search" +
                    " request to server");
        }catch( IllegalStateException e) {
            LogUtils.error("EasSearchCal",
                    "IllegalStateException while trying to send calendar search" +
                    " request to server");
        }
        return null;
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException, CommandStatusException {
        int status = response.getStatus();
        if (status == 200) {
            InputStream is = response.getInputStream();
            try {
                // The parser gets the meeting id along with the stream, and parse reports in
                // hasResult whether it produced a result.
                SearchCalParser ssp = new SearchCalParser(is, mMeetingId);
                boolean hasResult = ssp.parse();
                if(hasResult) {
                    mLongId = ssp.getCalParseResult();
                    return 1;
                } else {
                    LogUtils.error("EasSearchCal",
                            "Failure to parse Cal Search Result");
                    // Both branches return 1; only the first one sets mLongId, so the two cases
                    // differ only in what getResult returns afterwards.
                    return 1;
                }
            } finally {
                // The finally block closes the stream on both return paths and also when parsing
                // throws; a failure to close is only logged.
                if (is != null) {
                     try {
                        is.close();
                     } catch (IOException e) {
                        LogUtils.warn("EasSearchCal",
                                "inputStream close happen exception");
                     }
                }
            }
        }
        LogUtils.debug("EasSearchCal",
                "Calendar search is failed returned %d", status);
        // A non-200 status skips parsing and returns -99, leaving mLongId unchanged.
        return -99;
    }

    public String getResult() {
        return mLongId;
    }

    @Override
    protected String getCommand() {
        return "Search";
    }
}
