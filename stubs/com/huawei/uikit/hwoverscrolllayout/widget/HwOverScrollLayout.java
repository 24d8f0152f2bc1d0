// Stands in for the vendor UI kit's HwOverScrollLayout: a FrameLayout around a scrolling body child; a
// vertical drag past the body's top or bottom edge is reported to the over-scroll listener.
package com.huawei.uikit.hwoverscrolllayout.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class HwOverScrollLayout extends FrameLayout {
    private View mBodyChild;
    private HwOnOverScrollListener mListener;
    private HwOverScrollCheckListener mCheckListener;
    private boolean mTopEnable = true;
    private boolean mDisallowIntercept;
    private float mDownY;
    private int mEdge; // -1 top, 1 bottom, 0 none
    private final int mTouchSlop;

    public HwOverScrollLayout(Context context) {
        this(context, null);
    }

    public HwOverScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HwOverScrollLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setBodyChild(View child) {
        mBodyChild = child;
    }

    public View getBodyChild() {
        return mBodyChild;
    }

    public void setHeadChild(View child) {
    }

    public void setHeadChildScrollWithBodyChildEnable(boolean enable) {
    }

    public void isHeadChildHideAdaptationEnable(boolean enable) {
    }

    public void setBodyChildTouchInsets(Rect insets) {
    }

    public void setOnHwOverScrollListener(HwOnOverScrollListener listener) {
        mListener = listener;
    }

    public void setHwOverScrollCheckListener(HwOverScrollCheckListener listener) {
        mCheckListener = listener;
    }

    public void setTopOverScrollEnable(boolean enable) {
        mTopEnable = enable;
    }

    public void setDisallowInterceptTouchEvent(boolean disallow) {
        mDisallowIntercept = disallow;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mEdge = 0;
            return false;
        }
        if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || mDisallowIntercept || mCheckListener == null) {
            return false;
        }
        float dy = ev.getY() - mDownY;
        if (dy > mTouchSlop && mTopEnable && mCheckListener.isTopEdgeReached()) {
            mEdge = -1;
        } else if (dy < -mTouchSlop && mCheckListener.isBottomEdgeReached()) {
            mEdge = 1;
        }
        return mEdge != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mEdge == 0 || mListener == null) {
            return super.onTouchEvent(ev);
        }
        int pulled = (int) Math.abs(ev.getY() - mDownY) / 2;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                report(pulled);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // after the release has been handled, the content springs back
                post(() -> report(0));
                break;
            default:
                break;
        }
        return true;
    }

    private void report(int pulled) {
        if (mEdge < 0) {
            mListener.onTopOverScroll(pulled);
        } else if (mEdge > 0) {
            mListener.onBottomOverScroll(pulled);
        }
    }

    /** The linked app bar of this device never over-scrolls, so it has no say. */
    public void setLinkageViewInfoCallBack(HwLinkageViewInfoCallBack callBack) {
    }
}
