/*
 * Reads two build properties once, at class load, with empty-string defaults.
 */
package com.huawei.hiai.pdk.utils;

public class ProductTypeUtil {
    private ProductTypeUtil() {
    }

    static {
        String characteristics = SystemPropertiesUtil.getProp("ro.build.characteristics", "");
        String liteFlag = SystemPropertiesUtil.getProp("ro.build.hw_emui_lite.enable", "");
    }
}
