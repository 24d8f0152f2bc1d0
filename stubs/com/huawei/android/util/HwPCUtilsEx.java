// Stands in for the device vendor's framework HwPCUtilsEx: a device without PC casting.
package com.huawei.android.util;

public class HwPCUtilsEx {
    public static boolean isPcCastMode() {
        return false;
    }
}
