package com.android.email.mail.store.imap;

/** A response line: tagged, untagged ("*") or a continuation request ("+"). */
public class ImapResponse extends ImapList {
    private final String mTag;
    private final boolean mIsContinuationRequest;

    ImapResponse(String tag, boolean isContinuationRequest) {
        mTag = tag;
        mIsContinuationRequest = isContinuationRequest;
    }

    public static boolean isStatusResponse(String symbol) {
        return "OK".equalsIgnoreCase(symbol) || "NO".equalsIgnoreCase(symbol)
                || "BAD".equalsIgnoreCase(symbol) || "PREAUTH".equalsIgnoreCase(symbol)
                || "BYE".equalsIgnoreCase(symbol);
    }

    public boolean isTagged() {
        return mTag != null;
    }

    public String getTag() {
        return mTag;
    }

    public boolean isContinuationRequest() {
        return mIsContinuationRequest;
    }

    public boolean isOk() {
        return is(0, "OK");
    }

    public boolean isBye() {
        return is(0, "BYE");
    }

    /** An untagged response whose element index is key, e.g. (1, "EXISTS") for "* 3 EXISTS". */
    public boolean isDataResponse(int index, String key) {
        return !isTagged() && getStringOrEmpty(index).is(key);
    }

    /** The response code of a status response: the list in [...], or empty. */
    public ImapList getResponseCodeOrEmpty() {
        return getListOrEmpty(1);
    }

    /** The free text at the end of a status response. */
    public ImapString getStatusResponseTextOrEmpty() {
        return getElementOrNone(1) != null && getElementOrNone(1).isList()
                ? getStringOrEmpty(2) : getStringOrEmpty(1);
    }

    @Override
    public String toString() {
        String tag = mIsContinuationRequest ? "+" : mTag;
        return "#" + tag + "# " + super.toString();
    }
}
