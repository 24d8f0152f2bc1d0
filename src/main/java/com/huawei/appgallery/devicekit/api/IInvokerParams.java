/*
 * Request data for the delivery-country store call; setStoreUrl supplies the base URL that
 * getRequestUrl joins with the store API path.
 */
package com.huawei.appgallery.devicekit.api;

public interface IInvokerParams {
    String getDeliverCountry();
    String getLocale();
    String getMcc();
    String getMnc();
    String getVersion();

    String getStoreUrl();
    void setStoreUrl(String url);

    String getStoreApi();
    String getMethod();
    String getTs();

    String getRequestUrl();
    String getRequestBody();
}
