// Stands in for the vendor UI kit's HwSubTabViewContainer: a horizontal scroller holding the sub-tab strip,
// which underlines the selected tab.
package com.huawei.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HwSubTabViewContainer extends HorizontalScrollView {
    private final SlidingTabStrip mTabStrip;

    public HwSubTabViewContainer(Context context) {
        this(context, null);
    }

    public HwSubTabViewContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HwSubTabViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public SlidingTabStrip getTabStrip() {
        return mTabStrip;
    }

    public void setSubTabItemMargin(int margin) {
        mTabStrip.setPadding(margin, 0, margin, 0);
    }

    /** Moves the underline to position plus offset (a fraction of the way to the next tab). */
    public void setScrollPosition(int position, float offset) {
        mTabStrip.mPosition = position;
        mTabStrip.mOffset = offset;
        mTabStrip.invalidate();
        animateToTab(position);
    }

    /** Scrolls so the tab at position shows. */
    public void animateToTab(int position) {
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
        }
    }

    /** The row of tab views, with the underline of the selected one. */
    public static class SlidingTabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private int mIndicatorHeight;
        private int mIndicatorPadding;
        private int mIndicatorMargin;
        int mPosition;
        float mOffset;

        SlidingTabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        public void setSelectedIndicatorHeight(int height) {
            mIndicatorHeight = height;
            invalidate();
        }

        public void setSelectedIndicatorPadding(int padding) {
            mIndicatorPadding = padding;
            invalidate();
        }

        public void setSelectedIndicatorMargin(int margin) {
            mIndicatorMargin = margin;
            invalidate();
        }

        public void setSelectedIndicatorColor(int color) {
            mPaint.setColor(color);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(mPosition);
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(mPosition + 1);
            if (next != null && mOffset > 0f) {
                left += (next.getLeft() - left) * mOffset;
                right += (next.getRight() - right) * mOffset;
            }
            float bottom = getHeight() - mIndicatorMargin;
            canvas.drawRect(left + mIndicatorPadding, bottom - mIndicatorHeight, right - mIndicatorPadding, bottom, mPaint);
        }
    }
}
