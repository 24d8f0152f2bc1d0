// Stands in for the vendor's network framework utilities: the HTTP User-Agent of this app.
package com.huawei.hms.framework.network.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class HttpUtils {
    private HttpUtils() {
    }

    public static String getAgent(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        return context.getPackageName() + "/" + version + " (Linux; Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + ")";
    }
}
