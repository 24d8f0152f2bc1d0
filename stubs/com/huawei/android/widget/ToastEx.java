// Stands in for the device vendor's framework ToastEx: a toast's window params, none on this device.
package com.huawei.android.widget;

import android.view.WindowManager;
import android.widget.Toast;

public class ToastEx {
    public static WindowManager.LayoutParams getWindowParams(Toast toast) {
        return new WindowManager.LayoutParams();
    }
}
