package com.huawei.agconnect;

import android.content.Context;

import com.huawei.agconnect.config.a.b;
import com.huawei.agconnect.core.Service;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder for {@link AGConnectOptions}
 *
 */
public final class AGConnectOptionsBuilder {
    private String packageName;
    /**
     * routePolicy starts as UNKNOWN, and both collections start empty, so build never hands them
     * on as null even when nothing was added.
     */
    private AGCRoutePolicy routePolicy = AGCRoutePolicy.UNKNOWN;
    private InputStream inputStream;
    private final Map<String, String> customConfigMap = new HashMap<String, String>();

    private final List<Service> customServices = new ArrayList<Service>();

    /**
     * Sets {@code inputStream} that is handed to the built {@link AGConnectOptions}.
     *
     * @param inputStream configuration data for building {@link AGConnectOptions}
     * @return Builder instance
     */
    public AGConnectOptionsBuilder setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }

    /**
     * Builds a new {@link AGConnectOptions} instance
     *
     * @return the built {@link AGConnectOptions} instance
     */
    public AGConnectOptions build(Context context) {
        // Each call creates a new instance from the current fields, so every instance built from
        // one builder gets the same InputStream object.
        return new b(context, packageName, routePolicy, inputStream, customConfigMap,
                customServices, null);
    }

}
