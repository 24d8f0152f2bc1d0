// Stands in for the vendor's app-store base library: system properties, on android.os.SystemProperties.
package com.huawei.appgallery.base.os;

public final class HwSystemProperties {
    private HwSystemProperties() {
    }

    public static String get(String key, String defaultValue) {
        try {
            return android.os.SystemProperties.get(key, defaultValue);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static int getInt(String key, int defaultValue) {
        try {
            return android.os.SystemProperties.getInt(key, defaultValue);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
