// Stands in for the vendor UI kit's HwAdvancedNumberPicker: Android's NumberPicker, whose listeners are
// given this picker.
package com.huawei.uikit.hwadvancednumberpicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class HwAdvancedNumberPicker extends NumberPicker {
    public interface OnValueChangeListener {
        void onValueChange(HwAdvancedNumberPicker picker, int oldVal, int newVal);
    }

    /** Told when the shown (selected) value, and so its highlight, changes. */
    public interface OnColorChangeListener {
        void onColorChange(HwAdvancedNumberPicker picker);
    }

    private OnValueChangeListener mValueListener;
    private OnColorChangeListener mColorListener;

    public HwAdvancedNumberPicker(Context context) {
        this(context, null);
    }

    public HwAdvancedNumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HwAdvancedNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnValueChangedListener((picker, oldVal, newVal) -> {
            if (mColorListener != null) {
                mColorListener.onColorChange(this);
            }
            if (mValueListener != null) {
                mValueListener.onValueChange(this, oldVal, newVal);
            }
        });
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        mValueListener = listener;
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        mColorListener = listener;
    }
}
