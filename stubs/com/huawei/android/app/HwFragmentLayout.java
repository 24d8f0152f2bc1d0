// Stands in for the device vendor's framework HwFragmentLayout: a two-pane layout (left pane id 655361,
// right pane id 655362, a split line between) that shows both panes on a wide screen and one pane otherwise.
package com.huawei.android.app;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class HwFragmentLayout extends RelativeLayout {
    private static final int LEFT_ID = 655361;
    private static final int RIGHT_ID = 655362;

    private final FrameLayout mLeftLayout;
    private final FrameLayout mRightLayout;
    private final View mSplitLine;
    private double mLandSeparateSize;
    private double mPortSeparateSize = Double.MAX_VALUE;
    private float mDisplayRate = 0.4f;
    private int mSelectedContainer;

    public HwFragmentLayout(Context context) {
        super(context);
        mLeftLayout = new FrameLayout(context);
        mLeftLayout.setId(LEFT_ID);
        mRightLayout = new FrameLayout(context);
        mRightLayout.setId(RIGHT_ID);
        mSplitLine = new View(context);
        LayoutParams left = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        left.addRule(ALIGN_PARENT_START);
        addView(mLeftLayout, left);
        LayoutParams line = new LayoutParams(1, LayoutParams.MATCH_PARENT);
        line.addRule(END_OF, LEFT_ID);
        addView(mSplitLine, line);
        LayoutParams right = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        right.addRule(END_OF, LEFT_ID);
        addView(mRightLayout, right);
    }

    /** Screen diagonals (inches) from which landscape and portrait show two panes. */
    public void setSeparateDeviceSize(double landSize, double portSize) {
        mLandSeparateSize = landSize;
        mPortSeparateSize = portSize;
    }

    /** A folding screen's split mode; 1 keeps one pane. */
    public void setSplitMode(int mode) {
        if (mode == 1) {
            mLandSeparateSize = Double.MAX_VALUE;
            mPortSeparateSize = Double.MAX_VALUE;
        }
    }

    /** The left pane's share of the width when both panes show. */
    public void setDisplayRate(float rate) {
        mDisplayRate = rate;
    }

    public FrameLayout getLeftLayout() {
        return mLeftLayout;
    }

    public FrameLayout getRightLayout() {
        return mRightLayout;
    }

    public View getSplitLine() {
        return mSplitLine;
    }

    public void setSelectedContainer(int container) {
        mSelectedContainer = container;
    }

    public int getSelectedContainer() {
        return mSelectedContainer;
    }

    public int calculateColumnsNumber() {
        Configuration config = getResources().getConfiguration();
        return calculateColumnsNumber(config.orientation, getResources().getDisplayMetrics().widthPixels);
    }

    public int calculateColumnsNumber(int orientation, int width) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        double inches = Math.hypot(dm.widthPixels / (double) dm.xdpi, dm.heightPixels / (double) dm.ydpi);
        double separate = orientation == Configuration.ORIENTATION_LANDSCAPE ? mLandSeparateSize : mPortSeparateSize;
        return inches >= separate ? 2 : 1;
    }

    /** The device's layout lays its panes out by itself once shown, as for a start in landscape. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshFragmentLayout();
    }

    /** Lays the panes out for the current column count and selected pane. */
    protected void refreshFragmentLayout() {
        int width = getResources().getDisplayMetrics().widthPixels;
        LayoutParams left = (LayoutParams) mLeftLayout.getLayoutParams();
        if (calculateColumnsNumber() == 2) {
            left.width = (int) (width * mDisplayRate);
            mLeftLayout.setVisibility(VISIBLE);
            mRightLayout.setVisibility(VISIBLE);
            mSplitLine.setVisibility(VISIBLE);
        } else {
            left.width = LayoutParams.MATCH_PARENT;
            mLeftLayout.setVisibility(mSelectedContainer == 0 ? VISIBLE : GONE);
            mRightLayout.setVisibility(mSelectedContainer == 0 ? GONE : VISIBLE);
            mSplitLine.setVisibility(GONE);
        }
        mLeftLayout.setLayoutParams(left);
    }

    /** Switching panes shows at once: no pane animation on this device. */
    public void displayAnimation() {
    }
}
