package com.huawei.hms.network.networkkit.api;

/**
 * Queries the mail agreement state (QueryMailAgreementRequest).
 */
public class z1 extends QueryMailAgreementRequest {
    public z1(String accessToken, String countryCode, String siteDomain) {
        super(accessToken, countryCode, siteDomain);
    }
}
