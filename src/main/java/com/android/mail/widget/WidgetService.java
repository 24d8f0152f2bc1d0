package com.android.mail.widget;

import android.content.Context;
import android.provider.Settings;

/** The conversation widget's service side. */
public final class WidgetService {
    /** Secure setting listing the packages that the app lock protects. */
    private static final String APP_LOCK_PACKAGES = "app_lock_func_status";

    private WidgetService() {
    }

    /** Whether the device's app lock protects this app, so widgets hide mail content. */
    public static boolean isAppLocked(Context context) {
        String locked = Settings.Secure.getString(context.getContentResolver(), APP_LOCK_PACKAGES);
        return locked != null && locked.contains(context.getPackageName());
    }
}
