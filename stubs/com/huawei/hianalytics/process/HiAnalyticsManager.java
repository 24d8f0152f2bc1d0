// Stands in for the vendor's analytics SDK manager; analytics stand-in.
package com.huawei.hianalytics.process;

public final class HiAnalyticsManager {
    private static String appId;

    private HiAnalyticsManager() {
    }

    public static void setAppid(String id) {
        appId = id;
    }
}
