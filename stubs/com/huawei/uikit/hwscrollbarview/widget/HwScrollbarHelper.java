// Stands in for the vendor UI kit's HwScrollbarHelper: binds a HwScrollbarView to a scrolling view.
package com.huawei.uikit.hwscrollbarview.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

public class HwScrollbarHelper {
    public static void bindListView(AbsListView listView, HwScrollbarView scrollbarView) {
        bindScrollView(listView, scrollbarView);
    }

    public static void bindScrollView(View scrollView, HwScrollbarView scrollbarView) {
        bindScrollView(scrollView, scrollbarView, true);
    }

    public static void bindScrollView(View scrollView, HwScrollbarView scrollbarView, boolean isHideSystemBar) {
        if (scrollView == null || scrollbarView == null) {
            return;
        }
        if (isHideSystemBar) {
            scrollView.setVerticalScrollBarEnabled(false);
        }
        scrollbarView.setScrollableView(scrollView);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollbarView::onScrollChanged);
    }

    /** A touch on the scrolling view shows the thumb where it is; the view keeps the event. */
    public static boolean onScrollableViewTouchEvent(View view, HwScrollbarView scrollbarView, MotionEvent event) {
        if (scrollbarView != null) {
            scrollbarView.onScrollChanged();
        }
        return false;
    }
}
