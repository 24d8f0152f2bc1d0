/*
 * Shows and hides an error label under an input, fading it over 200 ms and switching a divider
 * view between the normal divider colour and the functional red. setError is the only entry point:
 * empty text fades a visible label out and sets it GONE at the end, while non-empty text fades a
 * GONE label in. mIsFadingOut tracks a running fade-out so that a new error can cancel it first.
 * When TalkBack is on, a completed fade-in is followed by a spoken announcement of the text.
 */
package com.huawei.mail.chips;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.huawei.email.R;
import com.huawei.emailcommon.utility.AccessibilityUtils;

/**
 * chipsTips角标。
 */
public class ChipsErrorTips {
    private Context mContext;

    private TextView mErrorView;

    private View mDivider;

    /**
     * True from the start of a fade-out until its end callback runs.
     */
    private boolean mIsFadingOut;

    public ChipsErrorTips(Context context, TextView errorView, View splitLineView) {
        mContext = context;
        mErrorView = errorView;
        mDivider = splitLineView;
    }

    /**
     * 此处统一控制 错误Tips的显示隐藏，以及文本内容的设置。
     *
     * @param error 错误提示文本内容
     */
    public void setError(CharSequence error) {
        // The text is replaced before either branch runs. A cleared label therefore fades out
        // already empty, and a label that is already visible just swaps its text with no
        // animation.
        mErrorView.setText(error);
        if (TextUtils.isEmpty(error)) {
            // A label that is already GONE gets no animation; clearing it only empties its text.
            if (mErrorView.getVisibility() == View.VISIBLE) {
                // The divider goes back to its normal colour at once, not when the fade ends.
                mDivider.setBackgroundColor(mContext.getColor(R.color.divider_line));
                mIsFadingOut = true;
                mErrorView.animate()
                          .alpha(0.0f)
                          .setDuration(200)
                          .setInterpolator(new LinearInterpolator())
                          .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mIsFadingOut = false;
                                    // The fade-in branch checks for GONE, so this state is what
                                    // lets the next error animate in.
                                    mErrorView.setVisibility(View.GONE);
                                }
                            })
                          .start();
            }
        } else {
            // Fades in only from GONE, so a view that is already visible keeps its alpha and
            // divider colour. A running fade-out is ended first, which hides the view.
            if (mIsFadingOut) {
                // Cancelling fires the fade-out listener's onAnimationEnd, which clears
                // mIsFadingOut and sets GONE.
                mErrorView.animate().cancel();
            }
            if (mErrorView.getVisibility() == View.GONE) {
                mDivider.setBackgroundColor(mContext.getColor(R.color.emui_functional_red));
                // The label starts transparent and stays GONE until onAnimationStart makes it
                // visible.
                mErrorView.setAlpha(0.0f);
                mErrorView.animate()
                          .alpha(1.0f)
                          .setDuration(200)
                          .setInterpolator(new LinearInterpolator())
                          .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    mErrorView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // 防止动画被打断，重置
                                    if (mErrorView.getVisibility() != View.VISIBLE) {
                                        mErrorView.setVisibility(View.VISIBLE);
                                        mErrorView.setAlpha(1.0f);
                                        mDivider.setBackgroundColor(
                                            mContext.getColor(R.color.emui_functional_red));
                                    }
                                    if (AccessibilityUtils.isTalkBackEnable(mContext)) {
                                        // The lambda reads the text when it runs, 1000 ms later,
                                        // so it speaks whatever error is current then.
                                        mErrorView.postDelayed(() ->
                                            mErrorView.announceForAccessibility(mErrorView.getText()), 1000);
                                    }
                                }
                            })
                          .start();
            }
        }
    }

    /**
     * This returns the label's text, which is already empty while a fade-out is still running.
     */
    public CharSequence getError() {
        return mErrorView.getText();
    }
}
