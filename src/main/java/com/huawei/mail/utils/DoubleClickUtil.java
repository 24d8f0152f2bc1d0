package com.huawei.mail.utils;

import com.android.baseutils.LogUtils;

import java.util.HashMap;

public class DoubleClickUtil {
    private DoubleClickUtil() {
    }
    /**
     * Keyed by view id and never pruned. Every view sharing an id shares one timer.
     */
    private static HashMap<Integer, Long> sClickedViewMap = new HashMap<>();

    /**
     * Checks to see if  a view is double clicked. If the same view is clicked in less than 1000ms, then it
     * is a double click.
     *
     * @param viewId the id of the view that was clicked
     * @return true if a view is double clicked, false otherwise
     */
    public static boolean isDoubleClick(int viewId) {
        long currentTime = System.currentTimeMillis();
        if (!sClickedViewMap.containsKey(viewId)) {
            sClickedViewMap.put(viewId, currentTime);
            return false;
        }

        long lastTime = sClickedViewMap.get(viewId);
        // abs() also treats a clock set back by under a second as a repeat click.
        long time = Math.abs(currentTime - lastTime);
        if (time < 1000) {
            LogUtils.warn("DoubleClickUtil", "double clicked in 1s, return true");
            // The stored time is not refreshed here, so the window runs from the last accepted
            // click. Clicks at 0, 600 and 1100 ms yield false, true and false.
            return true;
        }

        sClickedViewMap.put(viewId, currentTime);
        return false;
    }
}
