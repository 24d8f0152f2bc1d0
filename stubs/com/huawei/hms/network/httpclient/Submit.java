// Stands in for the vendor's network kit HTTP client: one call of a request.
package com.huawei.hms.network.httpclient;

public interface Submit<T> {
}
