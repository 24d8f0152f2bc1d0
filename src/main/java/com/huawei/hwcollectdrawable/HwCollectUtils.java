/*
 * Starts, queries and stops a drawable's animation through the Animatable2 interface, and does
 * nothing to drawables that do not implement it. Each helper catches NoClassDefFoundError, so
 * where Animatable2 cannot be loaded it only logs and returns, with false from the running check.
 * Starting can also register a callback that calls the caller's HwCollectAnimListener when the
 * animation ends, then removes itself. Stopping first calls the running check, so only a running
 * Animatable2 gets stopped.
 */
package com.huawei.hwcollectdrawable;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Tools class for collect drawable animation.
 *
 */
public class HwCollectUtils {
    private static final String TAG = "HwCollectUtils";

    /**
     * HwCollectAnimListener Animation end listener.
     */
    public interface HwCollectAnimListener {
        /**
         * Callback to send when animation end.
         */
        void onAnimEnd();
    }

    /**
     * Start animatable vector drawable.
     *
     * @param svgDrawable vector animatable drawable
     * @param listener animation callback.
     */
    protected static void startSvgDrawableAnim(
            @NonNull Drawable svgDrawable, HwCollectAnimListener listener) {
        try {
            if (svgDrawable instanceof Animatable2) {
                Animatable2 animatable2 = (Animatable2) svgDrawable;
                animatable2.start();
                // The callback is registered right after start(); a null listener means none is
                // registered.
                addAnimationListener(animatable2, listener);
            }
        } catch (NoClassDefFoundError error) {
            Log.e(TAG, "It can not find the class Animatable2.");
        }
    }

    private static void addAnimationListener(
            final Animatable2 animatable2, final HwCollectAnimListener listener) {
        if ((animatable2 == null) || (listener == null)) {
            return;
        }
        try {
            animatable2.registerAnimationCallback(
                new Animatable2.AnimationCallback() {
                        @Override
                        public void onAnimationEnd(Drawable drawable) {
                            super.onAnimationEnd(drawable);
                            listener.onAnimEnd();
                            // Removing the callback from inside itself means each registration
                            // reports only one animation end.
                            animatable2.unregisterAnimationCallback(this);
                        }
                    });
        } catch (NoClassDefFoundError error) {
            Log.e(TAG, "It can not find the class Animatable2.");
        }
    }

    /**
     * Check whether animatable vector drawable is running.
     *
     * @param svgDrawable animatable vector drawable
     * @return true when the animatable drawable is running.
     */
    protected static boolean isSvgDrawableAnimating(@NonNull Drawable svgDrawable) {
        try {
            if (svgDrawable instanceof Animatable2) {
                Animatable2 animatable2 = (Animatable2) svgDrawable;
                return animatable2.isRunning();
            }
        } catch (NoClassDefFoundError error) {
            Log.e(TAG, "It can not find the class Animatable2.");
        }
        // Reached when the drawable is not an Animatable2 or when the Animatable2 class could not
        // be loaded.
        return false;
    }

    /**
     * Stop animatable vector drawable.
     *
     * @param svgDrawable animatable vector drawable
     */
    protected static void stopSvgDrawableAnim(@NonNull Drawable svgDrawable) {
        try {
            // This check is true only for an Animatable2 that is running, which keeps the cast
            // below valid; any other drawable is left alone.
            if (isSvgDrawableAnimating(svgDrawable)) {
                Animatable2 animatable2 = (Animatable2) svgDrawable;
                if (animatable2.isRunning()) {
                    animatable2.stop();
                    Log.i(TAG, "isSvgDrawableAnimating: animation has stopped.");
                }
            }
        } catch (NoClassDefFoundError error) {
            Log.e(TAG, "It can not find the class Animatable2.");
        }
    }
}
