// Stands in for the device vendor's framework ActivityManagerEx: a device without vendor multi-window modes.
package com.huawei.android.app;

import android.app.Activity;

public class ActivityManagerEx {
    /** A device without vendor window modes: every activity is in the normal (0) mode. */
    public static int getActivityWindowMode(Activity activity) {
        return 0;
    }
}
