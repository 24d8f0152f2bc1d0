// Stands in for the vendor's analytics SDK instance; analytics stand-in: events are logged, not sent.
package com.huawei.hianalytics.process;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;

public class HiAnalyticsInstance {
    private final String tag;
    private String appId;

    private HiAnalyticsInstance(String tag) {
        this.tag = tag;
    }

    public void setAppid(String appId) {
        this.appId = appId;
    }

    public void onEvent(int type, String eventId, LinkedHashMap<String, String> values) {
        Log.d("HiAnalytics", tag + "/" + appId + " event " + type + " " + eventId + " " + values);
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        /**
         * The config is dropped here, unlike the analytics SDK, which sends events to its collect
         * URL.
         */
        public Builder setOperConf(HiAnalyticsConfig config) {
            return this;
        }

        public Builder setMaintConf(HiAnalyticsConfig config) {
            return this;
        }

        public HiAnalyticsInstance create(String tag) {
            return new HiAnalyticsInstance(tag);
        }
    }
}
