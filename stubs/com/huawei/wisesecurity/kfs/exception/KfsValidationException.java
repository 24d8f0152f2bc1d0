// Stands in for the vendor's security SDK (KFS): a field that breaks its validation annotation.
package com.huawei.wisesecurity.kfs.exception;

public class KfsValidationException extends KfsException {
    public KfsValidationException(String message) {
        super(message);
    }
}
