/*
 * Result wrapper whose data payload holds a single auth code string, read through getAuthCode.
 */
package com.huawei.email.activity.authcode.netease.model;

public class CreateAuthCodeResult extends NetEaseBaseResult<CreateAuthCodeResult.AuthCodeInfo> {

    public static class AuthCodeInfo {
        private String authCode;

        public String getAuthCode() {
            return authCode;
        }
    }

}
