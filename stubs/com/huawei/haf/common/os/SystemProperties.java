// Stands in for the vendor's app framework (HAF) system-property reader, on android.os.SystemProperties.
package com.huawei.haf.common.os;

public final class SystemProperties {
    private SystemProperties() {
    }

    public static String get(String key) {
        return get(key, "");
    }

    public static String get(String key, String defaultValue) {
        try {
            return android.os.SystemProperties.get(key, defaultValue);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
