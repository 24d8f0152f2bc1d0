// Stands in for the device vendor's framework HwNotchSizeUtil: a screen without a notch.
package com.huawei.android.util;

public class HwNotchSizeUtil {
    public static boolean hasNotchInScreen() {
        return false;
    }

    /** Width and height of the notch: none. */
    public static int[] getNotchSize() {
        return new int[] {0, 0};
    }
}
