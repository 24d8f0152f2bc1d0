// Stands in for the vendor's security SDK (KFS): its base checked exception.
package com.huawei.wisesecurity.kfs.exception;

public class KfsException extends Exception {
    public KfsException(String message) {
        super(message);
    }

    public KfsException(String message, Throwable cause) {
        super(message, cause);
    }
}
