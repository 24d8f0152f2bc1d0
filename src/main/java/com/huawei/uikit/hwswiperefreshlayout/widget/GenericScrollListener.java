package com.huawei.uikit.hwswiperefreshlayout.widget;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.huawei.uikit.hwunifiedinteract.widget.HwGenericEventDetector;

/**
 * Generic Scroll Listener of HwGenericEventDetector
 *
 */
class GenericScrollListener implements HwGenericEventDetector.OnScrollListener {

    final HwSwipeRefreshLayout refreshLayout;

    private long lastScrollTime;

    GenericScrollListener(HwSwipeRefreshLayout swipeRefreshLayout) {
        refreshLayout  = swipeRefreshLayout;
        lastScrollTime = 0;
    }

    /**
     * Returns true when the event is swallowed: ignored scroll, too-quick repeat, or scroll
     * started.
     */
    @Override
    public boolean onScrollBy(float dx, float dy, @NonNull MotionEvent event) {
        if (refreshLayout.shouldIgnoreScroll()) {
            return true;
        }

        // leave the event to the child while it can still scroll in direction -1
        if (refreshLayout.canChildScrollUp(-1)) {
            lastScrollTime = SystemClock.uptimeMillis();
            /**
             * Reset scroll trigger counter. This way, we will only start scroll if we get 2 consecutive scroll
             * events in 150 ms
             */
            refreshLayout.scrollTriggerCount = 0;
            return false;
        }

        // A positive dy also restarts the two-event count.
        if (!refreshLayout.canChildScrollUp(-1)
            && Float.compare(dy, 0) > 0) {
            lastScrollTime = SystemClock.uptimeMillis();
            /**
             * Reset scroll trigger counter. This way, we will only start scroll if we get 2 consecutive scroll
             * events in 150 ms
             */
            refreshLayout.scrollTriggerCount = 0;
            return false;
        }
        long now = SystemClock.uptimeMillis();

        // if time interval since last scroll is less than 150 ms, we don't consider it as a scroll event
        if ((now - lastScrollTime) < 150) {
            // Moving the timestamp forward means events arriving, say, every 100 ms are all
            // swallowed until a 150 ms gap occurs.
            lastScrollTime = now;
            return true;
        }

        // only start scroll if we get 2 consecutive scroll events in 150 ms
        if (refreshLayout.scrollTriggerCount == 0) {
            refreshLayout.scrollTriggerCount++;
            // A later qualifying event cancels this pending runnable below and moves on to
            // starting the scroll.
            refreshLayout.postDelayed(refreshLayout.scrollTriggerRunnable, 150);
            return false;
        }
        // turn off pending base handler. This may still have not executed, cancel it in that case.
        refreshLayout.removeCallbacks(refreshLayout.scrollTriggerRunnable);

        // start scrollhelper scroll if a scrollhelper is not null
        if (refreshLayout.scrollHelper != null) {
            refreshLayout.scrollHelper.startScroll();
            return true;
        }

        // The trigger counter is left at 1 here, so later qualifying events come straight back to
        // this point.
        return false;
    }
}
