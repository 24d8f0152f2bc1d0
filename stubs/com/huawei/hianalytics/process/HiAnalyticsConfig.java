// Stands in for the vendor's analytics SDK: where one kind of event is collected.
package com.huawei.hianalytics.process;

public class HiAnalyticsConfig {
    final String collectUrl;

    private HiAnalyticsConfig(String collectUrl) {
        this.collectUrl = collectUrl;
    }

    public static final class Builder {
        private String collectUrl;

        public Builder setCollectURL(String collectUrl) {
            this.collectUrl = collectUrl;
            return this;
        }

        public HiAnalyticsConfig build() {
            return new HiAnalyticsConfig(collectUrl);
        }
    }
}
