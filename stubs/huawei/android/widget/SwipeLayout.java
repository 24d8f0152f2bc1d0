// Stands in for the device vendor's framework SwipeLayout: a list item whose surface (its last child) is
// dragged sideways, by a horizontal drag or by open()/close(), to show the bottom view given to addDrag at
// that edge. It tells its swipe, drag and reveal listeners as the surface moves; it does not drag past the
// bottom view's width.
package huawei.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    public enum DragEdge { Left, Right, Top, Bottom }

    public enum Status { Close, Middle, Open, Viscous, Limit, Full }

    public enum SwipeMode { NORMAL, ACTION, LINKAGE }

    public enum ShowMode { LayDown, PullOut }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    public interface OnDragListener {
        void onDrag(float fraction, Status status, boolean isTouched);
    }

    public interface OnRevealListener {
        void onReveal(View child, DragEdge edge, float fraction, int distance);
    }

    public interface SwipeDenier {
        boolean shouldDenySwipe(MotionEvent ev);
    }

    private static final int ANIMATION_TIME = 200;

    private final List<SwipeListener> mSwipeListeners = new ArrayList<>();
    private final List<OnDragListener> mDragListeners = new ArrayList<>();
    private final SparseArray<OnRevealListener> mRevealListeners = new SparseArray<>();
    private final List<SwipeDenier> mSwipeDeniers = new ArrayList<>();
    private final int mTouchSlop;

    private SwipeMode mSwipeMode = SwipeMode.NORMAL;
    private ShowMode mShowMode = ShowMode.PullOut;
    private DragEdge mDragEdge = DragEdge.Right;
    private View mBottomView;
    private boolean mSwipeEnabled = true;

    /** How far the surface is moved from its place, 0 (closed) to getDragDistance() (open). */
    private int mOffset;
    private Status mStatus = Status.Close;
    private ValueAnimator mAnimator;

    private float mDownX;
    private float mDownY;
    private int mDownOffset;
    private boolean mIsDragging;
    private boolean mIsDenied;
    private boolean mIsLongPressed;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The view under the surface, shown by a drag from edge. */
    public void addDrag(DragEdge edge, View bottomView) {
        mDragEdge = edge;
        mBottomView = bottomView;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        mSwipeListeners.add(listener);
    }

    public void addOnDragListener(OnDragListener listener) {
        mDragListeners.add(listener);
    }

    /** Told while the child with childId is shown by a drag. */
    public void addRevealListener(int childId, OnRevealListener listener) {
        mRevealListeners.put(childId, listener);
    }

    /** A denier answering true for a touch-down keeps that gesture from swiping. */
    public void addSwipeDenier(SwipeDenier denier) {
        mSwipeDeniers.add(denier);
    }

    /** PullOut: the bottom view moves in with the surface; LayDown: it lies still under it. */
    public void setShowMode(ShowMode mode) {
        mShowMode = mode;
        requestLayout();
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public void setSwipeMode(SwipeMode mode) {
        mSwipeMode = mode;
    }

    public SwipeMode getSwipeMode() {
        return mSwipeMode;
    }

    public DragEdge getDragEdge() {
        return mDragEdge;
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public View getCurrentBottomView() {
        return mBottomView;
    }

    /** How far the surface may be dragged: the width of the view under it. */
    public int getDragDistance() {
        return mBottomView == null ? 0 : mBottomView.getMeasuredWidth();
    }

    /** How far a drag must go to run the swipe action: half the item. */
    public int getActionModeThreshold() {
        return getMeasuredWidth() / 2;
    }

    public void open() {
        open(true);
    }

    /** Moves the surface aside so the whole bottom view shows. */
    public void open(boolean smooth) {
        moveTo(getDragDistance(), smooth);
    }

    public void close() {
        close(true);
    }

    /** Puts the surface back in place. */
    public void close(boolean smooth) {
        moveTo(0, smooth);
    }

    private void moveTo(int offset, boolean smooth) {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        if (offset == mOffset) {
            return;
        }
        if (!smooth) {
            setOffset(offset, false);
            return;
        }
        mAnimator = ValueAnimator.ofInt(mOffset, offset);
        mAnimator.setDuration(ANIMATION_TIME);
        mAnimator.addUpdateListener(animation -> setOffset((Integer) animation.getAnimatedValue(), false));
        mAnimator.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev) || super.onInterceptTouchEvent(ev);
    }

    /**
     * Takes the whole gesture when it may swipe. The list then no longer sees the touches, so a tap is
     * passed on as its item click (or closes an open item) and a long press as its item long click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean wasDragging = mIsDragging;
        boolean handled = handleTouch(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && !mIsDenied) {
            mIsLongPressed = false;
            removeCallbacks(mLongPress);
            postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
            return true;
        }
        if (mIsDragging || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(mLongPress);
        }
        if (action == MotionEvent.ACTION_UP && !wasDragging && !mIsDenied && !mIsLongPressed) {
            if (mStatus != Status.Close) {
                close();
            } else if (getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) getParent();
                int position = list.getPositionForView(this);
                if (position != AdapterView.INVALID_POSITION) {
                    list.performItemClick(this, position, list.getItemIdAtPosition(position));
                }
            }
            return true;
        }
        return super.onTouchEvent(ev) || handled || !mIsDenied;
    }

    private final Runnable mLongPress = () -> {
        if (mIsDragging || !(getParent() instanceof AdapterView)) {
            return;
        }
        AdapterView<?> list = (AdapterView<?>) getParent();
        int position = list.getPositionForView(this);
        AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
        if (position != AdapterView.INVALID_POSITION && listener != null) {
            mIsLongPressed = listener.onItemLongClick(list, this, position, list.getItemIdAtPosition(position));
        }
    };

    /** Follows a horizontal drag; returns true while it moves the surface. */
    private boolean handleTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownOffset = mOffset;
                mIsDragging = false;
                mIsDenied = !mSwipeEnabled || getDragDistance() == 0;
                for (SwipeDenier denier : mSwipeDeniers) {
                    mIsDenied |= denier.shouldDenySwipe(ev);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mIsDenied) {
                    return false;
                }
                float dx = ev.getX() - mDownX;
                if (!mIsDragging) {
                    if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(ev.getY() - mDownY)) {
                        return false;
                    }
                    mIsDragging = true;
                    if (mAnimator != null) {
                        mAnimator.cancel();
                        mAnimator = null;
                    }
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                // Dragging toward the edge's opposite side opens.
                int moved = (int) (mDragEdge == DragEdge.Right ? -dx : dx);
                setOffset(Math.max(0, Math.min(getDragDistance(), mDownOffset + moved)), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mIsDragging) {
                    return false;
                }
                mIsDragging = false;
                if (mOffset * 2 >= getDragDistance()) {
                    open();
                } else {
                    close();
                }
                return true;
            default:
                return mIsDragging;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mOffset = Math.min(mOffset, getDragDistance());
        placeChildren();
    }

    /** The surface moved by mOffset from its place; the bottom view at the drag edge, beside or under it. */
    private void placeChildren() {
        View surface = getSurfaceView();
        if (surface == null || surface == mBottomView) {
            return;
        }
        int sign = mDragEdge == DragEdge.Right ? -1 : 1;
        int surfaceLeft = getPaddingLeft() + sign * mOffset;
        surface.layout(surfaceLeft, surface.getTop(), surfaceLeft + surface.getMeasuredWidth(), surface.getBottom());
        if (mBottomView == null) {
            return;
        }
        int width = mBottomView.getMeasuredWidth();
        int shift = mShowMode == ShowMode.PullOut ? width - mOffset : 0;
        int bottomLeft = mDragEdge == DragEdge.Right
                ? getMeasuredWidth() - getPaddingRight() - width + shift
                : getPaddingLeft() - shift;
        mBottomView.layout(bottomLeft, mBottomView.getTop(), bottomLeft + width, mBottomView.getBottom());
    }

    private void setOffset(int offset, boolean isTouched) {
        int old = mOffset;
        Status oldStatus = mStatus;
        mOffset = offset;
        int distance = getDragDistance();
        mStatus = offset <= 0 ? Status.Close : offset >= distance ? Status.Open : Status.Middle;
        if (old == 0 && offset > 0) {
            for (SwipeListener listener : new ArrayList<>(mSwipeListeners)) {
                listener.onStartOpen(this);
            }
        } else if (oldStatus == Status.Open && mStatus != Status.Open) {
            for (SwipeListener listener : new ArrayList<>(mSwipeListeners)) {
                listener.onStartClose(this);
            }
        }
        placeChildren();
        invalidate();

        // The fraction is where the surface's edge on the drag side now is, over the item's width.
        View surface = getSurfaceView();
        float fraction = 0f;
        if (surface != null && getMeasuredWidth() > 0) {
            fraction = (float) (mDragEdge == DragEdge.Right ? surface.getRight() : surface.getLeft())
                    / getMeasuredWidth();
        }
        for (OnDragListener listener : new ArrayList<>(mDragListeners)) {
            listener.onDrag(fraction, mStatus, isTouched);
        }
        if (offset > 0 && distance > 0) {
            for (int i = 0; i < mRevealListeners.size(); i++) {
                View child = findViewById(mRevealListeners.keyAt(i));
                if (child != null) {
                    mRevealListeners.valueAt(i).onReveal(child, mDragEdge, (float) offset / distance, offset);
                }
            }
        }
        if (mStatus != oldStatus && mStatus == Status.Open) {
            for (SwipeListener listener : new ArrayList<>(mSwipeListeners)) {
                listener.onOpen(this);
            }
        } else if (mStatus != oldStatus && mStatus == Status.Close) {
            for (SwipeListener listener : new ArrayList<>(mSwipeListeners)) {
                listener.onClose(this);
            }
        }
    }

    /** Close, Open, or Middle while between. */
    public Status getOpenStatus() {
        return mStatus;
    }
}
