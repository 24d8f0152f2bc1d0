/*
 * Checked exception that carries only a message string.
 */
package com.huawei.hms.network.networkkit.api;

/**
 * 账号异常类
 *
 */
public class MailAccountException extends Exception {
    public MailAccountException(String message) {
        super(message);
    }
}
