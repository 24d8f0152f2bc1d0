// Stands in for the vendor's app framework (HAF) common helpers.
package com.huawei.haf.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.huawei.haf.application.BaseApplication;

public final class CommonUtils {
    private CommonUtils() {
    }

    public static int getInteger(String value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static ActivityManager getActivityManager() {
        Context context = BaseApplication.getAppContext();
        return context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }
}
