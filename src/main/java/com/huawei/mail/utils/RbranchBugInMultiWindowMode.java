/*
 * Keeps the toolbar's top padding updated while an activity is in multi-window mode. It does this
 * by listening for global layout passes on the activity's content view. assistActivity builds an
 * instance and registers the listener immediately. The listener stays registered until
 * exitAssistActivity removes the same listener object.
 */
package com.huawei.mail.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.android.mail.utils.Utils;

/**
 * Updates the toolbar top padding on layout changes while the activity is in multi window mode
 */
public class RbranchBugInMultiWindowMode {
    private Activity mActivity;

    private View mToolbarView;

    private View mContent;

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Layout passes change nothing once the activity is finishing or destroyed, or while
            // it is not in multi-window mode.
            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed() && mActivity.isInMultiWindowMode()) {
                Utils.updateToolbarTopPadding(mActivity, mToolbarView);
            }
        }
    };

    private RbranchBugInMultiWindowMode(Activity dependenceActivity, View dependenceView) {
        mActivity = dependenceActivity;
        mToolbarView = dependenceView;
        // The activity must be non-null here, because its content view is looked up before any
        // null check.
        mContent = mActivity.findViewById(android.R.id.content);
        addOnGlobalLayoutListener();
    }

    public static RbranchBugInMultiWindowMode assistActivity(Activity dependenceActivity, View dependenceView) {
        return new RbranchBugInMultiWindowMode(dependenceActivity, dependenceView);
    }

    public void exitAssistActivity() {
        removeOnGlobalLayoutListener();
    }

    private void addOnGlobalLayoutListener() {
        if (mOnGlobalLayoutListener != null && mContent != null && mContent.getViewTreeObserver() != null) {
            mContent.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }

    private void removeOnGlobalLayoutListener() {
        if (mOnGlobalLayoutListener != null && mContent != null && mContent.getViewTreeObserver() != null) {
            mContent.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }
}
