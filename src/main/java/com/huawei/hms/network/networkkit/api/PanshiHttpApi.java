/*
 * Declares the REST client calls the network layer uses. Each call gets a full URL and a header
 * map; the POST variants add a string body, and two variants take a ClientConfiguration for
 * per-call client settings. Each returns a Submit that yields the response body as a String.
 */
package com.huawei.hms.network.networkkit.api;

import com.huawei.hms.framework.network.restclient.Submit;
import com.huawei.hms.framework.network.restclient.annotate.Body;
import com.huawei.hms.framework.network.restclient.annotate.ClientConfig;
import com.huawei.hms.framework.network.restclient.annotate.GET;
import com.huawei.hms.framework.network.restclient.annotate.HeaderMap;
import com.huawei.hms.framework.network.restclient.annotate.POST;
import com.huawei.hms.framework.network.restclient.annotate.Url;
import com.huawei.hms.framework.network.restclient.hwhttp.ClientConfiguration;

import java.util.HashMap;

public interface PanshiHttpApi {
    @GET
    Submit<String> getWithHeaders(@Url String url, @HeaderMap HashMap<String, String> map);

    @POST
    Submit<String> postWithBody(@Url String url, @HeaderMap HashMap<String, String> map, @Body String postBody);

    @POST
    Submit<String> postWithBodyAndConfig(@Url String url, @HeaderMap HashMap<String, String> map, @Body String postBody, @ClientConfig ClientConfiguration config);

    @GET
    Submit<String> getWithConfig(@Url String url, @HeaderMap HashMap<String, String> map, @ClientConfig ClientConfiguration config);
}
