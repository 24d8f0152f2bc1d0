/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.huawei.haf.common.exception;

public class HafException extends Exception {
    private static final long serialVersionUID = 532712113716456762L;

    public HafException(String message) {
        super(message);
    }
}
