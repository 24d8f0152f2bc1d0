/*
 * Overrides the default hook so that, when a system property is set, Exchange sends a user agent
 * built from device build fields instead of the supplied one.
 */
package com.android.exchange.service;

import android.os.Build;

import com.huawei.emailcommon.utility.HwUtility;

public class HwCustEasUserAgentImpl extends HwCustEasUserAgent{
    /**
     * Read once at class load; only the exact string "true" enables it, and any other value or the
     * "false" default keeps the caller's agent.
     */
    public static final boolean IS_USE_MODEL_AGENT = "true".equals(HwUtility.operateSystemPropertiesString(
            "ro.exchange.use_model_agent", "false", "get"));
    @Override
    public String getUserCustomAgent(String userAgent) {
        return IS_USE_MODEL_AGENT ? getUserAgent() : userAgent;
    }

    private String getUserAgent() {
        // Concatenating the double 2.0 appends the text 2.0, giving
        // manufacturer-product/release-EAS-2.0.
        return Build.MANUFACTURER + "-" + Build.PRODUCT + "/" +
                Build.VERSION.RELEASE + "-" + "EAS" + "-" + 2.0;
    }

}
