/*
 * A checked exception for mail-layer failures that carries an integer type code and an optional
 * data object alongside the usual message and cause. The constructors chain so that each one sets
 * the type, and those that take no type use UNSPECIFIED_EXCEPTION. A cause and data never come
 * together: the cause-taking constructor leaves the data null, and the data-taking one passes no
 * cause. Callers read the code with getExceptionType, decide whether to show the sign-in failure
 * text with isShowAuthFailedMessage, and turn a code into a readable name for logs with
 * getExceptionString.
 */
package com.android.emailcommon.mail;

/**
 * A mail-layer failure. The exception type says what went wrong; optional data carries details
 * such as the unsupported policies.
 */
public class MessagingException extends Exception {
    public static final long serialVersionUID = -1;

    /**
     * NO_ERROR is -1, so it sits outside the non-negative type codes and never equals
     * UNSPECIFIED_EXCEPTION (0). The listed codes run from 0 to 17 and then 23.
     */
    public static final int NO_ERROR = -1;
    public static final int UNSPECIFIED_EXCEPTION = 0;
    public static final int IOERROR = 1;
    public static final int TLS_REQUIRED = 2;
    public static final int AUTH_REQUIRED = 3;
    public static final int GENERAL_SECURITY = 4;
    public static final int AUTHENTICATION_FAILED = 5;
    public static final int DUPLICATE_ACCOUNT = 6;
    public static final int SECURITY_POLICIES_REQUIRED = 7;
    public static final int SECURITY_POLICIES_UNSUPPORTED = 8;
    public static final int PROTOCOL_VERSION_UNSUPPORTED = 9;
    public static final int CERTIFICATE_VALIDATION_ERROR = 10;
    public static final int AUTODISCOVER_AUTHENTICATION_FAILED = 11;
    public static final int AUTODISCOVER_AUTHENTICATION_RESULT = 12;
    public static final int AUTHENTICATION_FAILED_OR_SERVER_ERROR = 13;
    public static final int ACCESS_DENIED = 14;
    public static final int ATTACHMENT_NOT_FOUND = 15;
    public static final int CLIENT_CERTIFICATE_REQUIRED = 16;
    public static final int CLIENT_CERTIFICATE_ERROR = 17;
    public static final int SMIME_ENCRYPTION_ERROR = 23;

    /**
     * Set once in a constructor. No setter is declared here, so a subclass is the only other
     * writer.
     */
    protected int mExceptionType;
    /**
     * A free-form payload whose meaning depends on the type, and callers must cast it themselves.
     * It is non-null only when the (int, String, Object) constructor receives a non-null value,
     * because every other constructor either passes null to it or never sets it.
     */
    protected Object mExceptionData;

    public MessagingException(String message, Throwable throwable) {
        this(UNSPECIFIED_EXCEPTION, message, throwable);
    }

    public MessagingException(int exceptionType, String message, Throwable throwable) {
        // The cause goes to Exception's constructor, so getCause returns it and stack traces show
        // it.
        super(message, throwable);
        mExceptionType = exceptionType;
    }

    public MessagingException(String message) {
        this(UNSPECIFIED_EXCEPTION, message);
    }

    public MessagingException(int exceptionType) {
        // Without the Object cast, a bare null would bind to the more specific (int, String,
        // Throwable) overload instead of the data constructor.
        this(exceptionType, null, (Object) null);
    }

    public MessagingException(int exceptionType, String message) {
        this(exceptionType, message, (Object) null);
    }

    public MessagingException(int exceptionType, String message, Object data) {
        // This path records no cause, so getCause returns null here.
        super(message);
        mExceptionType = exceptionType;
        mExceptionData = data;
    }

    public int getExceptionType() {
        return mExceptionType;
    }

    public Object getExceptionData() {
        return mExceptionData;
    }

    /** An authentication failure gets the dedicated sign-in message; on EAS so does 13. */
    public boolean isShowAuthFailedMessage(boolean isEas) {
        // Example: AUTHENTICATION_FAILED (5) and AUTODISCOVER_AUTHENTICATION_FAILED (11) return
        // true for any protocol. AUTHENTICATION_FAILED_OR_SERVER_ERROR (13) returns true only when
        // isEas is true, and every other code returns false.
        return mExceptionType == AUTHENTICATION_FAILED
                || mExceptionType == AUTODISCOVER_AUTHENTICATION_FAILED
                || (isEas && mExceptionType == AUTHENTICATION_FAILED_OR_SERVER_ERROR);
    }

    /**
     * Turns a type code into its constant's name for logs. A code with no constant falls to the
     * default branch, so 18 comes back as UNKNOWN(18).
     */
    public static String getExceptionString(int type) {
        switch (type) {
            case NO_ERROR: return "NO_ERROR";
            case UNSPECIFIED_EXCEPTION: return "UNSPECIFIED_EXCEPTION";
            case IOERROR: return "IOERROR";
            case TLS_REQUIRED: return "TLS_REQUIRED";
            case AUTH_REQUIRED: return "AUTH_REQUIRED";
            case GENERAL_SECURITY: return "GENERAL_SECURITY";
            case AUTHENTICATION_FAILED: return "AUTHENTICATION_FAILED";
            case DUPLICATE_ACCOUNT: return "DUPLICATE_ACCOUNT";
            case SECURITY_POLICIES_REQUIRED: return "SECURITY_POLICIES_REQUIRED";
            case SECURITY_POLICIES_UNSUPPORTED: return "SECURITY_POLICIES_UNSUPPORTED";
            case PROTOCOL_VERSION_UNSUPPORTED: return "PROTOCOL_VERSION_UNSUPPORTED";
            case CERTIFICATE_VALIDATION_ERROR: return "CERTIFICATE_VALIDATION_ERROR";
            case AUTODISCOVER_AUTHENTICATION_FAILED: return "AUTODISCOVER_AUTHENTICATION_FAILED";
            case AUTODISCOVER_AUTHENTICATION_RESULT: return "AUTODISCOVER_AUTHENTICATION_RESULT";
            case AUTHENTICATION_FAILED_OR_SERVER_ERROR: return "AUTHENTICATION_FAILED_OR_SERVER_ERROR";
            case ACCESS_DENIED: return "ACCESS_DENIED";
            case ATTACHMENT_NOT_FOUND: return "ATTACHMENT_NOT_FOUND";
            case CLIENT_CERTIFICATE_REQUIRED: return "CLIENT_CERTIFICATE_REQUIRED";
            case CLIENT_CERTIFICATE_ERROR: return "CLIENT_CERTIFICATE_ERROR";
            case SMIME_ENCRYPTION_ERROR: return "SMIME_ENCRYPTION_ERROR";
            default: return "UNKNOWN(" + type + ")";
        }
    }
}
