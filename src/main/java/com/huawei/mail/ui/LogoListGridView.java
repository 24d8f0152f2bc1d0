/*
 * A GridView that draws a divider line under each child except the last getNumColumns() children.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;

public class LogoListGridView extends GridView {
    /**
     * Created on first draw and reused; its colour is set again on each draw.
     */
    private Paint mPaint;

    protected LogoListGridView() {
        super(null);
    }

    public LogoListGridView(Context context) {
        super(context);
    }

    public LogoListGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        final int childCount = getChildCount();
        if (childCount == 0) {
            LogUtils.warn("LogoListGridView", "The child count is zore!");
            return;
        }

        if (mPaint == null) {
            mPaint = new Paint();
        }

        mPaint.setColor(getContext().getColor(R.color.divider_line));
        // Example: 7 children in 3 columns draw lines under children 0 to 3. With fewer children
        // than columns the count is negative and nothing is drawn.
        final int lastRowCount = childCount - getNumColumns();

        for (int i = 0; i < lastRowCount; i++) {
            final View view = getChildAt(i);
            // Each line spans the child's width inside its horizontal padding, along its bottom
            // edge.
            canvas.drawLine(view.getLeft() + view.getPaddingLeft(), view.getBottom(),
                view.getRight() - view.getPaddingRight(), view.getBottom(), mPaint);
        }
    }
}
