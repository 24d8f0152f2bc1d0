/*
 * Runs a delete transition across three views: the current page shrinks to a quarter size, moves
 * so its centre heads toward a given point and fades to 0.3 alpha, while the next page fades in
 * from 0 and a coating view fades out. The two fades start on their own, and the four current-page
 * animators run together in one AnimatorSet. That set's listener forwards events to an optional
 * ConversationDelAnimListener and, on end, restores all three views so they can be animated again.
 * Each start first cancels the animators of the previous run.
 */
package com.android.mail.browse;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.PathInterpolator;

public class ConversationViewDeleteAnim {

    /**
     * Cubic Bezier easing curves, each given by two control points; the X translation and the
     * scale share one curve.
     */
    private static final PathInterpolator CURRENT_PAGE_TRANSLATIONX_IP = new PathInterpolator(0.33f, 0.59f, 0.84f, 0.95f);
    private static final PathInterpolator CURRENT_PAGE_TRANSLATIONY_IP = new PathInterpolator(0.99f, 0.32f, 0.88f, 0.93f);
    private static final PathInterpolator CURRENT_PAGE_SCALE_IP = new PathInterpolator(0.33f, 0.59f, 0.84f, 0.95f);
    private static final PathInterpolator CURRENT_PAGE_ALPHA_IP = new PathInterpolator(0.39f, 0.17f, 0.70f, 0.91f);
    private static final PathInterpolator NEXT_PAGE_ALPHA_IP = new PathInterpolator(0.99f, -0.01f, 0.90f, 1.01f);

    private int mDuration;

    private View mCurrentView;
    private View mNextView;
    private View mCoatingView;

    /**
     * Starts as an empty set so the first resetAnim has something to cancel; the two fade
     * animators stay null until a delete starts.
     */
    private AnimatorSet mCurrentPageAnim = new AnimatorSet();
    private ObjectAnimator mNextPageAlphaAnim;
    private ObjectAnimator mCoatingPageAlphaAnim;

    private ConversationDelAnimListener mDelAnimListener;

    /**
     * If any view is null, startDeleteAnim only cancels and does nothing more; the duration is in
     * milliseconds and is shared by every animator.
     */
    public ConversationViewDeleteAnim(View currentView, View nextView, View coatingView, int duration) {
        mCurrentView = currentView;
        mNextView = nextView;
        mCoatingView = coatingView;
        mDuration = duration;
    }

    /**
     * Shrinks the current page towards (x, y) while fading it out, fades in the next page
     * and fades out the coating view.
     */
    public void startDeleteAnim(float x, float y) {
        // Cancelling a running set also fires its onAnimationEnd, so views left mid-flight by the
        // previous run are restored before the new animators start.
        resetAnim();
        if (mCurrentView != null && mNextView != null && mCoatingView != null) {
            // This offset moves the view's centre onto x. With a width of 1080 and an x of 900,
            // the view translates by 900 - 540 = 360 pixels.
            float translationX = x - mCurrentView.getWidth() / 2f;
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.25f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.25f);
            final ObjectAnimator scaleAnim = ObjectAnimator.ofPropertyValuesHolder(mCurrentView, scaleX, scaleY);
            scaleAnim.setDuration(mDuration);
            scaleAnim.setInterpolator(CURRENT_PAGE_SCALE_IP);

            final ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(mCurrentView, "translationX", 0f, translationX);
            translationXAnim.setDuration(mDuration - 10);
            float translationY = y - mCurrentView.getHeight() / 2f;
            translationXAnim.setInterpolator(CURRENT_PAGE_TRANSLATIONX_IP);

            final ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(mCurrentView, "translationY", 0f, translationY);
            translationYAnim.setDuration(mDuration);
            translationYAnim.setInterpolator(CURRENT_PAGE_TRANSLATIONY_IP);

            final ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mCurrentView, "alpha", 1f, 0.3f);
            alphaAnim.setDuration(mDuration);
            alphaAnim.setInterpolator(CURRENT_PAGE_ALPHA_IP);

            // The next page starts fully transparent, so it appears only as the current page
            // shrinks away.
            mNextPageAlphaAnim = ObjectAnimator.ofFloat(mNextView, "alpha", 0f, 1f);
            mNextPageAlphaAnim.setDuration(mDuration);
            mNextPageAlphaAnim.setInterpolator(NEXT_PAGE_ALPHA_IP);
            mNextPageAlphaAnim.start();

            mCoatingPageAlphaAnim = ObjectAnimator.ofFloat(mCoatingView, "alpha", 1f, 0f);
            mCoatingPageAlphaAnim.setDuration(mDuration);
            mCoatingPageAlphaAnim.start();

            mCurrentPageAnim = new AnimatorSet();
            mCurrentPageAnim.play(translationXAnim).with(translationYAnim).with(scaleAnim).with(alphaAnim);
            // The set is new on every call, so it has exactly one listener and the end callbacks
            // do not multiply.
            mCurrentPageAnim.addListener(getAnimatorListener());
            mCurrentPageAnim.start();
        }
    }

    /**
     * Forwards each event to the registered listener, if one is set; only the end event also
     * restores the views.
     */
    private Animator.AnimatorListener getAnimatorListener() {
        return new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                if (mDelAnimListener != null)
                    mDelAnimListener.onAnimationStart(animator);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                if (mDelAnimListener != null)
                    mDelAnimListener.onAnimationRepeat(animator);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The next page is made opaque before the listener runs, but the current and
                // coating views are reset only after it, so the listener still sees the current
                // page shrunk.
                resetNextView();
                if (mDelAnimListener != null) {
                    mDelAnimListener.onAnimationEnd(animator);
                }
                resetCurrentView();
                resetCoatingView();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // No views are reset here; the end callback that follows a cancel does that.
                if (mDelAnimListener != null) {
                    mDelAnimListener.onAnimationCancel(animator);
                }
            }
        };
    }

    /**
     * Stops every animator from the previous run; either fade may still be null before the first
     * delete.
     */
    private void resetAnim() {
        cancleAnim(mCurrentPageAnim);
        cancleAnim(mNextPageAlphaAnim);
        cancleAnim(mCoatingPageAlphaAnim);
    }

    private void cancleAnim(Animator anim) {
        if (anim != null) {
            anim.cancel();
        }
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setConversationDelAnimListener(ConversationDelAnimListener listener) {
        mDelAnimListener = listener;
    }

    /**
     * Undoes the shrink and fade: alpha and scale go back to 1, and the view is placed at x and y
     * of 0.
     */
    private void resetCurrentView() {
        if (mCurrentView != null) {
            mCurrentView.setAlpha(1f);
            mCurrentView.setScaleX(1f);
            mCurrentView.setScaleY(1f);
            mCurrentView.setX(0f);
            mCurrentView.setY(0f);
        }
    }

    private void resetNextView() {
        if (mNextView != null) {
            mNextView.setAlpha(1f);
        }
    }

    private void resetCoatingView() {
        if (mCoatingView != null) {
            mCoatingView.setAlpha(1f);
        }
    }

    /**
     * A callback base with empty defaults, so a subclass overrides only the events it needs.
     */
    abstract static class ConversationDelAnimListener {

        public void onAnimationStart(Animator animator) {
        }

        public void onAnimationRepeat(Animator animator) {
        }

        public void onAnimationEnd(Animator animator) {
        }

        public void onAnimationCancel(Animator animator) {
        }
    }

}
