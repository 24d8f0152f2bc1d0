// Stands in for the vendor's REST client: what a finished request reached (host and server address).
package com.huawei.hms.framework.network.restclient.hianalytics;

public class RequestFinishedInfo {
    private final String host;
    private final Metrics metrics;

    public RequestFinishedInfo(String host, String successIp) {
        this.host = host;
        this.metrics = new Metrics(successIp);
    }

    public String getHost() {
        return host;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    /** Connection facts of the request. */
    public static class Metrics {
        private final String successIp;

        Metrics(String successIp) {
            this.successIp = successIp;
        }

        public String getSuccessIp() {
            return successIp;
        }
    }
}
