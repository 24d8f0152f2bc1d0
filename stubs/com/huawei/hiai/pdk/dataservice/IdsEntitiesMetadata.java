// Stands in for the vendor's AI service kit (HiAI) data service: the metadata of an entities request.
package com.huawei.hiai.pdk.dataservice;

public class IdsEntitiesMetadata {
    /** Builds IdsEntitiesMetadata. */
    public static class Builder {
    }
}
