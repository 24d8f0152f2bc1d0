package com.android.emailcommon.mail;

import java.util.ArrayList;

/**
 * What to fetch for a list of messages: any of the Items, and/or single parts, whose bodies are
 * then fetched.
 */
public class FetchProfile extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public enum Item {
        /** Flags of the message. */
        FLAGS,
        /** Headers needed to list the message: subject, from, date, etc., and its size. */
        ENVELOPE,
        /** The MIME structure, with no body content. */
        STRUCTURE,
        /** The whole body. */
        BODY
    }

    /** The first single part asked for, or null. */
    public Part getFirstPart() {
        for (Object o : this) {
            if (o instanceof Part) {
                return (Part) o;
            }
        }
        return null;
    }
}
