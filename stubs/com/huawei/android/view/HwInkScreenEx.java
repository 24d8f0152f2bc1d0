// Stands in for the device vendor's framework HwInkScreenEx: a device without an e-ink screen ignores refresh modes.
package com.huawei.android.view;

import android.view.View;

public class HwInkScreenEx {
    public static void setWindowRefreshMode(View view, int mode) {
    }
}
