// Stands in for the vendor's network framework common library: maps a network exception to an error code.
package com.huawei.hms.framework.common;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public final class ExceptionCode {
    private static final int NETWORK_IO_EXCEPTION = 10000802;
    private static final int CONNECT_FAILED = 10000803;
    private static final int SOCKET_TIMEOUT = 10000600;
    private static final int INTERRUPT_EXCEPTION = 10000700;
    private static final int UNABLE_TO_RESOLVE_HOST = 10000300;
    private static final int SSL_EXCEPTION = 10000501;

    private ExceptionCode() {
    }

    public static int getErrorCodeFromException(Exception e) {
        if (e instanceof SocketTimeoutException) {
            return SOCKET_TIMEOUT;
        } else if (e instanceof InterruptedIOException) {
            return INTERRUPT_EXCEPTION;
        } else if (e instanceof UnknownHostException) {
            return UNABLE_TO_RESOLVE_HOST;
        } else if (e instanceof SSLException) {
            return SSL_EXCEPTION;
        } else if (e instanceof ConnectException) {
            return CONNECT_FAILED;
        }
        return NETWORK_IO_EXCEPTION;
    }
}
