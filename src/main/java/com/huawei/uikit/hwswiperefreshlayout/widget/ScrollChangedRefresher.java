package com.huawei.uikit.hwswiperefreshlayout.widget;

import android.view.ViewTreeObserver;

/**
 * The type scroll changed listener for refresh
 *
 */
class ScrollChangedRefresher implements ViewTreeObserver.OnScrollChangedListener {
    /**
     * The refresh layout
     */
    final HwSwipeRefreshLayout refreshLayout;

    ScrollChangedRefresher(HwSwipeRefreshLayout swipeRefreshLayout) {
        refreshLayout = swipeRefreshLayout;
    }

    /**
     * Runs on every view-tree scroll change, so onRefresh can be called again on each later scroll
     * change while the content still cannot scroll in direction 1.
     */
    @Override
    public void onScrollChanged() {
        if (refreshLayout.shouldIgnoreScroll()) {
            return;
        }

        if (refreshLayout.refreshListener != null) {
            // Notify the listener once the content can no longer scroll in direction 1
            if (!refreshLayout.canChildScrollUp(1)) {
                refreshLayout.refreshListener.onRefresh();
            }
        }
    }
}
