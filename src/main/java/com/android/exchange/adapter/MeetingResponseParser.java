package com.android.exchange.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parses the MeetingResponse reply: one Result (RequestId and Status) per request, in order.
 */
public class MeetingResponseParser extends Parser {
    private final ArrayList<String> mRequestIds = new ArrayList<>();
    private final ArrayList<Integer> mStatuses = new ArrayList<>();

    public MeetingResponseParser(InputStream in) throws IOException {
        super(in);
    }

    @Override
    public boolean parse() throws IOException {
        if (nextTag(START_DOCUMENT) != 519) { // MeetingResponse
            throw new EasParserException("MeetingResponse expected");
        }
        while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
            if (tag == 522) { // Result
                String requestId = null;
                int status = -1;
                while (nextTag(522) != END) {
                    if (tag == 520) {
                        requestId = getValue();
                    } else if (tag == 523) {
                        status = getValueInt();
                    } else {
                        skipTag();
                    }
                }
                mRequestIds.add(requestId);
                mStatuses.add(status);
            } else {
                skipTag();
            }
        }
        return !mStatuses.isEmpty();
    }

    /**
     * The status of the index-th request; its RequestId must match when the server gave one.
     * -1 when there is no such result.
     */
    public int getStatus(int index, String requestId) {
        if (index < mStatuses.size()) {
            String id = mRequestIds.get(index);
            if (id == null || requestId == null || id.equals(requestId)) {
                return mStatuses.get(index);
            }
        }
        int found = requestId == null ? -1 : mRequestIds.indexOf(requestId);
        return found < 0 ? -1 : mStatuses.get(found);
    }
}
