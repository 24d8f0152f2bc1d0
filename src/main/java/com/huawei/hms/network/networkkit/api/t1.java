package com.huawei.hms.network.networkkit.api;

import android.app.Activity;
import android.content.Context;

/**
 * Window helpers (WindowUtil).
 */
public class t1 extends WindowUtil {
    public static int a(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * Keeps the window's content out of screenshots and the recent-apps preview.
     */
    public static void b(Activity activity) {
        setSecureWindow(activity);
    }
}
