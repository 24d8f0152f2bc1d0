// Stands in for the vendor's REST client: the headers of a request or response, over OkHttp headers.
package com.huawei.hms.framework.network.restclient;

import java.util.List;
import java.util.Set;

public final class Headers {
    private final okhttp3.Headers okHeaders;

    public Headers(okhttp3.Headers okHeaders) {
        this.okHeaders = okHeaders;
    }

    public String get(String name) {
        return okHeaders.get(name);
    }

    public List<String> values(String name) {
        return okHeaders.values(name);
    }

    public Set<String> names() {
        return okHeaders.names();
    }
}
