// Stands in for the device vendor's framework SwipeLayout: a list item whose surface (its last child) would
// be dragged aside to show the view under it. This device has no swipe gesture, so the item stays closed
// and no swipe, drag or reveal event ever fires.
package huawei.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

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

    private SwipeMode mSwipeMode = SwipeMode.NORMAL;
    private DragEdge mDragEdge = DragEdge.Right;
    private View mBottomView;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The view under the surface, shown by a drag from edge. */
    public void addDrag(DragEdge edge, View bottomView) {
        mDragEdge = edge;
        mBottomView = bottomView;
    }

    public void addSwipeListener(SwipeListener listener) {
    }

    public void addOnDragListener(OnDragListener listener) {
    }

    public void addRevealListener(int childId, OnRevealListener listener) {
    }

    public void addSwipeDenier(SwipeDenier denier) {
    }

    public void setShowMode(ShowMode mode) {
    }

    public void setSwipeEnabled(boolean enabled) {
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

    public void close() {
        close(true);
    }

    /** Puts the surface back in place. */
    public void close(boolean smooth) {
        View surface = getSurfaceView();
        if (surface != null) {
            surface.setTranslationX(0f);
        }
    }
}
