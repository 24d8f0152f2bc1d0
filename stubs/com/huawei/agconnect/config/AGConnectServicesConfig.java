// Stands in for the vendor's app-connect SDK: the services configuration of one package.
package com.huawei.agconnect.config;

import android.content.Context;

public final class AGConnectServicesConfig {
    private final Context context;
    private final String packageName;

    private AGConnectServicesConfig(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    public static AGConnectServicesConfig fromContext(Context context, String packageName) {
        return new AGConnectServicesConfig(context, packageName);
    }
}
