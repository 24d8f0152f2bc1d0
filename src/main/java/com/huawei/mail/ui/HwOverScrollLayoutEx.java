/*
 * Overscroll container around the conversation list. Top overscroll is forwarded to the list and
 * the expanded app bar. Bottom overscroll moves the list's scrollbar and arms a load-more that
 * fires when the finger lifts or the gesture is cancelled. Edges count as reached when the body
 * child cannot scroll further vertically. Top overscroll is enabled from the folder, selection and
 * search state. initSettings and setSwipeableListView must run before any overscroll callback,
 * because onBottomOverScroll uses the list field without a null check.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Folder;
import com.android.mail.ui.AnimatedAdapter;
import com.android.mail.ui.EmailSwipeLayout;
import com.android.mail.ui.SwipeableListView;
import com.android.mail.ui.ViewMode;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.uikit.hwoverscrolllayout.widget.HwOnOverScrollListener;
import com.huawei.uikit.hwoverscrolllayout.widget.HwOverScrollCheckListener;
import com.huawei.uikit.hwoverscrolllayout.widget.HwOverScrollLayout;
import com.huawei.work.email.EmailModule;

import huawei.android.widget.ListView;
import huawei.android.widget.appbar.HwExpandedAppbarController;

public class HwOverScrollLayoutEx extends HwOverScrollLayout
        implements HwOnOverScrollListener, HwOverScrollCheckListener {
    private SwipeableListView mSwipeableListView;

    /**
     * Set by every onBottomOverScroll and read when the gesture ends.
     */
    private boolean mIsTriggerLoadMore = false;

    private HwExpandedAppbarController mAppbarController;

    /**
     * While true, top overscroll is not forwarded to the list or the app bar.
     */
    private boolean mIsSwipeRefresh = false;

    public HwOverScrollLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwOverScrollLayoutEx(Context context) {
        this(context, null);
    }

    public HwOverScrollLayoutEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Registers this layout as both its own overscroll listener and its own edge checker, and lets
     * the head child scroll together with the body.
     */
    public void initSettings(View bodyChild, View headChild) {
        setBodyChild(bodyChild);
        setHeadChild(headChild);
        setHeadChildScrollWithBodyChildEnable(true);
        isHeadChildHideAdaptationEnable(false);
        setOnHwOverScrollListener(this);
        setHwOverScrollCheckListener(this);
        setNestedScrollingEnabled(true);
    }

    /**
     * Enables top overscroll when the folder cannot sync, a selection (CAB) mode is active, or a
     * search mode is on. Search is checked only when the first two are false. For example, a
     * syncable folder with no selection and no search disables it, and null input enables it.
     */
    public void updateTopOverScrollEnableState(EmailModule emailModule, Folder folder) {
        if (emailModule == null || folder == null) {
            LogUtils.warn("HwOverScrollLayout", "emailModule or folder is null, set over scroll enabled");
            setTopOverScrollEnable(true);
            return;
        }
        boolean isFolderUnableSync = !Utils.isFolderSyncable(folder)
                || emailModule.getController().getSelectedSet().isCabMode();
        boolean isSearchStatus = false;
        if (!isFolderUnableSync) {
            ViewMode viewMode = emailModule.getController().getViewMode();
            isSearchStatus = viewMode.isSearchMode() || viewMode.isEnterSearchMode();
        }
        setTopOverScrollEnable(isFolderUnableSync || isSearchStatus);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The action is compared unmasked, so secondary-pointer events fall to the default.
        // ACTION_DOWN clears any disallow-intercept left over from an earlier gesture. Load-more
        // is evaluated before the event reaches super.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                triggerLoadMoreIfNeeded();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onTopOverScroll(int overScrollY) {
        if (mAppbarController != null && !mIsSwipeRefresh) {
            mSwipeableListView.setOverScrollY(overScrollY);
            mSwipeableListView.notifyHwScrollbarView();
            try {
                mAppbarController.notifyContentOverScroll(overScrollY);
            } catch (NoSuchMethodError noSuchMethodError) {
                LogUtils.error("HwOverScrollLayout", "the api is not supported at this version");
            }
        }
    }

    @Override
    public boolean isTopEdgeReached() {
        View view = getBodyChild();
        if (view instanceof AdapterView) {
            AdapterView listView = (AdapterView) view;

            if (listView.getFirstVisiblePosition() == 0) {
                View topChildView = listView.getChildAt(0);
                if (topChildView != null
                        && topChildView.getTop() < listView.getPaddingTop()) {
                    return false;
                }
            }
        }
        return isEdgeReached(-1);
    }

    @Override
    public boolean isBottomEdgeReached() {
        return isEdgeReached(1);
    }

    @Override
    public void onBottomOverScroll(int overScrollY) {
        mSwipeableListView.setOverScrollY(overScrollY * -1);
        mSwipeableListView.adjustScrollbarTranslationY(overScrollY);
        mSwipeableListView.notifyHwScrollbarView();
        mIsTriggerLoadMore = overScrollY >= 288;
    }

    @Override
    public void onLeftOverScroll(int overScrollX) {}

    @Override
    public void onRightOverScroll(int overScrollX) {}

    public void setAppbarController(HwExpandedAppbarController appbarController) {
        mAppbarController = appbarController;
    }

    public void setSwipeableListView(SwipeableListView swipeableListView) {
        mSwipeableListView = swipeableListView;
    }

    /**
     * Uses the body child rather than the mSwipeableListView field. The load-more action is
     * skipped in search-result list mode.
     */
    private void triggerLoadMoreIfNeeded() {
        if (!mIsTriggerLoadMore) {
            return;
        }
        View view = getBodyChild();
        if (!(view instanceof SwipeableListView)) {
            LogUtils.warn("HwOverScrollLayout", "child is not SwipeableListView, could not load more");
            return;
        }
        SwipeableListView swipeableListView = (SwipeableListView) view;
        ListAdapter adapter = swipeableListView.getAdapter();
        if (adapter instanceof AnimatedAdapter) {
            LogUtils.info("HwOverScrollLayout", "trigger load more action");
            AnimatedAdapter animatedAdapter = (AnimatedAdapter) adapter;
            if (!ViewMode.isSearchResultListMode(animatedAdapter.getViewMode())) {
                animatedAdapter.triggerLoadMoreAction();
            }
        }
    }

    @Override
    public int setChildViewScrollDirection() {
        return 1;
    }

    /**
     * A direction of -1 checks upward and 1 checks downward. A missing or non-VISIBLE body child
     * never counts as reaching an edge.
     */
    private boolean isEdgeReached(int direction) {
        final View view = getBodyChild();
        return view != null && view.getVisibility() == VISIBLE
                && !view.canScrollVertically(direction);
    }

    @Override
    public boolean isLeftEdgeReached() {
        return false;
    }

    @Override
    public boolean isRightEdgeReached() {
        return false;
    }

    /**
     * Calculate and set right touch inset for avoid check box
     *
     * @param listView view to overScroll
     * @param includeCheckbox checkbox show or not
     */
    public void setCheckboxAreaAsTouchInset(final SwipeableListView listView,
            final boolean includeCheckbox, final int firswPostion, final boolean needRetry) {
        // Both casts require the list to be a huawei.android.widget.ListView.
        if (listView == null) {
            LogUtils.error("HwOverScrollLayout",
                    "View to overScroll perhaps is null, setCheckboxAreaAsTouchInset return directly");
            return;
        }
        int inset = 0;
        int firstVisiblePosition = ((ListView) listView).getFirstVisiblePosition();
        // Uses child index firswPostion while the first visible position is below it, and child 0
        // otherwise. For example, with firswPostion 2, a first visible position of 0 picks child 2
        // and a position of 5 picks child 0.
        int firstPostion = firstVisiblePosition < firswPostion ? firswPostion : 0;
        final View itemView = ((ListView) listView).getChildAt(firstPostion);
        if (!(itemView instanceof EmailSwipeLayout)) {
            LogUtils.warn("HwOverScrollLayout", "setCheckboxAreaAsTouchInset first Postion %d", firstPostion);
            return;
        } else {
            if (includeCheckbox) {
                final EmailSwipeLayout swipeLayout = (EmailSwipeLayout) itemView;
                final View checkboxView = swipeLayout.findViewById(R.id.conversation_list_item_checkbox);
                if (checkboxView == null) {
                    // Retries once after 300 ms with needRetry false, so there is at most one
                    // retry.
                    if (needRetry) {
                        postDelayed(() -> setCheckboxAreaAsTouchInset(
                                listView, includeCheckbox, firswPostion, false),
                                300L);
                    } else {
                        LogUtils.warn("HwOverScrollLayout", "setCheckboxAreaAsTouchInset after delay checkbox still null");
                    }
                    return;
                }
                final int squaredCheckWidth = checkboxView.getWidth();
                final int checkPaddingEnd = swipeLayout.getPaddingEnd();
                float dpi = getContext().getResources().getDisplayMetrics().density;
                if (dpi > 0f) {
                    // Converts the checkbox width plus the row's end padding to dp and rounds. For
                    // example, 96 px + 24 px at density 3 gives 40 + 0.5, which becomes 40. When
                    // the checkbox is excluded, the inset stays 0 and the right inset is cleared.
                    inset = (int) (((float) (squaredCheckWidth + checkPaddingEnd)) / dpi + 0.5f);
                }
            }
            setBodyChildTouchInsets(new Rect(0, 0, inset, 0));
        }
    }

    /**
     * While true, onTopOverScroll stops forwarding offsets to the list and the app bar.
     */
    public void setSwipeRefresh(boolean isSwipeRefresh) {
        mIsSwipeRefresh = isSwipeRefresh;
    }
}
