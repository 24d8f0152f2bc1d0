// Stands in for the vendor UI kit's HwWidgetSafeInsets: pads a widget clear of the display cutout on its
// sides, on top of the padding it was given.
package com.huawei.support.widget;

import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public class HwWidgetSafeInsets {
    private final View mView;
    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;
    private int mCutoutLeft;
    private int mCutoutRight;
    private boolean mIsApplying;

    public HwWidgetSafeInsets(View view) {
        mView = view;
    }

    public void updateOriginPadding(int left, int top, int right, int bottom) {
        if (mIsApplying) {
            return;
        }
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    public void updateWindowInsets(WindowInsets insets) {
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        mCutoutLeft = cutout == null ? 0 : cutout.getSafeInsetLeft();
        mCutoutRight = cutout == null ? 0 : cutout.getSafeInsetRight();
    }

    public void applyDisplaySafeInsets(boolean apply) {
        int left = mLeft + (apply ? mCutoutLeft : 0);
        int right = mRight + (apply ? mCutoutRight : 0);
        if (left != mView.getPaddingLeft() || right != mView.getPaddingRight()) {
            mIsApplying = true;
            mView.setPadding(left, mTop, right, mBottom);
            mIsApplying = false;
        }
    }
}
