package com.huawei.mail.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.android.mail.utils.CurvedSideAdaptUtils;
import com.android.mail.utils.HwMultiWindowHelper;
import com.android.mail.utils.Utils;
import com.huawei.android.view.ExtDisplaySizeUtilEx;
import com.huawei.uikit.hwcolumnsystem.widget.HwColumnSystem;

import ohos.abilityshell.HarmonyApplication;

/**
 * Support Huawei multiple columns layout
 */
public class ColumnsLayoutUtils {
    private static final String TAG = "ColumnsLayoutUtils";

    private ColumnsLayoutUtils() {

    }

    /**
     * Delegates with curved-side adaptation off, so the extra curved-side width is never added.
     */
    public static void setColumnsLayout(Context context, View view, int columns) {
        setColumnsLayout(context, view, columns, false);
    }

    /**
     * Boxing according to column information
     *
     * @param context the context
     * @param view use the object of view to set the columns
     * @param columns the number of columns
     * @param isCurvedSideAdaptation whether adapted with huawei curved side
     */
    public static void setColumnsLayout(Context context, View view, int columns, boolean isCurvedSideAdaptation) {
        if (context == null || view == null) {
            LogUtils.warn(TAG, "setColumnsLayout context is null or view is null");
            return;
        }
        // Built from the context alone. It is refined with the real window size below only for an
        // Activity with a known width, height and density.
        HwColumnSystem hwColumnSystem = new HwColumnSystem(context, columns);
        if (context instanceof Activity) {
            // A free-form window leaves the view's layout params untouched.
            if (HwMultiWindowHelper.isInFreeFormMode((Activity) context)) {
                LogUtils.warn(TAG, "setColumnsLayout isInFreeFormMode");
                return;
            }
            int width = Utils.getActivityWindowWidth((Activity) context);
            int height = Utils.getWindowHeight(context);
            DisplayMetrics dm = Utils.getScreenDisplayMetrics((Activity) context);
            // A zero width, a zero height or missing metrics keep the column system's own
            // defaults.
            if (width != 0 && height != 0 && dm != null) {
                hwColumnSystem.updateConfigation(context, width, height, dm.density);
            }
        }
        int colWidth = hwColumnSystem.getSuggestWidth();
        int colMargin = hwColumnSystem.getMargin();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Centering is set only for these three parent layout types. Any other type gets just the
        // width.
        if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).gravity = Gravity.CENTER_HORIZONTAL;
        }
        if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).gravity = Gravity.CENTER_HORIZONTAL;
        }
        if (lp instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        int curvedSideWidth = 0;
        if ((view instanceof ListView || view instanceof ScrollView) && isCurvedSideAdaptation) {
            // for curved side screen: list and scroll view has to adapt
            curvedSideWidth = getCurvedSideWith();
            // The width is the suggested column width plus a margin on each side, plus the curved
            // insets. For example, 600 + 24 + 24 + 0 = 648 px.
            lp.width = colWidth + colMargin + colMargin + curvedSideWidth;
        } else {
            lp.width = colWidth + colMargin + colMargin;
        }
        view.setLayoutParams(lp);
    }

    /**
     * For adapt curved side screen: read curved side screen param.
     *
     * @return curved side with. return 0 if the isn't curved side screen.
     */
    private static int getCurvedSideWith() {
        // The result is 0 on flat screens, in landscape, and when no insets are reported.
        if (!CurvedSideAdaptUtils.isCurvedSideScreen()) {
            return 0;
        }
        // for curved side screen: no extra width in landscape mode
        HarmonyApplication app = (HarmonyApplication) EmailApplication.getActiveInstance();
        Configuration config = app.getApplicationContext().getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 0;
        }
        Rect curvedRect = ExtDisplaySizeUtilEx.getDisplaySafeInsets();
        // Both the left and right insets are added, because the list spans the full width in
        // portrait.
        return curvedRect != null ? (curvedRect.left + curvedRect.right) : 0;
    }
}
