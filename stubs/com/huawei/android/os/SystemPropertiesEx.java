// Stands in for the device vendor's framework SystemPropertiesEx: reads system properties from this JVM's
// system properties, so a device without the vendor's properties answers with the defaults.
package com.huawei.android.os;

public class SystemPropertiesEx {
    public static String get(String key) {
        return get(key, "");
    }

    public static String get(String key, String def) {
        return System.getProperty(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        String value = System.getProperty(key);
        return value == null || value.isEmpty() ? def : ("true".equals(value) || "1".equals(value));
    }

    public static int getInt(String key, int def) {
        try {
            return Integer.parseInt(System.getProperty(key, ""));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
