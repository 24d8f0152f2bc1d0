/*
 * Keeps one AGConnectApp per package name in a static map guarded by a lock object. The Context
 * overload prefers the application context, stores its package name in a static field, and then
 * calls the package-name overload. That overload creates and caches an instance on the first
 * request for a package and returns the cached one after that.
 */
package com.huawei.agconnect.config.a;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.agconnect.AGConnectApp;
import com.huawei.agconnect.config.AGConnectServicesConfig;

import java.util.HashMap;
import java.util.Map;

public class a extends AGConnectApp {
    /**
     * Cache keyed by package name; nothing here removes entries, so repeated calls for a package
     * return the same instance.
     */
    private static final Map<String, AGConnectApp> a = new HashMap<String, AGConnectApp>();
    private static final Object b = new Object();
    private static String c;

    /**
     * Get the {@link AGConnectApp} instance for the package of the given context.
     */
    public static AGConnectApp a(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            context = applicationContext;
        }

        c = context.getPackageName();
        return a(context, c);
    }

    public static AGConnectApp a(Context context, String packageName) {
        // Both null and "" are rejected here, before the lock is taken.
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("packageName can not be empty");
        }

        // Lookup and insert share one lock, so two threads asking for the same new package cannot
        // both create an instance.
        synchronized (b) {
            final AGConnectApp app = a.get(packageName);
            if (app != null) {
                return app;
            }

            // first request for this package: create and cache an instance
            final a appCache = new a(context, packageName);
            a.put(packageName, appCache);
            return appCache;
        }

    }

    private a(Context context, String packageName) {

        AGConnectServicesConfig.fromContext(context, packageName);


    }
}
