// Stands in for the vendor's AI service kit (HiAI) data service: the control options of a request.
package com.huawei.hiai.pdk.dataservice;

public class IdsControls {
    /** Builds IdsControls. */
    public static class Builder {
    }
}
