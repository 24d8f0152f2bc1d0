// Stands in for the device vendor's framework HwPCManagerEx: a device without PC casting.
package com.huawei.android.pc;

public class HwPCManagerEx {
    public static boolean isInWindowsCastMode() {
        return false;
    }
}
