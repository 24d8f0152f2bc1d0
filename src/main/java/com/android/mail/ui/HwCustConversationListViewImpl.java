/*
 * When the ro.config.is_att_dateformat system property is "true", replaces the list's last-refresh
 * text with a long date-time string; otherwise the caller's string is returned unchanged.
 */
package com.android.mail.ui;

import android.content.Context;

import com.android.mail.FormattedDateBuilder;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.email.R;

public class HwCustConversationListViewImpl extends HwCustConversationListView {
    /**
     * Read once, when the instance is constructed; later property changes do not affect it.
     */
    private boolean mIsAttDateFormat = SystemPropertiesEx.get("ro.config.is_att_dateformat", "false").equals("true");
    @Override
    public String getCustDateFormat(long lastRefreshTime, Context context, String prevoiusDate) {
        if (mIsAttDateFormat) {
            CharSequence lastRefreshDate = new FormattedDateBuilder(context).formatLongDateTime(lastRefreshTime);
            return context.getResources().getString(R.string.last_refresh_time,
                    lastRefreshDate.toString());
        }

        return prevoiusDate;

    }

}
