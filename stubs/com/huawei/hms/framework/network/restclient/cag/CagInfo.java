// Stands in for the vendor's REST client gateway (CAG) support: the error record of one gateway host.
package com.huawei.hms.framework.network.restclient.cag;

public class CagInfo {
    private String host;
    private long errorTime;
    private boolean status;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public long getErrorTime() {
        return errorTime;
    }

    public void setErrorTime(long errorTime) {
        this.errorTime = errorTime;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
