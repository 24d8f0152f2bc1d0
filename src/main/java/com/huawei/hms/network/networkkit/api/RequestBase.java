/*
 * Base for requests that hold a path, a mode and ordered headers; the context is taken from
 * AppContextHolder when the request is built.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;

import java.util.LinkedHashMap;

public abstract class RequestBase {

    protected String path;

    protected int mode;

    protected LinkedHashMap<String, String> headers = new LinkedHashMap<>();

    protected Context context;

    public RequestBase(String path, int mode) {
        this.context = AppContextHolder.getInstance().getContext();
        this.path = path;
        this.mode = mode;
    }

    /**
     * Returns the live map, so callers add headers to it directly.
     */
    public LinkedHashMap<String, String> getHeaders() {
        return headers;
    }

    public String getPath() {
        return path;
    }

    public int getMode() {
        return mode;
    }
}
