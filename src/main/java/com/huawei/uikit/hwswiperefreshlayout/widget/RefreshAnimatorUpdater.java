/*
 * Relays each animation frame from a ValueAnimator to the owning HwSwipeRefreshLayout, which reads
 * the animated value itself in onAnimatorUpdate.
 */
package com.huawei.uikit.hwswiperefreshlayout.widget;

import android.animation.ValueAnimator;
import android.util.Log;

/**
 * The type refresh animator updater
 *
 */
class RefreshAnimatorUpdater implements ValueAnimator.AnimatorUpdateListener {
    /**
     * The refreshLayout
     */
    final HwSwipeRefreshLayout refreshLayout;

    RefreshAnimatorUpdater(HwSwipeRefreshLayout layout) {
        refreshLayout = layout;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // A null animator is logged and the frame skipped, so the layout's onAnimatorUpdate is
        // never called with null.
        if (valueAnimator == null) {
            Log.w("HwSwipeRefreshLayout", "onAnimationUpdate: the input animation is null!");
            return;
        }

        refreshLayout.onAnimatorUpdate(valueAnimator);
    }
}
