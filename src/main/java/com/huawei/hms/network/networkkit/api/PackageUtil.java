/*
 * Static helpers that read the app's own package data from PackageManager and track the calling
 * app's package. getVersionName and getPackageName look up the context's own package. They return
 * "" for a null context, a null manager, an unknown package or a null field.
 * getActivityPackageName also stores the caller's package in AppSpPreferences. isPetalMail uses
 * that stored name when the context's own name is empty.
 */
package com.huawei.hms.network.networkkit.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class PackageUtil {
    public static String getActivityPackageName(Activity activity) {
        String packageName = CommonUtils2.getCallingPackageName(activity);
        AppSpPreferences.getInstance().setCallingPackageName(packageName);
        NetworkLogger.logInfo("PackageUtil", " packageName = " + packageName, true);
        return packageName;
    }

    public static String getVersionName(Context context) {
        if (context == null) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return "";
        }
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                PackageManager.GET_CONFIGURATIONS);
            if (null != packageInfo) {
                return null != packageInfo.versionName ? packageInfo.versionName : "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            NetworkLogger.logError("PackageUtil", "An error occurred" + e.getMessage(), true);
        }
        return "";
    }

    public static boolean isPetalMail() {
        String callingPkgName = getPackageName(AppContextHolder.getInstance().getContext());
        if (TextUtils.isEmpty(callingPkgName)) {
            callingPkgName = AppSpPreferences.getInstance().getCallingPackageName();
        }
        // The comparison ignores case, and a null or empty name never matches.
        return "com.huawei.petalmail".equalsIgnoreCase(callingPkgName);
    }

    public static String getPackageName(Context context) {
        if (context == null) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return "";
        }
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            if (null != packageInfo) {
                return null != packageInfo.packageName ? packageInfo.packageName : "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            NetworkLogger.logError("PackageUtil", "An error occurred" + e.getMessage(), true);
        }
        return "";
    }
}
