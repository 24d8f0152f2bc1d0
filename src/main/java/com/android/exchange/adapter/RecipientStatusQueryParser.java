/*
 * Parses a ResolveRecipients response stream into a map from recipient address to availability
 * string. parse checks the root tag and overall status, and hands each Response to parseResponse,
 * which records its To value in mTo and descends through Recipient and Availability blocks to
 * reach MergedFreeBusy. Both the failure path and the free/busy path write into the shared map
 * under whatever mTo holds at that moment, so each To must come before its Status and Recipient.
 * Call parse before reading getRecipientStatusMap.
 */
package com.android.exchange.adapter;

import com.android.baseutils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class RecipientStatusQueryParser extends Parser {

    // ResolveRecipients code page tags
    private static final int TAG_RESOLVE_RECIPIENTS = 645;
    private static final int TAG_RESPONSE = 646;
    private static final int TAG_STATUS = 647;
    private static final int TAG_TYPE = 648;
    private static final int TAG_RECIPIENT = 649;
    private static final int TAG_DISPLAY_NAME = 650;
    private static final int TAG_EMAIL_ADDRESS = 651;
    private static final int TAG_TO = 656;
    private static final int TAG_AVAILABILITY = 662;
    private static final int TAG_MERGED_FREE_BUSY = 665;

    // Parser event codes
    private static final int EVENT_DOCUMENT_START = 0;
    private static final int EVENT_DONE = 1;
    private static final int EVENT_END = 3;

    // Availability value stored when a recipient could not be resolved
    private static final String AVAILABILITY_NOT_AVAILABLE = "1111";

    /**
     * Key for every map write; it persists across responses, so a response without its own To
     * writes under the previous recipient, or under null before any To is read.
     */
    private String mTo;
    private HashMap<String, String> mRecipientAvailabilityMap = new HashMap<String,String>();

    public RecipientStatusQueryParser(InputStream in) throws IOException {
        super(in);
    }

    public boolean parse() throws IOException {

        // Any other root tag aborts with an IOException before anything is stored.
        if (nextTag(EVENT_DOCUMENT_START) != TAG_RESOLVE_RECIPIENTS) {
            throw new IOException();
        }

        while (nextTag(EVENT_DOCUMENT_START) != EVENT_DONE) {
            if (tag == TAG_STATUS) {
                String status = getValue();
                // A top-level status other than "1" fails the whole parse, but entries written by
                // earlier responses stay in the map.
                if (!"1".equals(status)) {
                    LogUtils.error("RecipientStatusQueryParser", "ResolveRecipients command has failed status = " + status);
                    return false;
                }
            } else if (tag == TAG_RESPONSE) {
                parseResponse();
            } else {
                skipTag();
            }
        }

        return true;
    }

    private void parseResponse() throws IOException {
        while (nextTag(TAG_RESPONSE) != EVENT_END) {
            if (tag == TAG_TO) {
                mTo = getValue();
            } else if (tag == TAG_STATUS) {
                String status = getValue();
                if (!"1".equalsIgnoreCase(status)) {
                    // A failed per-recipient status stores the fixed not-available value; a later
                    // MergedFreeBusy for the same To would overwrite it.
                    mRecipientAvailabilityMap.put(mTo, AVAILABILITY_NOT_AVAILABLE);
                    continue;
                }
            } else if (tag == TAG_RECIPIENT) {
                parseStore();
            } else {
                skipTag();
            }
        }
    }

    private void parseStore() throws IOException {
        while (nextTag(TAG_RECIPIENT) != EVENT_END) {
            // Type, display name and e-mail address are read but not used
            if (tag == TAG_TYPE) {
                getValue();
            } else if (tag == TAG_DISPLAY_NAME) {
                getValue();
            } else if (tag == TAG_EMAIL_ADDRESS) {
                getValue();
            } else if (tag == TAG_AVAILABILITY) {
                getRecipientAvailStatus();
            } else {
                skipTag();
            }
        }
    }

    private void getRecipientAvailStatus() throws IOException {
        while (nextTag(TAG_AVAILABILITY) != EVENT_END) {
            if (tag == TAG_STATUS) {
                LogUtils.debug("RecipientStatusQueryParser", "getRecipientAvailStatus the tag is RECIPIENTS_STATUS");
            } else if (tag == TAG_MERGED_FREE_BUSY) {
                // The merged free/busy string is stored unchanged, replacing any earlier value for
                // mTo.
                String status = getValue();
                resolveFreeBusyStatus(status);
            } else {
                skipTag();
            }
        }
    }

    private void resolveFreeBusyStatus(String status) {
        mRecipientAvailabilityMap.put(mTo, status);
    }

    public HashMap<String, String> getRecipientStatusMap() {
        // Returns the map field itself, so callers see and share any later changes.
        return mRecipientAvailabilityMap;
    }


}
