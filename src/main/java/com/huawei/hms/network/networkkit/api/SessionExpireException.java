package com.huawei.hms.network.networkkit.api;

/**
 * Thrown when a request needs the login session cookie and none is left; a request failing with it
 * is reported with code 3009.
 */
public class SessionExpireException extends ApiException2 {
    private static final long serialVersionUID = 1L;

    public SessionExpireException(String message) {
        super(message);
    }
}
