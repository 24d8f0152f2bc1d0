// Stands in for the vendor's account picker SDK: the parameters of a picker sign-in.
package com.huawei.hms.support.picker.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.ArrayList;
import java.util.List;

public class AccountPickerParams {
    String redirectUrl;
    String loginUrl;
    String deviceInfo;
    boolean authorizationCode;
    boolean profile;
    final List<Scope> scopes = new ArrayList<>();

    AccountPickerParams() {
    }
}
