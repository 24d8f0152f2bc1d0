// Stands in for the vendor UI kit's FloatingActionButtonAnimatorItem: the settings of a floating action
// button's press: its icon shows at the target scale while pressed, at the current scale otherwise (at
// once, without animation).
package com.huawei.hwfabengine;

import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;

import java.util.HashMap;

public class FloatingActionButtonAnimatorItem {
    float mBackgroundCurrentValue = 1f;
    float mBackgroundToValue = 1f;

    public void setPathInterpolator(Interpolator interpolator) {
    }

    public void setUpAnimationKey(String key) {
    }

    public void setDownAnimationKey(String key) {
    }

    public void setDuration(int duration) {
    }

    public void setBackgroundToValue(float value) {
        mBackgroundToValue = value;
    }

    public void setBackgroundCurrentValue(float value) {
        mBackgroundCurrentValue = value;
    }

    public void setResourceDrawableMap(HashMap<String, Drawable> map) {
    }
}
