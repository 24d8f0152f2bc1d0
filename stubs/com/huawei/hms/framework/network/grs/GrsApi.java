// Stands in for the vendor's route service SDK (GRS) static API, over one GrsClient.
package com.huawei.hms.framework.network.grs;

import android.content.Context;

public final class GrsApi {
    private static GrsClient client;

    private GrsApi() {
    }

    public static synchronized int grsSdkInit(Context context, GrsBaseInfo baseInfo) {
        client = new GrsClient(context, baseInfo);
        return 0;
    }

    public static synchronized String synGetGrsUrl(String serviceName, String key) {
        return client == null ? "" : client.synGetGrsUrl(serviceName, key);
    }
}
