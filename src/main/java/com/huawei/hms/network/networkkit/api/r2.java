package com.huawei.hms.network.networkkit.api;

/**
 * Sets the account's mail address (CheckEmailAddressUseCase2).
 */
public class r2 extends CheckEmailAddressUseCase2 {
    public r2(String accessToken, long expireTime, String mailAddress, String countryCode, String siteDomain) {
        super(accessToken, expireTime, mailAddress, countryCode, siteDomain);
    }
}
