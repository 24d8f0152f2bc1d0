// Stands in for the device vendor's framework NoExtAPIException (an extension API missing on this device).
package com.huawei.android.util;

public class NoExtAPIException extends RuntimeException {
    public NoExtAPIException(String message) {
        super(message);
    }
}
