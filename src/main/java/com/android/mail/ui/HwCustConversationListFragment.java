/*
 * Default hooks for the conversation list fragment's refresh, roaming receiver, pad item count and
 * toolbar setup. Every method returns without doing anything, so callers can invoke them
 * unconditionally. HwCustConversationListFragmentImpl overrides some of them.
 */
package com.android.mail.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.huawei.work.email.EmailConversationListFragment;

public class HwCustConversationListFragment {

    /**
     * The fragment argument is ignored here.
     */
    public HwCustConversationListFragment(EmailConversationListFragment fragment) {
    }

    public HwCustConversationListFragment() {
    }

    public void requestListRefreshIfNeeded(EmailConversationListFragment mailListFragment) {
        // non-op
    }

    public void unregisterRoamingTipReceiver(Context context) {
        // non-op
    }

    public void setRoamingTipReceiver(Context context,
            EmailConversationListFragment conversationListFragment) {
        // non-op
    }

    public void setCurrentItemCountforPad(View rootView,Resources mResources,ConversationSelectionSet mSelectedSet ,ControllableActivity mActivity,boolean isLand) {
        return;
    }

    public void initToolbarView(final View headerView) {
        // non-op
    }

}
