/*
 * Exposes static build information, including the user agent, build time and version. The user
 * agent is computed from the context on the first call and cached in a static field.
 */
package com.huawei.hms.framework.network.restclient;

import android.content.Context;

import com.huawei.hms.framework.network.util.HttpUtils;

public class Version {
    private static String USER_AGENT;
    public static String getUserAgent(Context context) {
        // Only the first call reads its context; later calls return the cached string whatever
        // context they pass.
        if (USER_AGENT == null) {
            USER_AGENT = HttpUtils.getAgent(context);
        }
        return USER_AGENT;
    }

    public static String getBuildTime() {
        return "2021-09-16";
    }

    public static String getVersion() {
        return "5.0.7.300";
    }
}
