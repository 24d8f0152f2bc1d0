/*
 * Holds the mail address to sign out; it is set at construction and there is no setter.
 */
package com.huawei.mail.api.request;

/**
 * 注销接口API的入参。
 */
public class SignOutRequest {
    // 设置需要注销的邮箱。
    private String mailAddress;

    public SignOutRequest(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public String getMailAddress() {
        return mailAddress;
    }
}
