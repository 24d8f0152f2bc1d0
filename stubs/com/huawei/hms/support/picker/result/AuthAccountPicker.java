// Stands in for the vendor's account picker SDK: the account that a picker sign-in returns.
package com.huawei.hms.support.picker.result;

public class AuthAccountPicker {
    private final String authorizationCode;
    private final int accountAttr;

    public AuthAccountPicker(String authorizationCode, int accountAttr) {
        this.authorizationCode = authorizationCode;
        this.accountAttr = accountAttr;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public int getAccountAttr() {
        return accountAttr;
    }
}
