/*
 * Resizes the dialog window whenever the view it is attached to lays out again. On each layout
 * pass it reads the theme context's orientation and display metrics and lets the dialog fill in
 * the window's layout parameters. The tablet check comes first, then the multi-window check, then
 * the orientation check. The window attributes are written back once a branch has run.
 */
package com.huawei.uikit.hwdatepicker.widget;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.huawei.uikit.hwdatepicker.utils.HwDatePickerUtils;

class DialogLayoutChangeListener implements View.OnLayoutChangeListener {
    final HwDatePickerDialog dialog;
    final Window window;
    DialogLayoutChangeListener(HwDatePickerDialog dialog, Window window) {
        this.dialog = dialog;
        this.window = window;
    }
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int orientation = dialog.mThemeContext.getResources().getConfiguration().orientation;
        DisplayMetrics metrics = dialog.mThemeContext.getResources().getDisplayMetrics();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // A tablet takes the tablet layout whatever its orientation or window mode, and a
        // multi-window activity ignores orientation.
        if (HwDatePickerUtils.isTablet(dialog.mActivity)) {
            dialog.updateTabletLayout(layoutParams);
        } else if (HwDatePickerUtils.isMultiWindowActivity(dialog.mActivity)) {
            dialog.updateMultiWindowLayout(layoutParams, metrics);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dialog.updateLayout(true, layoutParams, metrics);
        } else {
            dialog.updateLayout(false, layoutParams, metrics);
        }
        // The dialog's update methods only change the copy of the attributes held here, so they
        // take effect only once they are set back on the window.
        window.setAttributes(layoutParams);
    }
}
