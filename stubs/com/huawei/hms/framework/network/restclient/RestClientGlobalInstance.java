// Stands in for the vendor's REST client global set-up: keeps the application context for the
// network framework (ContextHolder).
package com.huawei.hms.framework.network.restclient;

import android.content.Context;

import com.huawei.hms.framework.common.ContextHolder;

public final class RestClientGlobalInstance {
    private static final RestClientGlobalInstance INSTANCE = new RestClientGlobalInstance();

    private RestClientGlobalInstance() {
    }

    public static RestClientGlobalInstance getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        ContextHolder.setAppContext(context);
    }
}
