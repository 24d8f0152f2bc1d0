// Stands in for the device vendor's framework HiViewEx (system event log): a device without that service.
package com.huawei.android.app;

import android.content.Context;

import com.huawei.android.util.NoExtAPIException;

public class HiViewEx {
    /** An event for the system log; this device keeps none. */
    public static final class HiEvent {
        final int mId;

        HiEvent(int id) {
            mId = id;
        }
    }

    public static HiEvent byContent(int eventId, Context context, String content) {
        return new HiEvent(eventId);
    }

    public static void report(HiEvent event) {
        throw new NoExtAPIException("HiView is not available on this device");
    }
}
