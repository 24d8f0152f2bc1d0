/*
 * Builds ready-to-run animations for views and reports whether the system animator duration scale
 * is switched off. Property animators are inflated from resources or built on the view's
 * translationX property. View animations get a listener that shows the view when they start and
 * sets a caller-chosen visibility when they end.
 */
package com.huawei.email.utils;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class AnimationUtil {

    private AnimationUtil() {
    }

    /**
     * Inflates the animator resource and binds it to the view, so the caller only has to start it.
     */
    public static Animator getAnimator(final Context context, final int res, final View view) {
        final Animator anim = AnimatorInflater.loadAnimator(context, res);
        anim.setTarget(view);
        return anim;
    }

    /**
     * viewEndStatus is a View visibility constant; passing View.GONE, for example, makes a
     * fade-out hide the view once it finishes, while the view is forced visible during playback.
     */
    public static Animation getViewAnimation(final Context context, final int res,
            final View animationView, final int viewEndStatus) {
        final Animation anim = AnimationUtils.loadAnimation(context, res);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                animationView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationView.setVisibility(viewEndStatus);
            }
        });
        return anim;
    }

    public static ObjectAnimator getTranslationXAnimator(final View view, final int duration,
                final Interpolator interpolator, final float from, final float to) {
        // The property is addressed by name, so ObjectAnimator drives the view's setTranslationX
        // setter from 'from' to 'to'.
        final ObjectAnimator animation = ObjectAnimator.ofFloat(view, "translationX", from, to);
        animation.setDuration(duration);
        animation.setInterpolator(interpolator);
        return animation;
    }

    /**
     * Falls back to 1.0 when the global setting is absent, which counts as animations being on.
     */
    private static float getAnimationScale(final Context context) {
        return Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f);
    }

    public static boolean isSystemAnimationsEnabled(final Context context) {
        // Only an exact zero scale, which is what turning the animator duration scale off sets,
        // reports disabled; a scale of 0.5 still counts as enabled.
        return getAnimationScale(context) != 0;
    }

}
