package com.huawei.hms.network.networkkit.api;

/**
 * Base of the errors that mean the login session is gone; a request failing with one is reported
 * with code 3009.
 */
public class q extends ApiException2 {
    private static final long serialVersionUID = 1L;

    public q(String message) {
        super(message);
    }
}
