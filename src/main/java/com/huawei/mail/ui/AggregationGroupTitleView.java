package com.huawei.mail.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.android.mail.ui.ConversationTipsView;
import com.android.mail.ui.ViewMode;
import com.huawei.work.activity.AllInOneActivity;

/**
 * Header at the top of the list of an aggregation group (the mails of one thread grouped in
 * the conversation list), shown only while such a group is open.
 */
public class AggregationGroupTitleView extends ConversationTipsView {
    public AggregationGroupTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean acceptsUserTaps() {
        return false;
    }

    @Override
    public boolean getShouldDisplayInList(int position) {
        final Context context = getContext();
        mIsShown = context instanceof AllInOneActivity && ViewMode.isAggregationGroupMode(
                ((AllInOneActivity) context).getEmailModule().getController().getViewMode().getMode());
        return mIsShown;
    }
}
