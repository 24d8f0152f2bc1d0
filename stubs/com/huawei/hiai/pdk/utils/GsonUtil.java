// Stands in for the vendor's AI service kit (HiAI PDK): the shared Gson instance.
package com.huawei.hiai.pdk.utils;

import com.google.gson.Gson;

public final class GsonUtil {
    private static final Gson GSON = new Gson();

    private GsonUtil() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
