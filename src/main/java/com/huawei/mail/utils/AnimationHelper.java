/*
 * Slides views and the toast bar in and out vertically as content scrolls. doShowOrHideAnimation
 * compares the old and new scroll positions across an offset dead zone and animates only a view
 * whose visibility is the opposite of the wanted state. It uses a 200 ms translate relative to the
 * view's own height and fixes visibility before or after the slide. The toast-bar variant builds
 * absolute pixel translates instead. Their end callback tells the bar which way it moved and asks
 * it to update its margin.
 */
package com.huawei.mail.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.android.mail.ui.ActionableToastBar;

public class AnimationHelper {
    /**
     * toYDelta is a fraction of the view's own height. Show slides from toYDelta to 0 and hide
     * slides from 0 to toYDelta, so a toYDelta of 1 shows by starting one full height below and
     * ending in place.
     */
    public static TranslateAnimation getTranslateAnimation(
            boolean show,float toYDelta) {
        TranslateAnimation translateAnimation;
        if(show) {
            translateAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, toYDelta, TranslateAnimation.RELATIVE_TO_SELF, 0
            );
        } else {
            translateAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, toYDelta
            );
        }
        translateAnimation.setDuration(200L);
        return translateAnimation;
    }

    public static void doShowOrHideAnimation(final View view,float oldScrollY,float scrollY,
            float scale, int scrollYOffset) {
        //oldScrollY<scrollY going down
        if((scrollY - scrollYOffset) > oldScrollY && view.getVisibility() == View.GONE) {
            // The view is made visible before the animation starts, because a GONE view is not
            // drawn and the slide-in would not appear.
            view.setVisibility(View.VISIBLE);
            TranslateAnimation showTranslateAnimation =
                    AnimationHelper.getTranslateAnimation(true, scale);
            showTranslateAnimation.setAnimationListener(
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            view.setVisibility(View.VISIBLE);
                        }


                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
            view.startAnimation(showTranslateAnimation);
        } else if((scrollY + scrollYOffset) < oldScrollY
                && view.getVisibility() == View.VISIBLE) {
            // The view stays visible during the slide-out and becomes GONE only in onAnimationEnd,
            // so it does not vanish before the animation plays.
            TranslateAnimation hideTranslateAnimation =
                    AnimationHelper.getTranslateAnimation(false, scale);
            hideTranslateAnimation.setAnimationListener(
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            view.setVisibility(View.GONE);
                        }


                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
            view.startAnimation(hideTranslateAnimation);
        }
    }

    /**
     * Both the scroll positions and isScrollDown must agree before anything starts. A move past
     * the offset with isScrollDown true passes isShow true, a move the other way with isScrollDown
     * false passes isShow false, and any mismatch does nothing.
     */
    public static void doShowOrhideToastBarAnimation(
            final ActionableToastBar toastBar,float oldScrollY,float scrollY,
            boolean isScrollDown,int toastBarHeight,int scrollYOffset) {
        //oldScrollY<scrollY going down
        if((scrollY - scrollYOffset) > oldScrollY
                && isScrollDown == true) {
            TranslateAnimation translateAnimationToastBar =
                    getTranslateAnimationToastBar(true, 1, toastBar,toastBarHeight);
            toastBar.startAnimation(translateAnimationToastBar);
        } else if((scrollY + scrollYOffset) < oldScrollY
                && isScrollDown == false) {
            TranslateAnimation translateAnimationToastBar =
                    AnimationHelper.getTranslateAnimationToastBar(false, 1, toastBar,toastBarHeight);
            toastBar.startAnimation(translateAnimationToastBar);
        }
    }

    /**
     * The deltas are absolute pixels, not fractions. isShow true moves from 0 to -toastBarHeight,
     * which is upward, and false moves from 0 to +toastBarHeight. With a height of 48, show ends
     * 48 px above the start.
     */
    private static TranslateAnimation getTranslateAnimationToastBar(
            final boolean isShow,float scale,final ActionableToastBar toastBar,int toastBarHeight) {
        TranslateAnimation translateAnimation;
        if(isShow) {
            translateAnimation = new TranslateAnimation(0, 0, 0, -toastBarHeight);
        } else {
            translateAnimation = new TranslateAnimation(0,0,0,toastBarHeight);
        }

        translateAnimation.setDuration(200L);
        // ZORDER_TOP draws the bar above other content while it moves.
        translateAnimation.setZAdjustment(Animation.ZORDER_TOP);
        translateAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The translate does not change layout, so the final position comes from
                        // the bar itself. setMoveDownAction receives !isShow, which is true after
                        // a downward move, and updateToastBarMargin is then asked to apply it.
                        toastBar.clearAnimation();
                        toastBar.setMoveDownAction(!isShow);
                        toastBar.updateToastBarMargin();
                    }


                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
        return translateAnimation;
    }
}
