// Stands in for the vendor's network framework common library: holds the application context.
package com.huawei.hms.framework.common;

import android.content.Context;

public final class ContextHolder {
    private static volatile Context appContext;

    private ContextHolder() {
    }

    public static void setAppContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        }
    }

    public static Context getAppContext() {
        return appContext;
    }
}
