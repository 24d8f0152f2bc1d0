/*
 * Conversation list view that ties list scrolling to a search header above it. As rows move,
 * onScroll turns the change in first-row position into a pixel offset and shifts the header's
 * translationY, clamped between zero and minus its measured height. When a touch lifts or a fling
 * stops, an animator snaps the header fully shown or fully hidden. The view forwards scroll state
 * to a listener, the adapter and ContactPhotoManager, defers some scrolls until the next layout,
 * opens conversations from hardware keys, and plays delete animations before running a destructive
 * action. Several paths use the controller and search view without null checks, so setController
 * and setSearchView are expected to be called before any scrolling or touch input.
 */
package com.android.mail.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;

import com.android.baseutils.LogUtils;
import com.android.mail.browse.ConversationItemView;
import com.android.mail.photomanager.ContactPhotoManager;
import com.android.mail.providers.Conversation;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.ui.HwSearchSubTabWidget;
import com.huawei.mail.ui.ToTopOperations;
import com.huawei.uikit.phone.hwscrollbarview.widget.HwScrollbarView;
import com.huawei.work.email.EmailModuleController;

import huawei.android.widget.ListView;
import huawei.android.widget.SimpleCursorSwipeAdapter;

import java.util.ArrayList;
import java.util.List;

public class SwipeableListView extends ListView
        implements AbsListView.OnScrollListener, ActionableToastBar.ActionClickedListener {

    private static final String LOG_TAG = "SwipeableListView";
    /**
     * Smooth-scroll duration in milliseconds that scrollToListTop uses for the final glide to
     * position 0.
     */
    private static final int DURATION_THRESHOLD = 600;
    /**
     * Multiplied by the visible child count in scrollToListTop to decide how far back the list
     * jumps before it smooth-scrolls.
     */
    private static final int SELECTED_ITEM_LIMIT = 15;
    /**
     * Last state passed to onScrollStateChanged; onTouchEvent reads it to decide whether a lifted
     * finger should snap the header.
     */
    private int mScrollingMode;
    private EmailModuleController mController;
    private boolean mScrolling;
    private boolean mIsPlayingAnimtion;
    /**
     * Set with mDistance and mDuration by smoothScrollByAfterLayout, and used once by onLayout
     * after the children are laid out.
     */
    private boolean mIsNeedScrollAfterLayout = false;
    private OnScrollStateChangedListener mScrollStateChangedListener;
    private int mDistance;
    private int mDuration;
    /**
     * Baseline from the previous onScroll call; getListScrollOffset compares the current first row
     * against this and mOldChildTop.
     */
    private int mOldFirstVisibleItem = 0;
    private int mOldChildTop = 0;
    private View mSearchView;
    private int mViewMode;
    /**
     * Set to true when scrolling starts while a state listener is attached, and toggled by
     * setConvSyncDisabledTipTopPadding; callers read it through getIsNeedClearInput.
     */
    private boolean mIsNeedClearInput = true;
    /**
     * Holds at most one header animation at a time; cancelAnimator cancels it and drops the
     * reference before each new one starts.
     */
    private ObjectAnimator mAnimator;
    private int mTouchSlop;
    private HwSearchSubTabWidget mSubTabWidget;
    private int mOverScrollY = 0;
    private HwScrollbarView mScrollBarView;
    /**
     * Pixels subtracted in adjustScrollbarTranslationY; updateScrollbarBottomMargin switches
     * between this default and the toolbar height.
     */
    private float mScrollbarBottomMargin = 60.0f;
    private Activity mActivity;
    /**
     * Y of the last down event and of the latest move; the gap between them, checked against
     * mTouchSlop, decides nested scrolling.
     */
    private float mStartY;
    private float mCurrentY;

    public interface OnScrollStateChangedListener {
        /**
         * Notify that the list-scroll state changed.
         */
        void onScrollStateChanged(boolean scrolling);
    }

    public SwipeableListView(Context context) {
        this(context, null);
    }

    public SwipeableListView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Registers itself as its own scroll listener so every scroll drives the header logic below,
     * and caches the scaled touch slop for the nested-scroll check.
     */
    public SwipeableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
        setChoiceMode(8);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        AnimatedAdapter adapter = getAnimatedAdapter();
        // While the adapter asks for a delayed refresh and no delete animation is running, layout
        // is skipped entirely, so the children keep their old positions.
        if (adapter != null && adapter.getIfNeedDelayRefreshList() && !isPlayingAnimation()) {
            LogUtils.info(LOG_TAG, "delay to refresh, return");
            return;
        }
        super.onLayout(changed, left, top, right, bottom);
        // The pending scroll runs after super.onLayout so the distance applies to freshly laid-out
        // children, and the flag is cleared first so it fires only once.
        if (mIsNeedScrollAfterLayout) {
            mIsNeedScrollAfterLayout = false;
            smoothScrollBy(mDistance, mDuration);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The top padding comes from dimension resources and the header height, which can change
        // with the configuration, so it is worked out again here.
        setConvSyncDisabledTipTopPadding();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * Attaches a listener to be notified of changes to the list scroll state.
     */
    public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
        mScrollStateChangedListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Events whose action index points at a second or later pointer are consumed here and
        // never reach super, so extra fingers do not move the list.
        if (event.getPointerCount() > 1 && event.getActionIndex() >= 1) {
            LogUtils.debug(LOG_TAG, "multi pointers");
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down position becomes the reference point for every later move in this
                // gesture; up and cancel reset both values to 0.
                mStartY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mCurrentY = event.getY();
                setNestedScrollingEnabled(mStartY, mCurrentY);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mStartY = 0;
                mCurrentY = 0;
                break;
            default:
                // no-op
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Snaps the header only when no fling is under way; if the list keeps moving,
                // onScrollStateChanged snaps it once the list reaches idle. Open swipe options
                // close on every lift or cancel.
                if (mScrollingMode == OnScrollListener.SCROLL_STATE_IDLE) {
                    updateSearchViewTranslationByAnim();
                }
                closeShownOptions();
                break;
            case MotionEvent.ACTION_MOVE:
            default:
                //do nothing
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            float value = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            // Wheel or trackpad input: each axis unit moves the header by its full measured
            // height, so a value of 1.0 with a 150 px header asks for +150, which
            // setSearchViewTranslationY clamps to 0.
            if (value > 0.0f && canScrollUp()) {
                updateSearchViewTranslationY(value * mSearchView.getMeasuredHeight());
            } else if (value < 0.0f && canScrollDown()) {
                updateSearchViewTranslationY(value * mSearchView.getMeasuredHeight());
            }
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Finds the list position of the given item view, falling back to a lookup by
     * conversation id among the visible children.
     */
    public int findConversation(ConversationItemView v, Conversation targetConv) {
        int position;
        try {
            // getPositionForView can throw, so any exception is logged and treated like -1, which
            // then triggers the lookup by conversation id.
            position = getPositionForView(v);
        } catch (Exception e) {
            LogUtils.warn(LOG_TAG, e, "Exception finding position; using alternate strategy");
            position = -1;
        }
        if (position == -1) {
            position = getConversationItemPosition(targetConv);
        }
        return position;
    }

    private int getConversationItemPosition(Conversation conversation) {
        if (conversation == null) {
            LogUtils.warn(LOG_TAG, "conversation is null");
            return -1;
        }
        // Scans only the attached children, so a conversation that is off screen yields -1. A
        // match at child index 3 with first visible position 20 returns 23.
        final int lastVisiblePosition = getChildCount();
        for (int i = 0; i < lastVisiblePosition; i++) {
            View child = getChildAt(i);
            if (child instanceof EmailSwipeLayout) {
                ConversationItemView itemView = ((EmailSwipeLayout) child).getConversationItemView();
                Conversation meme = itemView.getConversation();
                if (conversation.id == meme.id) {
                    return getFirstVisiblePosition() + i;
                }
            }
        }
        LogUtils.warn(LOG_TAG, "invalid position, conv: %d", conversation.id);
        return -1;
    }

    private AnimatedAdapter getAnimatedAdapter() {
        // The cast assumes the list was given an AnimatedAdapter; any other adapter type makes
        // this throw ClassCastException.
        return (AnimatedAdapter) getAdapter();
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        boolean returnValue = super.performItemClick(view, position, id);
        // Runs after super has dispatched the click, and only unchecks the row when it is
        // currently visible.
        if (mController.getViewMode().isListMode()) {
            //Workaround: after performing item click, reset the item is not checked
            View targetView = getChildAtPosition(position);
            if (targetView != null) {
                setItemChecked(position, false);
            }
        }
        return returnValue;
    }

    private int getListScrollOffset(int firstVisibleItem, View firstVisibleChild) {
        // Movement of the first row since the last call, where a positive value means content
        // moved down.
        int offset = firstVisibleChild.getTop() - mOldChildTop;

        if (mOldFirstVisibleItem != firstVisibleItem) {
            // When the first row changed, each row passed is counted as one current-row height.
            // Example: old row 5 at top -40, new row 6 at top -10, height 100 gives 30 - 100 =
            // -70. The old index is smaller and the result is negative, so it is kept, and the
            // header rises 70 px. A mismatched sign means the equal-height estimate failed.
            offset -= (firstVisibleItem - mOldFirstVisibleItem) * firstVisibleChild.getHeight();
            // Keep the offset only when its sign matches the scroll direction
            if (!(mOldFirstVisibleItem > firstVisibleItem && offset > 0
                    || mOldFirstVisibleItem < firstVisibleItem && offset < 0)) {
                offset = 0;
            }
        }
        return offset;
    }

    /**
     * {@link android.widget.AbsListView.OnScrollListener#onScroll(AbsListView, int, int, int)}
     */
    @Override
    public final void onScroll(
            AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mScrollBarView != null) {
            // Undoes any shift made by adjustScrollbarTranslationY on every scroll frame.
            mScrollBarView.setTranslationY(0);
        }
        // At the top, the to-top control is hidden and a partly hidden header is shown fully. The
        // baseline resets to the padding top, so the next offset is measured from the start of the
        // list.
        if (isOnTop()) {
            if (mController != null) {
                ToTopOperations.onToTopVisible(mController.getActivity(), this, 0 /* invisible */);
            }
            if (mSearchView != null && !isSearchState() && mSearchView.getTranslationY() < 0) {
                cancelAnimator();
                setSearchViewTranslationY(0);
            }
            mOldChildTop = getPaddingTop();
            mOldFirstVisibleItem = firstVisibleItem;
            return;
        }

        final View firstChild = getChildAt(0);
        // No children means there is no row to measure from, so only the baseline is refreshed.
        if (firstChild == null) {
            mOldChildTop = getPaddingTop();
            mOldFirstVisibleItem = firstVisibleItem;
            return;
        }
        // In search states the header is left where it is; otherwise a negative offset hides it
        // and a positive one reveals it.
        if (mSearchView != null && !isSearchState()) {
            updateSearchViewTranslationY(getListScrollOffset(
                    firstVisibleItem,firstChild));
        }
        // Saving the baseline on every frame keeps each offset incremental rather than cumulative.
        mOldChildTop = firstChild.getTop();
        mOldFirstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        LogUtils.debug(LOG_TAG,
            "onScrollStateChanged scrollState %d, old state %d", scrollState, mScrollingMode);

        // When a drag starts while the list itself lacks focus, whichever view in the activity
        // holds focus gives it up.
        if (SCROLL_STATE_TOUCH_SCROLL == scrollState && mActivity != null && !hasFocus()) {
            View curFocusView = mActivity.getCurrentFocus();
            if (curFocusView != null) {
                curFocusView.clearFocus();
            }
        }

        mScrollingMode = scrollState;
        // Any non-idle state cancels the snap animation so the header follows the rows. The
        // listener hears only about the scrolling case, and mIsNeedClearInput is set only when a
        // listener exists.
        mScrolling = scrollState != OnScrollListener.SCROLL_STATE_IDLE;
        if (mScrolling) {
            cancelAnimator();
            if (mScrollStateChangedListener != null) {
                mScrollStateChangedListener.onScrollStateChanged(mScrolling);
                mIsNeedClearInput = true;
            }
        } else {
            // On reaching idle the header snaps unless the search exit animation owns it; the
            // controller is then told an animation ended.
            if (!isSearchExitAnimating()) {
                updateSearchViewTranslationByAnim();
            }
            mController.onAnimationEnd(null);
        }

        // Only need to post onToTopVisible if the list is not on top
        if (!isOnTop()) {
            ToTopOperations.onToTopVisible(mController.getActivity(),
                this, mScrolling ? 1 : 2/*visible*/);
        }

        // The adapter and the contact photo manager get the raw state, so the adapter's animations
        // and photo loading can respond to scrolling.
        AnimatedAdapter adapter = getAnimatedAdapter();
        if (adapter != null) {
            adapter.onScrollStateChanged(scrollState);
        }

        ContactPhotoManager.onScrollStateChanged(scrollState);
    }

    /**
     * Return whether the list is scrolling.
     */
    public boolean isScrolling() {
        return mScrolling;
    }

    /**
     * Clears only the boolean; mScrollingMode keeps the last state until the next
     * onScrollStateChanged call.
     */
    public void mandatoryResetListScrollingMode() {
        mScrolling = false;
    }

    /**
     * Scrolls the list back to the top and reports the action.
     */
    @Override
    public void onActionClicked(Context context) {
        LogUtils.debug(LOG_TAG, "ListSaveRestore->onActionClicked");
        // Scrolls to the top through a posted runnable and records one return-to-top event with
        // the reporting helper.
        scrollToListTop();
        EmailBigDataReport.reportData(1031, "{RETURN_TO_TOP:%d}", 1);
    }

    private boolean isOnTop() {
        return !canScrollUp();
    }

    /**
     * Sets the Controller for this view.
     */
    public void setController(EmailModuleController controller) {
        mController = controller;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void closeShownOptions() {
        if (getAnimatedAdapter() != null) {
            ((SimpleCursorSwipeAdapter) getAnimatedAdapter()).closeAllItems();
        }
    }

    /**
     * Whether the list can be scrolled up.
     * @return whether it can be scrolled up
     */
    public boolean canScrollUp() {
        // True when rows sit above the first visible one, or when the first child's top lies above
        // the top padding. With padding 150 and child top 120, this returns true.
        boolean canScrollUp = getFirstVisiblePosition() > 0;
        if (!canScrollUp && getChildCount() > 0) {
            canScrollUp = getChildAt(0).getTop() < getPaddingTop();
        }
        return canScrollUp;
    }

    /**
     * Whether the list can be scrolled down.
     * @return whether it can be scrolled down
     */
    public boolean canScrollDown() {
        int lastChildIndex = getChildCount();
        // Rows exist past the attached ones when first position plus child count is below the
        // adapter count; otherwise the last child's bottom is checked against the height minus
        // bottom padding.
        boolean canScrollDown = (getFirstVisiblePosition() + lastChildIndex) < getCount();
        if (!canScrollDown && lastChildIndex > 0) {
            canScrollDown = getChildAt(lastChildIndex - 1).getBottom()
                    > getHeight() - getPaddingBottom();
        }
        return canScrollDown;
    }

    /**
     * Modify {@link ListView#setSelection(int)} to {@link ListView#setSelectionFromTop(int, int)}
     * to set the position of selected item to it's current top. So it can keep the current
     * position when select item that out of visible area.
     */
    @Override
    public void setSelection(int position) {
        // E-ink devices keep the default selection behaviour.
        if (HwUtils.isEink()) {
            super.setSelection(position);
            return;
        }
        // For a visible target, setSelectionFromTop measures from the padded top, so passing top
        // minus padding keeps the row in place. A row at 300 with padding 150 stays at 300.
        View view = getChildAt(position - getFirstVisiblePosition());
        if (view == null) {
            super.setSelection(position);
        } else {
            int top = view.getTop();
            setSelectionFromTop(position, top - getPaddingTop());
        }
    }

    public void setSearchView(View searchView) {
        mSearchView = searchView;
    }

    public void setSubTabWidget(HwSearchSubTabWidget subTabWidget) {
        this.mSubTabWidget = subTabWidget;
    }

    public void setScrollBarView(HwScrollbarView scrollBarView) {
        this.mScrollBarView = scrollBarView;
    }

    public void onViewModeChanged(int newMode) {
        mViewMode = newMode;
        // The scroll to the top happens only when the stored baseline is zero and the controller
        // reports a return from search mode into the conversation list.
        if (mOldFirstVisibleItem == 0 && mOldChildTop == 0 && isEnterSearchModeToConversationListMode()) {
            scrollToListTop();
        }
    }

    public boolean isSearchState() {
        // Modes 7, 3 and 9 always count as search states. Mode 4 counts only with tablet UI, two
        // panes, and not full screen. While true, onScroll leaves the header alone.
        if (mViewMode == 7 || mViewMode == 3 || mViewMode == 9) {
            return true;
        } else if (mViewMode == 4
                && Utils.useTabletUI(getResources())) {
            if (mController != null && mController.isTwoPane() && !mController.isCurrentFullScreenMode()) {
                return true;
            }
        }
        return false;
    }

    public void updatePadding(int topPadding) {
        // Sets the top padding and zero bottom padding on both the list and the scroll bar.
        updateViewPadding(topPadding, 0);
    }


    public boolean getIsNeedClearInput() {
        return mIsNeedClearInput;
    }

    /**
     * For Conversation Sync disabled tip
     */
    public void setConvSyncDisabledTipTopPadding() {
        // Returns at once when no search view is attached.
        if (mSearchView == null) return;
        int paddingBottom = getPaddingBottom();
        // With the header gone, padding stays as it is and a scroll by minus the
        // header-plus-sub-tab height is queued for the next layout, with duration 0.
        if (mSearchView.getVisibility() == View.GONE) {
            smoothScrollByAfterLayout(-(getResources().getDimensionPixelSize(
                    R.dimen.search_container_height) + Utils.getSubTabHeight(getContext(), mSubTabWidget)), 0);
            mIsNeedClearInput = false;
            LogUtils.debug(LOG_TAG, "Sync is close ");
        } else {
            // At a large font scale the header's actual height is used, otherwise the dimension
            // resource. The queued scroll happens only when the padding really changed, so
            // repeated calls do not scroll again.
            int tipTopPadding = Utils.isBigFontScale() ?
                  mSearchView.getHeight() : getResources().getDimensionPixelSize(R.dimen.search_container_height);
            int previousPadding = getPaddingTop();
            updateViewPadding(tipTopPadding, paddingBottom);
            if (previousPadding != tipTopPadding) {
                smoothScrollByAfterLayout(-tipTopPadding, 0);
            }
            mIsNeedClearInput = true;
            LogUtils.debug(LOG_TAG, "Sync is open ");
        }
    }

    private void updateViewPadding(int paddingTop, int paddingBottom) {
        // The scroll bar's padding is kept in step with the list's padding so its track lines up
        // with the rows.
        if (mScrollBarView != null) {
            mScrollBarView.setPadding(mScrollBarView.getPaddingLeft(), paddingTop,
                                      mScrollBarView.getPaddingRight(), paddingBottom);
        }
        setPadding(0/*left*/, paddingTop, 0/*right*/, paddingBottom);
    }

    private void setSearchViewTranslationY(float translationY) {
        // Clamps to between minus the measured height and 0. With a 150 px header, -200 becomes
        // -150 and 20 becomes 0.
        if (translationY > 0) {
            translationY = 0;
        } else if (translationY < -mSearchView.getMeasuredHeight()) {
            translationY = -mSearchView.getMeasuredHeight();
        }
        // Leave the search view alone while its exit animation is running
        if (!isSearchExitAnimating()) {
            mSearchView.setTranslationY(translationY);
        }
    }

    private boolean isSearchExitAnimating() {
        // True only when the controller, its list fragment and the fragment's exit animator all
        // exist and the animator is running.
        if (mController == null
            || mController.getEmailConversationListFragment() == null
            || mController.getEmailConversationListFragment().getExitSearchAnimation() == null) {
            return false;
        }
        Animator animator = mController.getEmailConversationListFragment().getExitSearchAnimation();
        return animator.isRunning();
    }

    private void updateSearchViewTranslationY(float offset) {
        // A zero offset would only read and write back the same translation, so it returns early.
        if (offset == 0) {
            return;
        }

        setSearchViewTranslationY(mSearchView.getTranslationY() + offset);
    }

    private void updateSearchViewTranslationByAnim() {
        // A non-zero scrollY means the list is over-scrolled, and the header is left alone.
        if (getScrollY() != 0) {
            LogUtils.info(LOG_TAG, "listView is in overScroll mode");
            return;
        }

        float translationY = mSearchView.getTranslationY();
        if (translationY == 0) {
            return;
        }

        if (ViewMode.isSearchMode(mController.getViewMode().getMode())) {
            return;
        }
        // First row pulled below the top edge: the header is revealed with the slower decelerating
        // animation.
        if (getFirstVisiblePosition() == 0
                && getChildCount() > 0
                && getChildAt(0).getTop() > 0) {
            translateViewInConstantTime(mSearchView, 0, true);
            return;
        }

        // Snaps to the nearer end. With a 150 px header, -60 is above -75 and shows it, -100 hides
        // it, and -150 is already hidden so nothing runs.
        float minTranslation = -mSearchView.getMeasuredHeight();
        if (translationY > minTranslation / 2) {
            translateViewInConstantTime(mSearchView, 0, false);
        } else if (translationY > minTranslation) {
            translateViewInConstantTime(mSearchView, minTranslation, false);
        }
    }

    /**
     * Fixed durations regardless of distance: 300 ms with deceleration, or 150 ms with the
     * animator's default interpolator. Any running animation is cancelled first.
     */
    private void translateViewInConstantTime(View view, float dest, boolean useDecelerateInterpolator) {
        if (view == null) {
            return;
        }
        float origin = view.getTranslationY();
        cancelAnimator();
        mAnimator = ObjectAnimator.ofFloat(view, "translationY", origin, dest);
        if (useDecelerateInterpolator) {
            mAnimator.setDuration(300);
            mAnimator.setInterpolator(new DecelerateInterpolator());
        } else {
            mAnimator.setDuration(150);
        }
        mAnimator.start();
    }

    private void smoothScrollByAfterLayout(int offset, int duraction) {
        // Only records the request; onLayout performs it, and a later call before layout replaces
        // the values.
        mIsNeedScrollAfterLayout = true;
        mDistance = offset;
        mDuration = duraction;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Returns the insets without calling super, so the list itself applies none of them.
        return insets;
    }

    private boolean handleKeyEvent(int keyCode) {
        // Only a selected swipe row outside full screen is handled. The row is checked first, then
        // Enter opens an aggregation group, a draft, or switches to full screen, while other keys
        // view the conversation. Only the full-screen path returns true.
        View view = getSelectedView();
        if (mController == null) {
            return false;
        }
        boolean isFullScreen = mController.isCurrentFullScreenMode();
        if (view instanceof EmailSwipeLayout && !isFullScreen) {
            ConversationItemView txtView = ((EmailSwipeLayout) view).getConversationItemView();
            Conversation targetConv = txtView.mHeader.conversation;
            int position = findConversation(txtView, targetConv);
            setItemChecked(position, true);
            boolean isDrafts = false;
            if (mController.getFolder() != null) {
                isDrafts = mController.getFolder().isDraft();
            }
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (txtView.mHeader.isAggregationGroupItem) {
                    txtView.performClick();
                } else if (isDrafts  && mController.getEmailConversationListFragment() != null) {
                    mController.getEmailConversationListFragment().viewConversation(position);
                } else {
                    // When the controller reports a mask, nothing happens and false is returned.
                    if (mController.isHasMask()) {
                        return false;
                    }
                    goingToFullScreen();
                    return true;
                }
            } else {
                txtView.setSelected(true);
                mController.setIsFromHandlerForPad(true);
                if (!isDrafts && mController.getEmailConversationListFragment() != null) {
                    mController.getEmailConversationListFragment().viewConversation(position);
                }
            }
        }
        return false;
    }

    private boolean isKeyEventShouldHandled(int keyCode) {
        return (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_TAB);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With the drawer open the key is not passed to super, so the list ignores it.
        if (mController.isDrawerOpen()) {
            return false;
        }
        // handleKeyEvent's result is ignored, and super.onKeyUp still runs for every key that
        // reaches this point.
        if (!Utils.isDisplayOnSelf(getContext()) && isKeyEventShouldHandled(keyCode)) {
            handleKeyEvent(keyCode);
        }
        return super.onKeyUp(keyCode, event);
    }

    private void goingToFullScreen() {
        // Full screen is switched on and the action bar updated first, then the controller marks
        // the conversation read in full screen.
        mController.changeFullScreenAndUpdateActionbar(true);
        mController.markConversationReadInFullScreen();
    }

    private void cancelAnimator() {
        // The animator is cancelled only when started or running, but the reference is always
        // dropped.
        if (mAnimator != null && (mAnimator.isStarted() || mAnimator.isRunning())) {
            LogUtils.info(LOG_TAG, "cancelAnimator");
            mAnimator.cancel();
        }
        mAnimator = null;
    }

    private void scrollToListTop() {
        post(new Runnable() {
            @Override
            public void run() {
                // With 10 children the limit is 150; from position 400 the list jumps to 150, then
                // glides to 0 over 600 ms. Posting lets any pending layout finish first.
                final int selectedItemLimit = getChildCount() * SELECTED_ITEM_LIMIT;

                if (getFirstVisiblePosition() > selectedItemLimit) {
                    setSelection(selectedItemLimit);
                }
                smoothScrollToPositionFromTop(0, 0, SwipeableListView.DURATION_THRESHOLD);
            }
        });
    }

    /**
     * Do selected action by animation.
     *
     * @param action  action to be performed.
     */
    public void deleteItemsWithAnimation(final DestructiveAction action) {
        // Before Android Q the action runs at once without animation.
        if (!HwUtils.isRunningQOrLater()) {
            action.performAction();
            return;
        }
        setPlayingAnimation(true);
        // The animator gets a copy of the conversation list, so later changes to the action's list
        // do not affect it.
        List<Conversation> list = action.getConversationList();
        List<Conversation> copyList = new ArrayList<>();
        copyList.addAll(list);

        LogUtils.info(LOG_TAG, "deleteItemsWithAnimator-> " + copyList.size());
        // The lowest bit of the action id marks a swipe delete; only then does remove close each
        // row's swipe layout.
        final boolean isSwipeDelete = (action.getActionId() & 1) != 0;
        deleteItemsWithAnimator(copyList, new DeleteAnimatorCallback() {
            @Override
            public void remove(Object o) {
                if (!isSwipeDelete) {
                    return;
                }
                int position = getItemPosition(o);
                View child = getChildAtPosition(position);
                if (child != null && child instanceof EmailSwipeLayout) {
                    ((EmailSwipeLayout) child).close(false);
                }
            }

            @Override
            public int getItemPosition(Object o) {
                int position = -1;
                if (o instanceof Conversation) {
                    position = getConversationItemPosition((Conversation) o);
                } else {
                    LogUtils.warn(LOG_TAG, "item is not conversation");
                }
                return position;
            }

            @Override
            public void notifyDataSetChanged() {
                LogUtils.debug(LOG_TAG, "notifyDataSetChanged");
            }

            @Override
            public void notifyResult(boolean isSuccess) {
                LogUtils.info(LOG_TAG, "notifyResult " + isSuccess);
                // The flag is cleared before the action runs, and the action runs whether or not
                // the animation succeeded.
                setPlayingAnimation(false);
                action.performAction();
            }
        });
    }

    public boolean isPlayingAnimation() {
        return mIsPlayingAnimtion;
    }

    public void setPlayingAnimation(boolean playingAnimation) {
        this.mIsPlayingAnimtion = playingAnimation;
    }

    @Override
    public void setItemChecked(int position, boolean value) {
        // Only rows attached on screen are updated; off-screen positions just change the checked
        // state.
        super.setItemChecked(position, value);
        // While animating, also clear the checkbox of the unchecked row
        if (mIsPlayingAnimtion && !value) {
            View child = getChildAtPosition(position);
            if (child != null && child instanceof EmailSwipeLayout) {
                ConversationItemView convChild =
                        ((EmailSwipeLayout) child).getConversationItemView();
                convChild.setCheckBoxChecked(value);
            }
        }
    }

    private View getChildAtPosition(int position) {
        // Returns null when the position is not among the attached children.
        return getChildAt(position - getFirstVisiblePosition());
    }

    private boolean isEnterSearchModeToConversationListMode() {
        // True only when a controller and view mode exist, the mode is the conversation list, and
        // the previous mode was search.
        return mController != null && mController.getViewMode() != null && mController.getViewMode().isConversationList() && mController.getViewMode().isPreviousEnterSearchMode();
    }

    private void setNestedScrollingEnabled(float startY, float curY) {
        if (mController == null) {
            return;
        }
        // When the app bar cannot expand, nested scrolling is turned off.
        if (!mController.isHwAppBarExpandable(getResources())) {
            setNestedScrollingEnabled(false);
            return;
        }
        // Within the slop nothing changes. Dragging down past it turns nested scrolling on unless
        // the bar is expanded; dragging up turns it on unless the bar is collapsed. With slop 24,
        // a move from 100 to 130 counts as down.
        if (curY > startY) {
            if (curY - startY > mTouchSlop) {
                setNestedScrollingEnabled(!mController.isHwAppBarExpanded());
            }
        } else {
            if (startY - curY > mTouchSlop) {
                setNestedScrollingEnabled(!mController.isHwAppBarCollapsed());
            }
        }
    }

    public void notifyHwScrollbarView() {
        // Requires setScrollBarView to have been called.
        mScrollBarView.onScrollChanged();
    }

    /**
     * Only stores the value; nothing in this view reads it.
     */
    public int getOverScrollY() {
        return mOverScrollY;
    }

    public void setOverScrollY(int y) {
        mOverScrollY = y;
    }

    public void updateScrollbarBottomMargin(boolean updated) {
        if (updated) {
            // Switches to the toolbar height dimension, or back to the 60 px default.
            mScrollbarBottomMargin = getResources().getDimensionPixelSize(R.dimen.toobar_height);
        } else {
            mScrollbarBottomMargin = 60.0f;
        }
    }

    public void adjustScrollbarTranslationY(int offset) {
        // Offset 500 with the 60 px default gives 440. The next onScroll resets it to 0.
        mScrollBarView.setTranslationY(offset - mScrollbarBottomMargin);
    }
    public void setListContainer(ConversationListView listContainer) {
    }
}
