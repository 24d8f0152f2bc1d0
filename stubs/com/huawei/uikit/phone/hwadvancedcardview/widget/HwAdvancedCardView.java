// Stands in for the vendor UI kit's phone HwAdvancedCardView: a FrameLayout card that can shrink while pressed.
package com.huawei.uikit.phone.hwadvancedcardview.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HwAdvancedCardView extends android.widget.FrameLayout {
    public HwAdvancedCardView(Context context) {
        super(context);
    }

    public HwAdvancedCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwAdvancedCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Whether a click shrinks the card for a moment. */
    public void setClickAnimationEnable(boolean enable) {
        setOnTouchListener(!enable ? null : (v, e) -> {
            float scale = e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN ? 0.95f : 1f;
            v.animate().scaleX(scale).scaleY(scale).setDuration(100).start();
            return false;
        });
    }
}
