// Stands in for the vendor UI kit's HwSwipeRefreshLayout: pulling the content down from its top (or two
// quick wheel scrolls up) past a threshold starts a refresh through the Callback; the content stays pulled
// until startFinishRefreshingAnim() springs it back.
package com.huawei.uikit.hwswiperefreshlayout.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.huawei.uikit.hwunifiedinteract.widget.HwGenericEventDetector;

public class HwSwipeRefreshLayout extends FrameLayout {
    public interface Callback {
        boolean isEnabled();

        /** Whether the refresh stays showing until startFinishRefreshingAnim(). */
        boolean needToWait();

        void onRefreshStart();

        void onScrollUp();
    }

    interface OnRefreshListener {
        void onRefresh();
    }

    /** Starts a refresh as if the content had been pulled. */
    final class ScrollHelper {
        void startScroll() {
            startRefresh();
        }
    }

    int scrollTriggerCount;
    final Runnable scrollTriggerRunnable = () -> scrollTriggerCount = 0;
    final ScrollHelper scrollHelper = new ScrollHelper();
    OnRefreshListener refreshListener;

    private final HwGenericEventDetector mGenericEventDetector = new HwGenericEventDetector();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTouchSlop;
    private final int mRefreshDistance;
    private Callback mCallback;
    private View mContentView;
    private HwOverSwipeRefreshListener mOverSwipeRefreshListener;
    private String mPullDownText = "";
    private String mCanRefreshText = "";
    private String mRefreshPushText = "";
    private boolean mIsShowText;
    private boolean mIsRefreshing;
    private boolean mIsPulling;
    private float mDownY;
    private float mOffset;

    public HwSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public HwSwipeRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HwSwipeRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshDistance = (int) (64 * getResources().getDisplayMetrics().density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        mGenericEventDetector.setOnScrollListener(new GenericScrollListener(this));
        getViewTreeObserver().addOnScrollChangedListener(new ScrollChangedRefresher(this));
        setWillNotDraw(false);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setPullDownText(String text) {
        mPullDownText = text;
    }

    public void setCanRefreshText(String text) {
        mCanRefreshText = text;
    }

    public void setRefreshPushText(String text) {
        mRefreshPushText = text;
    }

    public void setIsShowText(boolean isShowText) {
        mIsShowText = isShowText;
    }

    public boolean startNestedScroll(int axes, int type) {
        return startNestedScroll(axes);
    }

    /** Ends a refresh: the content springs back to its place. */
    public void startFinishRefreshingAnim() {
        mIsRefreshing = false;
        ValueAnimator animator = ValueAnimator.ofFloat(mOffset, 0f);
        animator.addUpdateListener(new RefreshAnimatorUpdater(this));
        animator.start();
    }

    boolean shouldIgnoreScroll() {
        return mIsRefreshing || mCallback == null || !mCallback.isEnabled();
    }

    /** Whether the content can still scroll in direction (negative: up). */
    boolean canChildScrollUp(int direction) {
        View child = mContentView != null ? mContentView : getChildAt(0);
        return child != null && child.canScrollVertically(direction);
    }

    void onAnimatorUpdate(ValueAnimator animator) {
        setOffset((Float) animator.getAnimatedValue());
    }

    private void setOffset(float offset) {
        mOffset = offset;
        View child = getChildAt(0);
        if (child != null) {
            child.setTranslationY(offset);
        }
        if (mOverSwipeRefreshListener != null) {
            mOverSwipeRefreshListener.onTopOverSwipeRefresh((int) offset);
        }
        invalidate();
    }

    private void startRefresh() {
        if (shouldIgnoreScroll()) {
            return;
        }
        mIsRefreshing = mCallback.needToWait();
        setOffset(mRefreshDistance);
        mCallback.onRefreshStart();
        if (!mIsRefreshing && mOffset > 0) {
            startFinishRefreshingAnim();
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mGenericEventDetector.onGenericMotionEvent(event) || super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackPull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean wasPulling = mIsPulling;
        if (!trackPull(ev) && !wasPulling) {
            // keep getting the events of a gesture that may still become a pull
            return ev.getActionMasked() == MotionEvent.ACTION_DOWN ? !shouldIgnoreScroll() : super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setOffset(Math.max(0f, (ev.getY() - mDownY) / 2));
                break;
            case MotionEvent.ACTION_UP:
                mIsPulling = false;
                if (mOffset >= mRefreshDistance) {
                    startRefresh();
                } else {
                    startFinishRefreshingAnim();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsPulling = false;
                startFinishRefreshingAnim();
                break;
            default:
                break;
        }
        return true;
    }

    /** Follows a gesture; returns whether it is a pull down from the content's top. */
    private boolean trackPull(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mIsPulling = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mIsPulling) {
            float dy = ev.getY() - mDownY;
            if (dy < -mTouchSlop && mCallback != null) {
                mCallback.onScrollUp();
            }
            mIsPulling = dy > mTouchSlop && !shouldIgnoreScroll() && !canChildScrollUp(-1);
        }
        return mIsPulling;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mIsShowText && mOffset > 0) {
            String text = mIsRefreshing ? mRefreshPushText : mOffset >= mRefreshDistance ? mCanRefreshText : mPullDownText;
            canvas.drawText(text, getWidth() / 2f, mOffset / 2 + mTextPaint.getTextSize() / 2, mTextPaint);
        }
    }

    public void setContentView(View view) {
        mContentView = view;
    }

    /** The linked app bar of this device never expands, so a pull always goes to the refresh. */
    public void setLinkageViewInfoCallBack(HwLinkageViewInfoCallBack callBack) {
    }

    public void setOverSwipeRefreshListener(HwOverSwipeRefreshListener listener) {
        mOverSwipeRefreshListener = listener;
    }
}
