/*
 * Scans a search response for the calendar item whose UID equals the meeting id given to the
 * constructor. parse descends response, store and result blocks; in each result, 984 values are
 * kept in mMeetingUid, and addCalData checks the properties block, copying mMeetingUid into
 * mLongId on a match.
 */
package com.android.exchange.adapter;

import com.android.baseutils.LogUtils;

import java.io.IOException;
import java.io.InputStream;

public class SearchCalParser extends Parser {

    private String mMeetingId;

    private String mLongId;

    private String mMeetingUid;

    public SearchCalParser(final InputStream in, final String meetingId) throws IOException {
        super(in);
        mMeetingId = meetingId;
    }

    public String getCalParseResult(){
        // Null unless a match was found; parse returns true whenever it completes, so callers rely
        // on this null to detect no match.
        return mLongId;
    }

    @Override
    public boolean parse() throws IOException {
        if (nextTag(0) != 965) {
            throw new IOException();
        }
        while (nextTag(0) != 1) {
            // 972: status, 973: response
            if (tag == 972) {
                String stat = getValue();
                // The search status is only logged; it neither stops parsing nor changes the
                // result.
                LogUtils.debug("SearchCalParser", "Search status: " + stat);
            } else if (tag == 973) {
                parseResponse();
            } else {
                skipTag();
            }
        }
        return true;
    }

    private void parseResponse() throws IOException {
        while (nextTag(973) != 3) {
            if (tag == 967) {
                parseStore();
            } else {
                skipTag();
            }
        }
    }

    private void parseStore() throws IOException {
        while (nextTag(967) != 3) {
            if (tag == 972) {
                getValue();
            } else if (tag == 974) {
                parseResult();
            } else {
                skipTag();
            }
        }
    }

    private void parseResult() throws IOException {
        while (nextTag(974) != 3) {
            int tag_temp = 0;
            switch (tag) {
                case 16:
                    getValue();
                    break;
                case 18:
                    getValue();
                    break;
                // properties
                case 975:
                    // The properties tag is pushed and also passed as the end tag, so addCalData
                    // reads that block's children.
                    tag_temp = this.tag;
                    pushTag(tag_temp);
                    addCalData(tag);
                    break;
                case 984:
                    // Only the latest 984 value is kept, so a match uses whichever value was read
                    // most recently, or null if none came first.
                    mMeetingUid = getValue();
                    break;
                default:
                    skipTag();
            }
        }
    }

    private void addCalData(int returnTag) throws IOException {
        String uidStr = null;

        while (nextTag(returnTag) != 3) {
            if (tag == 296) {
                uidStr = getValue();
                // mMeetingId must not be null here, since equals is called on it; the comparison
                // is exact.
                if (mMeetingId.equals(uidStr)) {
                    mLongId = mMeetingUid;
                }
                // Only the first UID is examined.
                return;
            } else {
                skipTag();
            }
        }
    }
}
