package com.huawei.mail.ui;

import android.content.Context;

import com.android.mail.ui.ActionableToastBar;
import com.android.mail.ui.ToastBarOperation;
import com.huawei.work.activity.AllInOneActivity;

/**
 *
 * This Class is about operations of to top
 *
 */
public class ToTopOperations {

    /**
     * Listener for to top visibility updates
     */
    public interface ToTopListener {
        /**
         * Listener when listview is visible
         *
         * @param listener listener
         * @param messageCount messageCount
         */
        void onToTopVisible(ActionableToastBar.ActionClickedListener listener, int messageCount);
    }

    public static final ToastBarOperation TO_TOP_OP = new ToastBarOperation(0, 0, 2, false, null);

    /**
     * Both fields are static, so the throttle is shared by every caller in the process.
     */
    private static long sToTopTime = 0;

    private static int sToTopVisibility = 0;

    private ToTopOperations() {
    }

    /**
     * Forward the to top update to the controller, unless the same value was
     * already sent within the last second.
     *
     * @param context context
     * @param listener toptoplistener
     * @param unreadCount unreadcount
     */
    public static void onToTopVisible(Context context, final ActionableToastBar.ActionClickedListener listener,
            final int unreadCount) {
        long now = System.currentTimeMillis();
        // Forwarded when more than 1000 ms have passed or the count changed. For the same count, a
        // call 500 ms later is dropped and one 1500 ms later is sent.
        boolean needUpdate = (now - sToTopTime > 1000) || sToTopVisibility != unreadCount;
        // Other contexts are dropped without updating the stored time or count.
        if (needUpdate && (context instanceof AllInOneActivity)) {
            ((AllInOneActivity) context).getEmailModule().getController().onToTopVisible(listener, unreadCount);
            sToTopVisibility = unreadCount;
            sToTopTime = now;
        }
    }

    /**
     * Update sToTopVisibility
     *
     * @param newSToTopVisibility new value of sToTopVisibility
     */
    public static void setToTopVisibility(int newSToTopVisibility) {
        // Changing the stored count lets the next call with a different count through at once.
        sToTopVisibility = newSToTopVisibility;
    }
}
