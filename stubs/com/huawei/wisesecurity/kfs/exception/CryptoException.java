// Stands in for the vendor's security SDK (KFS): a failed cipher, digest, signature or key operation.
package com.huawei.wisesecurity.kfs.exception;

public class CryptoException extends KfsException {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
