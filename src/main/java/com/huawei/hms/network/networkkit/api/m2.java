package com.huawei.hms.network.networkkit.api;

import android.os.Bundle;

/**
 * Fetches the supported countries (CountrySupportHttpRequest).
 */
public class m2 extends CountrySupportHttpRequest {
    public m2(String transId, long dataVersion, String countryCode, String regionCode) {
        super(transId, dataVersion, countryCode, regionCode);
    }

    /**
     * The result bundle of the request.
     */
    public Bundle j() {
        return getRequestBundle();
    }
}
