package com.huawei.hiai.pdk.unifiedaccess;

/**
 * This class stands for url and body as well.
 *
 */
public class AccessInfo {
    /**
     * The url is appended to the base access URL and also chooses which JSON fields ParseResponse
     * reads.
     */
    private String mUrl;

    private String mJsonBody;

    public AccessInfo() {
    }

    public String getJsonBody() {
        return mJsonBody;
    }

    public String getUrl() {
        return mUrl;
    }
}
