// Stands in for the device vendor's framework WindowManagerEx: a device without the vendor's window flags
// and display-side modes leaves the layout params as they are.
package com.huawei.android.view;

import android.view.WindowManager;

public class WindowManagerEx {
    public static class LayoutParamsEx {
        private final WindowManager.LayoutParams mParams;

        public LayoutParamsEx(WindowManager.LayoutParams params) {
            mParams = params;
        }

        public void addHwFlags(int flags) {
        }

        public void clearHwFlags(int flags) {
        }

        public void setDisplaySideMode(int mode) {
        }
    }
}
