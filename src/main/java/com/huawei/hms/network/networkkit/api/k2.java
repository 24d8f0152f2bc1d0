package com.huawei.hms.network.networkkit.api;

/**
 * Signs the account out (AccountLogoutHttpRequest).
 */
public class k2 extends AccountLogoutHttpRequest {
    public k2(String transId, String userId, String authorization, String countryCode, String regionCode) {
        super(transId, userId, authorization, countryCode, regionCode);
    }
}
