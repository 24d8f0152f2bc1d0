package com.android.exchange.eas;

/**
 * The message that an operation is to send can't be turned into a request.
 */
public class MessageInvalidException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageInvalidException(String message) {
        super(message);
    }
}
