/*
 * Decides on each list pass whether the no-network tip shows by asking HwUtils whether network
 * info is accessible. While shown, the tip uses the network-error text and hides its dismiss
 * button, and taps on it are ignored.
 */
package com.huawei.mail.ui;

import android.content.Context;

import com.android.mail.ui.ConversationTipsView;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * Tip at the top of the conversation list shown while the device has no network.
 */
public class NetworkUnavailableView extends ConversationTipsView {
    public NetworkUnavailableView(Context context) {
        super(context);
    }

    @Override
    protected int getTipsTextResId() {
        return R.string.status_network_error;
    }

    @Override
    public boolean acceptsUserTaps() {
        return false;
    }

    @Override
    public boolean getShouldDisplayInList(int position) {
        mIsShown = !HwUtils.isNetworkInfoAccessable(getContext());
        if (mIsShown) {
            checkViews();
            findViewById(R.id.dismiss_button).setVisibility(GONE);
        }
        return mIsShown;
    }
}
