// Stands in for the vendor's app-connect SDK: its AGConnectOptions implementation (obfuscated name
// kept, as AGConnectOptionsBuilder names it).
package com.huawei.agconnect.config.a;

import android.content.Context;

import com.huawei.agconnect.AGCRoutePolicy;
import com.huawei.agconnect.AGConnectOptions;
import com.huawei.agconnect.core.Service;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only stores its arguments and never reads the input stream, unlike the SDK, whose options load
 * their configuration from it.
 */
public class b implements AGConnectOptions {
    private final Context context;
    private final String packageName;
    private final AGCRoutePolicy routePolicy;
    private final InputStream inputStream;
    private final Map<String, String> customConfig;
    private final List<Service> customServices;
    private final String subAppId;

    public b(Context context, String packageName, AGCRoutePolicy routePolicy, InputStream inputStream,
            Map<String, String> customConfig, List<Service> customServices, String subAppId) {
        this.context = context;
        this.packageName = packageName;
        this.routePolicy = routePolicy;
        this.inputStream = inputStream;
        this.customConfig = new HashMap<>(customConfig);
        this.customServices = customServices;
        this.subAppId = subAppId;
    }
}
