// Stands in for the device vendor's framework BuildEx: a device without the vendor's OS layer (SDK level 0).
package com.huawei.android.os;

public class BuildEx {
    public static class VERSION {
        public static final int EMUI_SDK_INT = 0;
    }
}
