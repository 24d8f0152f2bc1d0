/*
 * A GridView that never shows over-scroll effects and measures itself tall enough to lay out every
 * row, so its height follows its content.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * nonscroll GridView
 *
 */
public class NoneScrollingGridView extends GridView {

    /**
     * Delegates so the over-scroll setting is also applied here.
     */
    public NoneScrollingGridView(Context context) {
        this(context, null);
    }

    public NoneScrollingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public NoneScrollingGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with a very large height limit so that all rows are laid out.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The size is shifted right by 2 because a MeasureSpec keeps its mode in the top two bits,
        // and AT_MOST lets the grid report its full content height.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
