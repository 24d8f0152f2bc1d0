package com.android.emailcommon.mail;

/** Message flags kept by the stores; X_ flags are local. */
public enum Flag {
    DELETED, SEEN, ANSWERED, FLAGGED, DRAFT, RECENT,
    /** The message's content was only partly downloaded. */
    X_DOWNLOADED_PARTIAL,
    /** The message was downloaded in full. */
    X_DOWNLOADED_FULL
}
