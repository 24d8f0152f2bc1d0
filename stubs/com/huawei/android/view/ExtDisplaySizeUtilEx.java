// Stands in for the device vendor's framework ExtDisplaySizeUtilEx: a display without curved sides has no safe insets.
package com.huawei.android.view;

import android.graphics.Rect;

public class ExtDisplaySizeUtilEx {
    public static Rect getDisplaySafeInsets() {
        return new Rect();
    }
}
