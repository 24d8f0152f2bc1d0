package com.android.mail.ui;

import android.app.Fragment;
import android.os.Handler;
import android.view.View;

import com.huawei.email.R;

/**
 * Shows the progress view of the conversation view while a message loads; it appears only after a
 * short delay, so quick loads do not flash it.
 */
public class ConversationViewProgressController {
    private static final long SHOW_DELAY_MS = 500L;

    private final Fragment mFragment;
    private final Handler mHandler;
    private View mProgressView;
    private final Runnable mShow = () -> {
        if (mProgressView != null && ConversationViewProgressController.this.mFragment.isAdded()) {
            mProgressView.setVisibility(View.VISIBLE);
        }
    };

    public ConversationViewProgressController(Fragment fragment, Handler handler) {
        mFragment = fragment;
        mHandler = handler;
    }

    public void instantiateProgressIndicators(View rootView) {
        mProgressView = rootView.findViewById(R.id.progress);
    }

    public void showLoadingStatus(boolean isUserVisible) {
        mHandler.removeCallbacks(mShow);
        if (isUserVisible) {
            mHandler.postDelayed(mShow, SHOW_DELAY_MS);
        }
    }

    public void dismissLoadingStatus() {
        mHandler.removeCallbacks(mShow);
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
    }
}
