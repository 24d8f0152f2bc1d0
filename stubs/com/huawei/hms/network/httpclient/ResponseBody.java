// Stands in for the vendor's network kit HTTP client: the body type of a response.
package com.huawei.hms.network.httpclient;

public class ResponseBody {
}
