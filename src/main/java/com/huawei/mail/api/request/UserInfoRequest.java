/*
 * Holds the mail address whose user attributes are requested; it is set at construction.
 */
package com.huawei.mail.api.request;

/**
 * 用户属性接口API的入参。
 */
public class UserInfoRequest {
    private String mailAddress;

    public UserInfoRequest(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public String getMailAddress() {
        return mailAddress;
    }
}
