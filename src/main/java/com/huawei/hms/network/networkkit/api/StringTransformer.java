package com.huawei.hms.network.networkkit.api;

/**
 * ServiceHolder exposes one shared GrsQueryImpl instance of this interface.
 */
public interface StringTransformer {
    String transform(String serviceName, String cerType, String source);
}
