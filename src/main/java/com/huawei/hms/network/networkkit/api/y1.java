package com.huawei.hms.network.networkkit.api;

/**
 * Fetches the client configuration (GetClientCfgRequest).
 */
public class y1 extends GetClientCfgRequest {
    public y1(String countryCode, long dataVersion, String transId) {
        super(countryCode, dataVersion, transId);
    }
}
