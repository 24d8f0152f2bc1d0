package com.huawei.hms.network.networkkit.api;

/**
 * Sets the account's birthday (SetBirthdayRequest).
 */
public class q2 extends SetBirthdayRequest {
    public q2(String transId, String birthDate, String accessToken, String countryCode, String userId, String siteDomain) {
        super(transId, birthDate, accessToken, countryCode, userId, siteDomain);
    }
}
