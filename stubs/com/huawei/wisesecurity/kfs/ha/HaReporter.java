// Stands in for the vendor's security SDK (KFS) analytics reporter; analytics stand-in that only logs.
package com.huawei.wisesecurity.kfs.ha;

import android.content.Context;
import android.util.Log;

import com.huawei.wisesecurity.kfs.ha.message.ReportMsgBuilder;

public class HaReporter {
    private final String serviceTag;
    private final String logTag;
    private boolean enabled = true;

    public HaReporter(String serviceTag, String logTag) {
        this.serviceTag = serviceTag;
        this.logTag = logTag;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void onEvent(Context context, ReportMsgBuilder msgBuilder) {
        if (enabled && msgBuilder != null) {
            Log.d(logTag, serviceTag + " " + msgBuilder.getEventId() + " " + msgBuilder.build());
        }
    }
}
