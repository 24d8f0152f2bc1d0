package com.huawei.hms.network.networkkit.api;

/**
 * Signs or revokes the mail agreement (SetMailAgreementRequest).
 */
public class s2 extends SetMailAgreementRequest {
    public s2(int agreementType, int agreementState, String accessToken, String countryCode) {
        super(agreementType, agreementState, accessToken, countryCode);
    }
}
