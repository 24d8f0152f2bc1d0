/*
 * Holds the mail address for silent sign-in; it is set once by the constructor and only read
 * afterwards.
 */
package com.huawei.mail.api.request;

/**
 * 静默登录接口API的入参。
 */
public class SilentSignInRequest {
    // 设置要静默登录的邮箱。
    private String mailAddress;

    public SilentSignInRequest(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public String getMailAddress() {
        return mailAddress;
    }
}
