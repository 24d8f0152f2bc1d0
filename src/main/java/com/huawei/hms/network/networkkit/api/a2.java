package com.huawei.hms.network.networkkit.api;

import android.os.Bundle;

/**
 * Queries the mailbox status (QueryMailStatusRequest).
 */
public class a2 extends QueryMailStatusRequest {
    public a2(String queryItem, String accessToken, String countryCode, String siteDomain) {
        super(queryItem, accessToken, countryCode, siteDomain);
    }

    /**
     * The result bundle of the request.
     */
    public Bundle j() {
        return getRequestBundle();
    }
}
