/*
 * Builds small action-bar pieces for the mail UI. It inflates a custom title view or a search
 * view, and each inflated view is styled through ImmersionStyleHelper. It also sets a star view's
 * spoken description from the view's selected state. All methods are static and share no state.
 */
package com.huawei.mail.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;

public class ActionBarHelper {
    public static void setStarViewContentDescription(Context context, View starView) {
        // A null context or view only logs a warning, and the existing description is left as it
        // is.
        if (context == null || starView == null) {
            LogUtils.warn("ActionBarHelper", "setStarViewContentDescription->context or starView is null");
            return;
        }
        // The description is read from the selection state at call time only, so call this again
        // after toggling the star.
        if (starView.isSelected()) {
            starView.setContentDescription(
                    context.getResources().getString(R.string.remove_star));
        } else {
            starView.setContentDescription(
                    context.getResources().getString(R.string.add_star));
        }
    }

    public static View getConversationActionModeView(Context context) {
        // View type 0 selects the action_bar_title_view layout in inflateCustomTitleView.
        return inflateCustomTitleView(LayoutInflater.from(context), 0);
    }

    public static View getSearchTypeView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View searchActionBar =
                inflater.inflate(R.layout.mail_actionbar_searchview, null);
        ImmersionStyleHelper.immersionStyleForActionBar(
                inflater.getContext(), searchActionBar);
        return searchActionBar;
    }

    /**
     * Type 0 picks the title layout and any other value picks the conversation custom layout.
     * Styling uses the inflater's own context.
     */
    private static View inflateCustomTitleView(LayoutInflater inflater, int viewType) {
        int layoutId;
        if(viewType == 0) {
            layoutId = R.layout.action_bar_title_view;
        } else {
            layoutId = R.layout.conversation_action_bar_custom;
        }
        View customActionBar = inflater.inflate(layoutId, null);
        ImmersionStyleHelper.immersionStyleForActionBar(
                inflater.getContext(), customActionBar);
        return customActionBar;
    }
}
