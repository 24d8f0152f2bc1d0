package com.huawei.hms.network.networkkit.api;

import android.content.Context;

/**
 * Request and device helpers (BaseUtil).
 */
public class v0 extends BaseUtil {
    /**
     * A new transaction id.
     */
    public static String a() {
        return randomUuid();
    }

    /**
     * The id this installation sends as its client id.
     */
    public static String a(Context context) {
        return AppSpPreferences.getInstance().getUuid();
    }

    /**
     * The client version sent as cVersion.
     */
    public static String b(Context context) {
        return getPetalMailVersion(context);
    }

    public static boolean i(Context context) {
        return isPortrait(context);
    }

    public static boolean j(Context context) {
        return isNetworkAvailable(context);
    }
}
