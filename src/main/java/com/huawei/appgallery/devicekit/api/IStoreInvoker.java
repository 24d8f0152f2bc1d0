/*
 * Sends the store request and returns the response text, which DeliveryRegion parses as JSON.
 */
package com.huawei.appgallery.devicekit.api;

public interface IStoreInvoker {
    String invoker(IInvokerParams params);
}
