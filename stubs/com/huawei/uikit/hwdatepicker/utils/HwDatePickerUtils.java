// Stands in for the vendor UI kit's HwDatePickerUtils: the kind of window a date picker dialog is in.
package com.huawei.uikit.hwdatepicker.utils;

import android.app.Activity;
import android.content.res.Configuration;

public class HwDatePickerUtils {
    public static boolean isTablet(Activity activity) {
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isMultiWindowActivity(Activity activity) {
        return activity.isInMultiWindowMode();
    }
}
