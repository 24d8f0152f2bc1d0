/*
 * Adds blank header and footer views to list views and attaches a platform scrollbar view beside a
 * list. Header and footer default to inflated blank layouts, are hidden from accessibility and
 * cannot be selected. Each also sets a transparent overscroll header if none is set yet. The
 * scrollbar is added only when the list's parent is a FrameLayout. It is then bound to the list
 * and, when an activity is given, registered with the notch screen listener.
 */
package com.huawei.mail.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.NotchAdapterUtils;
import com.huawei.email.R;
import com.huawei.uikit.hwscrollbarview.widget.HwScrollbarHelper;
import com.huawei.uikit.phone.hwscrollbarview.widget.HwScrollbarView;

/**
 * ListView help
 */
public class ListViewHelper {
    private static final String TAG = "ListViewHelper";

    private ListViewHelper() {
    }

    /**
     * add listview  footer
     *
     * @param context  context
     * @param listView listView
     */
    public static void addListFooterView(Context context, ListView listView) {
        addListFooterView(context, listView, null);
    }

    /**
     * add listview  footer
     *
     * @param context  context
     * @param listView listView
     * @param footer   footer
     */
    public static void addListFooterView(Context context, ListView listView, View footer) {
        if (listView == null || context == null) {
            LogUtils.error(TAG, "addListFooterView->listView or context is null");
            return;
        }
        // Footer dividers are turned off, so no divider is drawn above the blank footer.
        listView.setFooterDividersEnabled(false);
        if (footer == null) {
            footer = LayoutInflater.from(context).inflate(R.layout.blank_footer_view, listView, false);
        }
        // Null data and false for isSelectable keep the footer from being clicked or selected like
        // a list row.
        listView.addFooterView(footer, null, false);
        footer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Only an empty overscroll header is filled, so a drawable the caller set earlier is kept.
        if (listView.getOverscrollHeader() == null) {
            listView.setOverscrollHeader(context.getDrawable(android.R.color.transparent));
        }
    }


    /**
     * add listview header
     *
     * @param context  context
     * @param listView listView
     */
    public static void addListHeaderView(Context context, ListView listView) {
        addListHeaderView(context, listView, null);
    }

    /**
     * add listview header
     *
     * @param context     context
     * @param listView    ListView
     * @param listHeader  View
     */
    public static void addListHeaderView(Context context, ListView listView, View listHeader) {
        if (listView == null || context == null) {
            LogUtils.error(TAG, "addListHeaderView->listView or context is null");
            return;
        }
        if (listHeader == null) {
            listHeader = LayoutInflater.from(context).inflate(R.layout.blank_header_view, listView, false);
        }
        // The header counts as a list position, so with one header, adapter item 0 appears at list
        // position 1.
        listView.addHeaderView(listHeader, null, false);
        listHeader.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (listView.getOverscrollHeader() == null) {
            listView.setOverscrollHeader(context.getDrawable(android.R.color.transparent));
        }
    }

    /**
     * Adding the HwScrollbarView HwScrollbarHelper
     *
     * @param activity activity
     * @param listView ListView
     */
    public static void addHwScrollBarView(Activity activity, ListView listView) {
        if (listView == null || activity == null) {
            LogUtils.error(TAG, "addHwScrollBarView->listView or activity is null");
            return;
        }
        // The scrollbar is overlaid only on a FrameLayout parent; with any other parent, nothing
        // is added.
        if (listView.getParent() instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) listView.getParent();
            HwScrollbarView hwScrollbarView = createHwScrollViewBarInstance(activity);
            frameLayout.addView(hwScrollbarView);
            // The scrollbar is bound only after it has been added to the frame.
            adapterHwScrollBarView(activity, listView, hwScrollbarView);
            hwScrollbarView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    /**
     *  adapter HwScrollbarHelper
     *
     * @param activity            activity
     * @param listView            ListView
     * @param hwScrollbarView      hwScrollbarView
     */
    public static void adapterHwScrollBarView(Activity activity, ListView listView,
        HwScrollbarView hwScrollbarView) {
        if (listView == null || hwScrollbarView == null) {
            LogUtils.error(TAG, "adapterHwScrollBarView->listView or hwScrollbarView is null");
            return;
        }
        HwScrollbarHelper.bindListView(listView, hwScrollbarView);
        // Without an activity, the scrollbar is still bound to the list but gets no notch screen
        // listener.
        if (activity != null) {
            NotchAdapterUtils.initNotchScreenListener(activity, hwScrollbarView);
        }
    }

    /**
     * create HwScrollBarView instance
     *
     * @param context   context
     * @return HwScrollbarView
     */
    private static HwScrollbarView createHwScrollViewBarInstance(Context context) {
        // The scrollbar fills the full height and wraps its width. It is pinned to the end edge:
        // the right side in left-to-right layouts and the left side in right-to-left ones.
        HwScrollbarView hwScrollbarView = new HwScrollbarView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.END;
        hwScrollbarView.setLayoutParams(params);
        hwScrollbarView.setScrollBarStyle(R.style.Widget_Emui_HwScrollbarView);
        return hwScrollbarView;
    }
}
