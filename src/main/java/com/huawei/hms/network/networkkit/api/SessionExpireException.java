package com.huawei.hms.network.networkkit.api;

/**
 * Thrown when a request needs the login session cookie and none is left.
 */
public class SessionExpireException extends q {
    private static final long serialVersionUID = 1L;

    public SessionExpireException(String message) {
        super(message);
    }
}
