/*
 * Callbacks through which the login presenter reports results, asks for agreement, birthday or
 * mail address steps, and reaches the response it fills.
 */
package com.huawei.panshi.page.welcome;

import com.huawei.mail.api.response.PetalMailResponse;

public interface LoginWelcomeView {
    void onLoginSuccess();

    void onAgreementRequired(int agreementType);

    void showDialog(int titleId, int messageId, int buttonId);

    void onResignAgreement();

    void onCountryCodeReady(String countryCode);

    PetalMailResponse getMailResponse();

    void onLoginFailed();

    void onNeedBirthday();

    void onNeedMailAddress();
}
