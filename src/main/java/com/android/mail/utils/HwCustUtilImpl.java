/*
 * Overrides the empty-icon top margin when a resource flag asks for recalculation. The icon is
 * then placed at 30% of the screen height, less the status bar height for the current orientation
 * and the action bar height. Otherwise it uses the same centering formula as HwCustUtil.
 */
package com.android.mail.utils;

import android.content.res.Resources;

import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

public class HwCustUtilImpl extends HwCustUtil {
    private final static float HALF = 2;
    private static final double EMPTY_ICON_DISTANCE_WINDOW_TOP_PERCENT_PORTRAIT = 0.30;
    @Override
    public int setEmptyIconMarginTop(int screemHeight, int myHeight, float actionBarHeight,
                                     Resources res) {
        boolean isNeedRecalculationMargintop = false;
        // A null Resources skips the flag and the status-bar lookups and falls back to centering.
        if (res != null) {
            isNeedRecalculationMargintop = res.getBoolean(R.bool.is_need_recalculation_margintop);
        }
        if (isNeedRecalculationMargintop) {
            boolean isOrientationLandscape = HwUtils.isOrientationLandscape(res);
            float statusBarHeight = 0;
            if (isOrientationLandscape) {
                statusBarHeight = (float) res
                        .getDimensionPixelSize(R.dimen.status_bar_height_land);
            } else {
                statusBarHeight = (float) res
                        .getDimensionPixelSize(R.dimen.status_bar_height);
            }
            float deviation = statusBarHeight + actionBarHeight;
            // For example, height 2000, status bar 60 and action bar 150 give 600-210 = 390 after
            // truncation.
            return (int) ((screemHeight * EMPTY_ICON_DISTANCE_WINDOW_TOP_PERCENT_PORTRAIT)
                    -deviation);
        } else {
            return (int) ((screemHeight - myHeight) / HALF - actionBarHeight);
        }
    }
}
