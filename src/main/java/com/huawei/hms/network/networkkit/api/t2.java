package com.huawei.hms.network.networkkit.api;

/**
 * Sets the mailbox status (SetMailStatusRequest).
 */
public class t2 extends SetMailStatusRequest {
    public t2(String status, String accessToken, String countryCode, String siteDomain) {
        super(status, accessToken, countryCode, siteDomain);
    }
}
