/*
 * Keeps process-wide static copies of the application context, package name and a lazily read
 * version name, and tracks foreground activities through an ActivityMonitor. setBaseContext fills
 * these statics from attachBaseContext, and every getter only reads them, so the getters return
 * null until it has run.
 */
package com.huawei.haf.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import com.huawei.haf.common.log.LogUtil;

public class BaseApplication extends Application {
    private static Context sAppContext;
    private static String sAppPackageName;
    private static String sAppVersionName;
    private static ActivityMonitor sActivityMonitor;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install loads the secondary dex files before any other setup runs.
        MultiDex.install(this);
        setBaseContext(this);
    }

    public static void setBaseContext(@NonNull Context appContext) {
        sAppContext = appContext;
        sAppPackageName = appContext.getPackageName();
        // Lifecycle callbacks can only be registered on an Application, so for any other context
        // the monitor stays unset and isRunningForeground returns false.
        if (appContext instanceof Application) {
            sActivityMonitor = new ActivityMonitor();
            ((Application) appContext).registerActivityLifecycleCallbacks(sActivityMonitor);
        }
        LogUtil.i("HAF_BaseApplication", "AppType = ", sAppPackageName);
    }

    @NonNull
    public static Context getAppContext() {
        return sAppContext;
    }

    @NonNull
    public static String getAppPackageName() {
        return sAppPackageName;
    }

    @NonNull
    public static String getAppVersionName() {
        if (TextUtils.isEmpty(sAppVersionName)) {
            String versionName = getVersionName();
            if (TextUtils.isEmpty(versionName)) {
                return "1.0.0.0";
            }
            sAppVersionName = versionName;
        }
        return sAppVersionName;
    }

    public static boolean isRunningForeground() {
        ActivityMonitor monitor = sActivityMonitor;
        return monitor != null && monitor.getForegroundActivities() != 0;
    }

    private static String getVersionName() {
        String versionName = null;
        try {
            // A NameNotFoundException is logged and leaves null, which getAppVersionName replaces
            // with its default.
            versionName = sAppContext.getPackageManager().getPackageInfo(sAppPackageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            LogUtil.w("HAF_BaseApplication", "getVersionName() ex=", LogUtil.toString(ex));
        }
        return versionName;
    }
}
