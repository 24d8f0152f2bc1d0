// Stands in for the vendor UI kit's HwScrollbarView: a view beside a scrolling view that draws a thumb for
// the part of the content that shows.
package com.huawei.uikit.hwscrollbarview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class HwScrollbarView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View mScrollableView;
    private HwOverScrollProxy mOverScrollProxy;

    public HwScrollbarView(Context context) {
        this(context, null);
    }

    public HwScrollbarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HwScrollbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(0x66000000);
    }

    void setScrollableView(View view) {
        mScrollableView = view;
        invalidate();
    }

    public void setHwOverScrollProxy(HwOverScrollProxy proxy) {
        mOverScrollProxy = proxy;
    }

    /** The bound view scrolled: redraw the thumb. */
    public void onScrollChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] part = visiblePart();
        if (part == null || part[1] >= 1f) {
            return;
        }
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float top = getPaddingTop() + part[0] * height;
        if (mOverScrollProxy != null && mOverScrollProxy.isOverScroll()) {
            top += mOverScrollProxy.getOverScrollOffset();
        }
        canvas.drawRect(getPaddingLeft(), top, getWidth() - getPaddingRight(), top + part[1] * height, mPaint);
    }

    /** The start and the length of the showing part, as fractions of the content. */
    private float[] visiblePart() {
        if (mScrollableView instanceof AbsListView) {
            AbsListView list = (AbsListView) mScrollableView;
            int count = list.getCount();
            return count == 0 ? null
                    : new float[] {list.getFirstVisiblePosition() / (float) count, list.getChildCount() / (float) count};
        }
        if (mScrollableView instanceof ViewGroup && ((ViewGroup) mScrollableView).getChildCount() > 0) {
            int range = ((ViewGroup) mScrollableView).getChildAt(0).getHeight();
            return range == 0 ? null
                    : new float[] {mScrollableView.getScrollY() / (float) range, mScrollableView.getHeight() / (float) range};
        }
        return null;
    }
}
