/*
 * Defines a result whose data part carries one auth-code string, read through getAuthCode.
 */
package com.huawei.email.activity.authcode.netease.model;

public class SetImapConfigResult extends NetEaseBaseResult<SetImapConfigResult.AuthCodeInfo> {

    public static class AuthCodeInfo {

        private String authCode;

        public String getAuthCode() {
            return authCode;
        }
    }

}
