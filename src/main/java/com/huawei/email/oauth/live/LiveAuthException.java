package com.huawei.email.oauth.live;

/**
 * This Exception is a general exception class.
 *
 **/
public class LiveAuthException extends Exception {

    /**
     * Keep this value unchanged as long as the serialized form stays compatible.
     */
    private static final long serialVersionUID = 3368677530670470856L;

    /**
     * Package-private, so only code in this package can create the exception.
     */
    LiveAuthException(String msg) {
        super(msg);
    }

    LiveAuthException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
