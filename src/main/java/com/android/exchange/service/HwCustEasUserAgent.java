/*
 * Default hook whose getUserCustomAgent returns the supplied user agent unchanged.
 */
package com.android.exchange.service;

public class HwCustEasUserAgent {
    public String getUserCustomAgent(String userAgent) {
        return userAgent;
    }
}
