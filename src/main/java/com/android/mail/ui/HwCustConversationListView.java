package com.android.mail.ui;

import android.content.Context;

/**
 * The default returns previousString unchanged and ignores the time and context.
 */
public class HwCustConversationListView {

    /**
     * @param lastRefreshTime - last refreshed time
     * @return formatted date string
     */
    public String getCustDateFormat(long lastRefreshTime, Context context, String previousString) {
        return previousString;
    }
}
