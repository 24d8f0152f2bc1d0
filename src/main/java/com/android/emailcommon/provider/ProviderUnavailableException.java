package com.android.emailcommon.provider;

/** Thrown when the email provider answers a query with no cursor at all. */
public class ProviderUnavailableException extends RuntimeException {
    public ProviderUnavailableException() {
        super();
    }
}
