/*
 * Signals a failed certificate check as a MessagingException whose type is always
 * CERTIFICATE_VALIDATION_ERROR, keeping the cause.
 */
package com.android.emailcommon.mail;

/** The server's certificate could not be validated. */
public class CertificateValidationException extends MessagingException {
    public static final long serialVersionUID = -1;

    public CertificateValidationException(String message, Throwable throwable) {
        super(MessagingException.CERTIFICATE_VALIDATION_ERROR, message, throwable);
    }
}
