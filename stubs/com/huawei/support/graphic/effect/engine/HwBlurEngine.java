// Stands in for the vendor UI kit's HwBlurEngine: a device without window blur, so no view shows blur.
package com.huawei.support.graphic.effect.engine;

import android.graphics.Canvas;
import android.view.View;

public class HwBlurEngine {
    public enum BlurType { LightBlur, DarkBlur }

    private static final HwBlurEngine INSTANCE = new HwBlurEngine();

    public static HwBlurEngine getInstance() {
        return INSTANCE;
    }

    public BlurType fromTypeValue(int value) {
        return value % 2 == 0 ? BlurType.LightBlur : BlurType.DarkBlur;
    }

    public boolean isShowHwBlur(View view) {
        return false;
    }

    public void draw(Canvas canvas, View view) {
    }

    public void addBlurTargetView(View view, BlurType type) {
    }

    public void setTargetViewBlurEnable(View view, boolean enable) {
    }

    public void setTargetViewOverlayColor(View view, int color) {
    }

    public void removeBlurTargetView(View view) {
    }
}
