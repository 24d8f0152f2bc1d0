package com.android.emailcommon.mail;

/** Message flags kept by the stores. */
public enum Flag {
    DELETED, SEEN, ANSWERED, FLAGGED
}
