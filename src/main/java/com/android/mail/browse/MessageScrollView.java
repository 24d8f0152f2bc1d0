package com.android.mail.browse;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.baseutils.LogUtils;
import com.android.mail.ui.ActionableToastBar;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.ui.ToTopOperations;
import com.huawei.mail.utils.AnimationHelper;
import com.huawei.uikit.hwscrollbarview.widget.HwScrollbarHelper;
import com.huawei.uikit.phone.hwscrollbarview.widget.HwScrollbarView;
import com.huawei.work.email.EmailModuleController;

import huawei.android.widget.ScrollView;

import java.util.ArrayList;

/**
 * A scroll view that gives touch priority to its children views rather than
 * itself. By default, {@link android.widget.ScrollView} intercepts touch events, and delivers them
 * to its children views only if no scrolling needs to be performed. This class does the opposite.
 * It gives priority to its children view. ScrollView isn't scrollable if its
 * child (e.g. mConversationContainer) finishes requiring touch events. But it might
 * be scrolled if its touchable child (for example, a CheckBox) returns false to indicate it
 * doesn't want touch events.
 * <p/>
 * It also hides or shows the top and bottom action bars while scrolling.
 */
public class MessageScrollView extends CustomScrollView implements
        ActionableToastBar.ActionClickedListener, NotchAdapterUtils.NotchScreenParamsBackUp {
    /**
     * The distance of touch option to scrollview offset, if it is smaller than this value
     * that being consider to be touch at the top of scrollview
     */
    private static final int MIN_DISTANCE_TO_ACTION_BAR = 150;
    /**
     * Fling speed in px/s that fling() needs before it moves the bars. A positive velocity passes
     * (150, 0), which matches an upward finger travel. A negative one passes (0, 150), the same
     * pair used when the view returns to the top.
     */
    private static final float FLING_MIN_VELOCITY_PX_S = 1000f;
    private static final String TAG = "MsgScroller";
    private float mLastMotionY = 0.0F;
    // When scrolledToTop, ScrollView intercept event and indicate it can't be dropped normally.
    // Once another touchable child want to intercept event, ScrollView give up requestDisallow
    // this event. The reason of using this variable is that requestDisallowInterceptTouchEvent
    // should be one shot.
    private boolean mWantToIntercept;
    // in some special cases, ScrollView just want to interceptTouchEvent and be ready to
    // accept OnTouch.
    private boolean mInterceptNormally;
    // Whether the ScrollView itself should handle touch events touched by its children.
    private boolean mIsToTouchScrollView = true;
    // Indicate whether ScrollView is scrolled to top or not. Updated in onScrollChanged().
    private boolean mIsScrollViewScrolledToTop = true;
    /**
     * Each child appears here once, as addTouchableChild ensures. The order matters in
     * isWebViewScrolledToTop, where the last MessageWebView in the list decides the result.
     */
    private ArrayList<Touchable> mTouchableChildren = new ArrayList<>();
    private float mDownMotionY = 0.0F;
    private float mMoveMotionY = 0.0F;
    private long mLatestActionClicked;
    private View mConversationContainer;
    private HwScrollbarView mHwScrollbarView;
    private EmailModuleController mController;
    private View mActionBarTop, mActionBarBottom;
    /**
     * mScrolloffSet is the upward travel in px a paused ACTION_MOVE must exceed before it updates
     * the bars. The animations also receive it.
     */
    private int mActionBarBottomHeight, mScrolloffSet;
    // the value of the mActionBarHeight will be reset when oriention changes
    private int mActionBarHeight = 0;
    /**
     * One update per gesture: ACTION_DOWN sets this, and the first mid-move bar update clears it.
     * A pause later in the same gesture therefore animates nothing.
     */
    private boolean mMoveChanged = false;

    public MessageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageScrollView(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mConversationContainer = findViewById(R.id.conversation_container);
        if (HwUtils.isEink()) {
            // adjustScrollbarViewPadding returns without change while the bars or the scrollbar
            // view are still unset.
            adjustScrollbarViewPadding();
        }
    }

    /**
     * Register touchable object. Touchable could be implemented by {@link MessageScrollView}'s
     * child if the view want to indicate whether it wants touch event. For example, a TextView
     * has Span in it. Span handles touch event by itself. {@link MessageScrollView} still want
     * to get touch event if no Span is involved and handle it. At this time, the TextView may
     * implement Touchable.
     */
    public void addTouchableChild(Touchable touchable) {
        // Without this check, a repeated add would make clearTouched and touchedChild visit the
        // same child twice. Equality follows equals().
        if (!mTouchableChildren.contains(touchable)) {
            mTouchableChildren.add(touchable);
        }
    }

    public void clearTouchableChildren() {
        mTouchableChildren.clear();
    }

    /**
     * Give each touchableChild a chance to change their internal state if they depend on touched.
     * For example, {@link Touchable}'s ontouch doesn't return true at last, but its child want to
     * get touch event, {@link ScrollView} want to handle touch event by itself.
     */
    private void clearTouched() {
        // dispatchTouchEvent calls this before every event, so wasTouched() afterwards reflects
        // only that one event.
        int numChildren = mTouchableChildren.size();
        for (int i = 0; i < numChildren; i++) {
            mTouchableChildren.get(i).clearTouched();
        }
    }

    /**
     * Return whether one of its touchableChildren wants to touch ScrollView.
     */
    private boolean touchedChild() {
        int numChildren = mTouchableChildren.size();
        boolean childTouched = false;
        for (int i = 0; i < numChildren; i++) {
            Touchable touchable = mTouchableChildren.get(i);
            // This stops at the first child that flagged itself. An empty list yields false, and
            // the scroll view then takes the gesture.
            childTouched = childTouched || touchable.wasTouched();
            if (childTouched) {
                break;
            }
        }
        return childTouched;
    }

    /**
     * Whether the messageWebview is scroll top or not
     *
     * @return true if the messageWebview is at top, false otherwise
     */
    private boolean isWebViewScrolledToTop() {
        boolean isWebViewScrolledToTop = false;
        // There is no break, so the last MessageWebView registered wins. With none registered the
        // result is false, and ACTION_DOWN falls through to mIsScrollViewScrolledToTop.
        for (int i = 0; i < mTouchableChildren.size(); i++) {
            Touchable touchable = mTouchableChildren.get(i);
            if (touchable instanceof MessageWebView) {
                isWebViewScrolledToTop = ((MessageWebView) touchable).mIsWebViewScrolledToTop;
            }
        }
        return isWebViewScrolledToTop;
    }

    public void setHwScrollBarView(HwScrollbarView hwScrollbarView) {
        mHwScrollbarView = hwScrollbarView;
    }

    /**
     * Always give other touchableChildren the permission to respond event temporally. Even though
     * other touchableChildren don't want to pass touch event to its siblings/parents.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Set by dispatchTouchEvent once no child claimed an event. From then on the rest of the
        // gesture is stolen from the children, like a plain ScrollView.
        if (mInterceptNormally) {
            return true;
        }
        // Super is consulted only until it first wants to intercept.
        if (mWantToIntercept) {
            return false;
        }
        // The answer is only recorded and never acted on here. Children still receive the event,
        // and dispatchTouchEvent decides after they have run.
        mWantToIntercept = super.onInterceptTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mHwScrollbarView != null) {
            // Feeds the same event to the scrollbar helper so the bar follows the touch. Skipped
            // while no bar is set.
            HwScrollbarHelper.onScrollableViewTouchEvent(this, mHwScrollbarView, event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Only when all touch of touchableChildren don't want to response touch event, scrollView
     * should occupy this touch event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        float currentY = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Per-gesture state is reset here so intercept decisions from the last gesture do
                // not leak into this one.
                mDownMotionY = ev.getY();
                mWantToIntercept = false;
                mInterceptNormally = false;
                mMoveChanged = true;
                // If the web view is at its top, the scroll view scrolls along. If only the scroll
                // view is at its top, children get the gesture first. If neither is at its top,
                // mIsToTouchScrollView keeps its previous value.
                if (isWebViewScrolledToTop()) {
                    mIsToTouchScrollView = true;
                } else if (mIsScrollViewScrolledToTop) {
                    mIsToTouchScrollView = false;
                } else {
                    LogUtils.debug(TAG, "dispatchTouchEvent-> neither scrollView nor webView scrolled to top.");
                }

                break;
            case MotionEvent.ACTION_UP:
                // Within one action-bar height of the top, the fixed (0, 150) pair is passed
                // instead of the finger travel. A release there therefore gives the same result
                // whichever way the finger moved.
                if (getScrollY() <= mActionBarHeight) {
                    showOrHideActionBar(0, MIN_DISTANCE_TO_ACTION_BAR);
                } else {
                    // Otherwise the whole travel from ACTION_DOWN to release decides.
                    showOrHideActionBar(mDownMotionY, ev.getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                currentY = ev.getY();
                // This fires once per gesture, and only when all of these hold: two consecutive
                // moves report the same Y (the finger paused); the finger has risen more than
                // mScrolloffSet since down; the view is past the top bar height; and the end is
                // not reached. Example: down at 800 and a pause at 600 gives 200 px, which must
                // exceed mScrolloffSet.
                if (mMoveChanged && (mMoveMotionY == currentY) && (mDownMotionY - currentY) > mScrolloffSet
                        && getScrollY() > mActionBarHeight && isShouldBeScroll()) {
                    mMoveChanged = false;
                    LogUtils.info(TAG, "move stopped, update actionbar");
                    showOrHideActionBar(mDownMotionY, currentY);
                }
                mMoveMotionY = currentY;
                // scroll immediately when scroll up to make response faster.
                if ((ev.getY() - mLastMotionY) < -10.0F) {
                    mIsToTouchScrollView = true;
                }
                break;
            default:
                // Ignore
        }

        // currentY equals ev.getY() for every action, so this always holds the last event's Y.
        mLastMotionY = currentY;
        // give each touchableChild a new chance to pass touch event to its children/sibling.
        clearTouched();
        // delegate event to its parent to determine
        boolean handled = super.dispatchTouchEvent(ev);
        // Runs after the children have seen the event. If a child flagged itself, the scroll view
        // also scrolls, but only when mIsToTouchScrollView is set. If no child did, the next
        // events are intercepted normally.
        if (mWantToIntercept) {
            if (touchedChild()) {
                if (mIsToTouchScrollView) {
                    // Called directly so child and scroll view act on the same event. Its result
                    // is ignored, and the children's result is returned.
                    onTouchEvent(ev);
                }
            } else {
                // This handoff is one-shot. onInterceptTouchEvent now returns true until the next
                // ACTION_DOWN.
                mInterceptNormally = true;
                mWantToIntercept = false;
            }
        }
        return handled;
    }

    @Override
    public void onActionClicked(Context context) {
        // this method would cause onScrollChanged, add this record
        mLatestActionClicked = System.currentTimeMillis();
        scrollToToTop();
        //post log
        EmailBigDataReport.reportData(1031, "{RETURN_TO_TOP:%d}", 0);
    }

    /**
     * scroll to top
     */
    public void scrollToToTop() {
        fullScroll(ScrollView.FOCUS_UP);
        showOrHideActionBar(0, MIN_DISTANCE_TO_ACTION_BAR);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // do not clear back button right after a click of it
        // this would occur quite often when click the "to-top" button,
        // which usually makes the following animation not smooth
        long clickIntervalInterval = System.currentTimeMillis() - mLatestActionClicked;
        // The value is 2 only when away from the top and at least 500 ms have passed since the
        // last to-top click. A negative interval counts as stale. Example: a click at 10000 ms and
        // a scroll at 10200 ms give 200, so the value is 0 and the button stays hidden during the
        // animation.
        int newVisible = t != 0 && (clickIntervalInterval <= 0 || clickIntervalInterval >= 500)
                ? 2
                : 0;
        ToTopOperations.onToTopVisible(getContext(), this, newVisible);
        if (newVisible == 0) {
            showOrHideActionBar(0, MIN_DISTANCE_TO_ACTION_BAR);
        }
        // This flag is read on the next ACTION_DOWN.
        if (getScrollY() <= 0) {
            mIsScrollViewScrolledToTop = true;
        } else {
            mIsScrollViewScrolledToTop = false;
        }
        // Bar visibility may have changed, so the scrollbar insets are redone on every scroll.
        adjustScrollbarViewPadding();
    }

    @Override
    public void fling(int velocityY) {
        // Super runs first, so the fling always happens. Only the bar update is skipped near the
        // end.
        super.fling(velocityY);
        if (!isShouldBeScroll()) {
            return;
        }
        float fixedVelocityY = velocityY;
        // A speed of 1000 px/s or less in either direction leaves the bars unchanged.
        if (fixedVelocityY > FLING_MIN_VELOCITY_PX_S) {
            showOrHideActionBar(MIN_DISTANCE_TO_ACTION_BAR, 0);
        } else if (fixedVelocityY < -FLING_MIN_VELOCITY_PX_S) {
            showOrHideActionBar(0, MIN_DISTANCE_TO_ACTION_BAR);
        }
    }

    /**
     * Set ActionBarTop and ActionBarBottom ,for use in showOrHideActionBar
     */
    public void setController(EmailModuleController controller) {
        mController = controller;
        // The bars are looked up through the parent, so this view must already be attached.
        // Otherwise both stay null and showOrHideActionBar does nothing.
        initActionBarView();
    }

    private void initActionBarView() {
        Resources resources = getResources();
        mScrolloffSet = resources.getDimensionPixelSize(R.dimen.scroll_view_offset);
        setActionBarBottomHeight(Utils.isInMultWindowMode(getContext()));
        mActionBarTop = initTopActionBarView();
        mActionBarHeight = Utils.getActionBarHeight(getContext());
        mActionBarBottom = initBottomActionBarView();
    }

    /**
     * If ScrollView is on the top or phone is tablet,
     * show the ActionBar depend on the start Y coordinate when animate.
     */
    private void showOrHideActionBar(float startY, float endY) {
        // Does nothing until setController has found both bars.
        if (mActionBarBottom == null || mActionBarTop == null) {
            LogUtils.warn(TAG, "mActionBarBottom or mActionBarTop ,mPhoteview->is null!!");
            return;
        }
        if (mController == null) {
            LogUtils.warn(TAG, "showOrHideActionBar->mController is null!!");
            return;
        }
        if (HwUtils.isEink()) {
            LogUtils.info(TAG, "The ink screen does not fold the toolbar and action bar.");
            return;
        }
        // When the content is too short to scroll past the bars, the bars are forced visible
        // instead of animated.
        if (!isHideActionBarEnabled()) {
            resetActionBarVisibility();
            return;
        }
        // No bar changes while the translate view is showing.
        if (mController.getTranslateContentView().isPresent()
                && mController.getTranslateContentView().get().getVisibility()
                == View.VISIBLE) {
            return;
        }

        // On tablets, two-pane without full screen animates the toast, bottom and top bars, with
        // the toast keyed on the bottom bar being GONE. Two-pane in full screen animates only the
        // top bar. Single-pane animates all three, with the toast keyed on the top bar.
        if (Utils.useTabletUI(getResources())) {
            if (!Utils.isDisplayOnSelf((getContext()))) {
                return;
            }
            if (mController.isTwoPane() && !mController.isCurrentFullScreenMode()) {
                AnimationHelper.doShowOrhideToastBarAnimation(
                        mController.getToastBar(), startY, endY,
                        mActionBarBottom.getVisibility() == View.GONE, mActionBarBottomHeight,
                        mScrolloffSet);
                AnimationHelper.doShowOrHideAnimation(mActionBarBottom, startY, endY, 1.0f,
                        mScrolloffSet);
                AnimationHelper.doShowOrHideAnimation(mActionBarTop, startY, endY, -1.0f,
                        mScrolloffSet);
            } else if (mController.isTwoPane() && mController.isCurrentFullScreenMode()) {
                AnimationHelper.doShowOrHideAnimation(mActionBarTop, startY, endY, -1.0f,
                        mScrolloffSet);
            } else {
                AnimationHelper.doShowOrhideToastBarAnimation(
                        mController.getToastBar(), startY, endY,
                        mActionBarTop.getVisibility() == View.GONE, mActionBarBottomHeight,
                        mScrolloffSet);
                AnimationHelper.doShowOrHideAnimation(mActionBarBottom, startY, endY, 1.0f,
                        mScrolloffSet);
                AnimationHelper.doShowOrHideAnimation(mActionBarTop, startY, endY, -1.0f,
                        mScrolloffSet);
            }
        } else {
            // On phones, the toast and bottom bar move only in portrait or multi-window mode. The
            // top bar always moves.
            if (!HwUtils.isOrientationLandscape(getResources())
                    || Utils.isInMultiWindowMode()) {
                AnimationHelper.doShowOrhideToastBarAnimation(
                        mController.getToastBar(), startY, endY,
                    mActionBarTop.getVisibility() == View.GONE, mActionBarBottomHeight,
                    mScrolloffSet);
                AnimationHelper.doShowOrHideAnimation(mActionBarBottom, startY, endY, 1.0f,
                        mScrolloffSet);
            }
            AnimationHelper.doShowOrHideAnimation(mActionBarTop, startY, endY, -1.0f,
                    mScrolloffSet);
        }
    }

    /**
     * if the distance of current scrollview of visiable messageWebView to the webViewview bottom less than
     * one scrollOffSet distance, than ScrollView passibly be to the webView bottom,defined ScrollView end
     *
     * @return true if scroll view can scrollView
     */
    private boolean isShouldBeScroll() {
        if (mActionBarTop == null) {
            LogUtils.warn(TAG, "mActionBarBottom or mActionBarTop ,mPhoteview->is null!!");
            return false;
        }
        // The end counts as reached when the visible bottom is within mActionBarBottomHeight of
        // the content end while the top bar shows. Example: 3900 + 1050 = 4950, which is at least
        // 5000 - 56 = 4944, so the result is false.
        if (getScrollY() + getHeight() >= (computeVerticalScrollRange() - mActionBarBottomHeight)
                && mActionBarTop.getVisibility() == View.VISIBLE) {
            LogUtils.debug(TAG, "showOrHideActionBar-> ScrollView end !!");
            return false;
        }

        return true;
    }

    private View initTopActionBarView() {
        return findTargetView(R.id.contact_view);
    }

    private View initBottomActionBarView() {
        return findTargetView(R.id.conversation_view_toolbar_action);
    }

    /**
     * Find both top and bottom actionbar view according to resourceId.
     *
     * @param resourceId needed resourceId
     * @return the view found in the parent, or null
     */
    private View findTargetView(int resourceId) {
        // Searches the parent's tree, so the bars are siblings or their descendants. When
        // detached, the result is null.
        if (getParent() != null) {
            View targetView = ((View) getParent()).findViewById(resourceId);
            if (targetView == null) {
                LogUtils.warn(TAG, "initTabletToolBar return null");
            }
            return targetView;
        }
        return null;
    }

    /**
     * If Orientation changed , reset the height of mActionBarHeight and mActionBarBottomHeight.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both heights depend on configuration, so they are reread here.
        setActionBarBottomHeight(Utils.isInMultWindowMode(getContext()));
        mActionBarHeight = Utils.getActionBarHeight(getContext());
    }

    /**
     * @param displayMode true if it is in multi-window mode
     */
    public void onMultiWindowModeChanged(boolean displayMode) {
        setActionBarBottomHeight(displayMode);
    }

    private void setActionBarBottomHeight(boolean displayMode) {
        int heightId = displayMode ? R.dimen.actionbar_bottom_height_in_mult_window :
                R.dimen.actionbar_bottom_height;
        mActionBarBottomHeight = getResources().getDimensionPixelSize(heightId);
    }

    private boolean isHideActionBarEnabled() {
        // Bars may hide only when the container exceeds the viewport plus one bar height. Example:
        // a viewport of 1800 and a bar of 144 need a container taller than 1944.
        return mConversationContainer != null
                && mConversationContainer.getMeasuredHeight() > (mActionBarHeight + getMeasuredHeight());
    }

    private void resetActionBarVisibility() {
        // Reached only after showOrHideActionBar's null checks. The bottom bar stays as-is in
        // two-pane full screen, and in phone landscape outside multi-window.
        if (Utils.useTabletUI(getResources())) {
            if (!Utils.isDisplayOnSelf((getContext()))) {
                return;
            }
            mActionBarTop.setVisibility(View.VISIBLE);
            if (!mController.isCurrentFullScreenMode() || !mController.isTwoPane()) {
                mActionBarBottom.setVisibility(View.VISIBLE);
            }
        } else {
            mActionBarTop.setVisibility(View.VISIBLE);
            if (!HwUtils.isOrientationLandscape(getResources())
                    || Utils.isInMultiWindowMode()) {
                mActionBarBottom.setVisibility(View.VISIBLE);
            }
        }
    }

    private void adjustScrollbarViewPadding() {
        if (mActionBarBottom == null || mActionBarTop == null || mHwScrollbarView == null) {
            LogUtils.warn(TAG, "mActionBarBottom or mActionBarTop or mHwScrollbarView is null!!");
            return;
        }
        // The scrollbar is inset by the bar height only while the top bar is visible.
        int tempTop = mActionBarTop.getVisibility() == View.VISIBLE ? mActionBarHeight : 0;
        mHwScrollbarView.setPadding(mHwScrollbarView.getPaddingLeft(), tempTop, mHwScrollbarView.getPaddingRight(), 0);
        int tempBottom = mActionBarBottom.getVisibility() == View.VISIBLE ? mActionBarBottomHeight : 0;
        // The scroll view's own padding changes only when HwUtils.isEink() is true, where the bars
        // never animate.
        if (HwUtils.isEink()) {
            setPadding(getPaddingLeft(), tempTop, getPaddingRight(), tempBottom);
        }
        // The cast requires the scrollbar view's parent to be a RelativeLayout. Otherwise it
        // throws ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mHwScrollbarView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.bottomMargin = tempBottom;
        mHwScrollbarView.setLayoutParams(params);
    }

    /**
     * The backup is zero, so there is no horizontal padding to restore.
     */
    @Override
    public int getLeftPaddingBackup() {
        return 0;
    }

    @Override
    public int getRightPaddingBackup() {
        return 0;
    }

    @Override
    public View getView() {
        return this;
    }

    // Expose each of its children whether they want to touch ScrollView or not.
    public interface Touchable {
        /**
         * If Touchable's child could pass event to its parent(ScrollView), setTouched to
         * true.
         */
        boolean wasTouched();

        /**
         * Reset touch state for each event.
         */
        void clearTouched();
    }
}
