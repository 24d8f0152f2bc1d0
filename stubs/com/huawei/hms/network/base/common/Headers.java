// Stands in for the vendor's network kit: read-only HTTP headers, names case-insensitive.
package com.huawei.hms.network.base.common;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Headers {
    private final Map<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private Headers(Map<String, List<String>> headers) {
        if (headers != null) {
            map.putAll(headers);
        }
    }

    public static Headers of(Map<String, List<String>> headers) {
        return new Headers(headers);
    }

    /** The last value of the header, or null. */
    public String get(String name) {
        List<String> values = map.get(name);
        return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
    }
}
