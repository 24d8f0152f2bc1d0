/*
 * Unchecked exception that carries only a message, so callers need no throws clause.
 */
package com.huawei.haf.common.exception;

public class HafRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1517649262032042140L;

    public HafRuntimeException(String message) {
        super(message);
    }
}
