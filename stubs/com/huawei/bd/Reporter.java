// Stands in for the device vendor's big-data Reporter: a device without that service sends nothing.
package com.huawei.bd;

import android.content.Context;

public class Reporter {
    /** Returns whether the event went out: never, on this device. */
    public static boolean e(Context context, int eventId, String eventValues) {
        return false;
    }
}
