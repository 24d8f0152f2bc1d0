package com.android.emailcommon;

import com.android.mail.utils.LogTag;

/**
 * {@link Logging} holds the log tag shared by the application.
 */
public class Logging {

    /** Log tag to be used throughout application.*/
    public static final String LOG_TAG = LogTag.getLogTag();

    /** Can not be instantiated */
    private Logging() {
        // Only holds a constant. Throwing blocks instantiation even through reflection.
        throw new UnsupportedOperationException();
    }
}
