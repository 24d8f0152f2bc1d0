// Stands in for the vendor's ID sign-in SDK analytics reporter; analytics stand-in that only logs.
package com.huawei.hwidauth.utils.report;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public final class EventReporter {
    private EventReporter() {
    }

    public static String generateEventId() {
        return UUID.randomUUID().toString();
    }

    public static String createTraceId() {
        return UUID.randomUUID().toString();
    }

    public static void report(Context context, int eventId, int resultCode, String message, String traceId,
            String apiName, String type) {
        Log.d("EventReporter", eventId + " " + apiName + " " + type + " " + resultCode + " " + traceId);
    }
}
