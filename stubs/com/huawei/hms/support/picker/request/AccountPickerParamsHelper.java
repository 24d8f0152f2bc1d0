// Stands in for the vendor's account picker SDK: builds AccountPickerParams.
package com.huawei.hms.support.picker.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.List;

public class AccountPickerParamsHelper {
    private final AccountPickerParams params = new AccountPickerParams();

    public AccountPickerParamsHelper setRedirecturl(String redirectUrl) {
        params.redirectUrl = redirectUrl;
        return this;
    }

    public AccountPickerParamsHelper setAuthorizationCode() {
        params.authorizationCode = true;
        return this;
    }

    public AccountPickerParamsHelper setProfile() {
        params.profile = true;
        return this;
    }

    public AccountPickerParamsHelper setScopeList(List<Scope> scopes) {
        params.scopes.clear();
        if (scopes != null) {
            params.scopes.addAll(scopes);
        }
        return this;
    }

    public AccountPickerParamsHelper setDeviceInfo(String deviceInfo) {
        params.deviceInfo = deviceInfo;
        return this;
    }

    public AccountPickerParamsHelper setLoginUrl(String loginUrl) {
        params.loginUrl = loginUrl;
        return this;
    }

    public AccountPickerParams createParams() {
        return params;
    }
}
