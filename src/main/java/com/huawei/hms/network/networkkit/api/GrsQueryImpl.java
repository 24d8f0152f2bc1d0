/*
 * Resolves a URL for a service name and key through a GrsClient built on each call from the given
 * country and the app context. It returns the empty string when the client throws a
 * RuntimeException.
 */
package com.huawei.hms.network.networkkit.api;

import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.hms.framework.network.grs.GrsClient;

public class GrsQueryImpl implements StringTransformer {
    GrsQueryImpl() {
    }

    @Override
    public String transform(String serCountry, String serviceName, String key) {
        NetworkLogger.logInfo("GRSApiImpl", "enter syncQueryGRS", true);
        String url = "";
        // A null service name or key is rejected with IllegalArgumentException, while a null
        // country is passed through as given.
        if (serviceName != null && key != null) {
            GrsBaseInfo grsBaseInfo = new GrsBaseInfo();
            grsBaseInfo.setSerCountry(serCountry);
            grsBaseInfo.setAppName("com.huawei.petalmail");
            GrsClient grsClient = new GrsClient(AppContextHolder.getInstance().getContext(), grsBaseInfo);

            try {
                url = grsClient.synGetGrsUrl(serviceName, key);
            } catch (RuntimeException e) {
                NetworkLogger.logError("GRSApiImpl", "GRS get url exception", true);
            }

            return url;
        } else {
            throw new IllegalArgumentException("params, service, key must not be null");
        }
    }
}
