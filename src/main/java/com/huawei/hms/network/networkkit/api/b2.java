package com.huawei.hms.network.networkkit.api;

import android.os.Bundle;

/**
 * Fetches the client configuration, which carries the account picker rule (GetClientCfgRequest).
 */
public class b2 extends GetClientCfgRequest {
    public b2(String countryCode, String transId) {
        super(countryCode, ClientCfgSp.getInstance().getDataVer(0L), transId);
    }

    /**
     * The result bundle of the request.
     */
    public Bundle j() {
        return getRequestBundle();
    }
}
