/*
 * Animator listener that renders the target view in a hardware layer while an animation runs and
 * drops the layer when it ends.
 */
package com.android.mail.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class HardwareLayerEnabler extends AnimatorListenerAdapter {
    private View mTarget;

    public HardwareLayerEnabler(View target) {
        mTarget = target;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        mTarget.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Animator also calls onAnimationEnd after a cancel, so the layer is cleared in both
        // cases.
        mTarget.setLayerType(View.LAYER_TYPE_NONE, null);
    }
}
