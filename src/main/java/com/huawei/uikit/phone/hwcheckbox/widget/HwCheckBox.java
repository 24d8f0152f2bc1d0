/*
 * Phone-package check box that reads a top-alignment flag from its styled attributes when it is
 * built, then applies that flag as gravity before each draw. Content is always pinned to the start
 * edge, and either the top or the vertical center. The flag is fixed after construction, so later
 * draws all use the same choice.
 */
package com.huawei.uikit.phone.hwcheckbox.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;

import com.huawei.uikit.hwcheckbox.R;

public class HwCheckBox extends com.huawei.uikit.hwcheckbox.widget.HwCheckBox {
    /**
     * Defaults to false, which gives vertical centering.
     */
    private boolean autoTopEnabled;

    public HwCheckBox(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Gravity is set again on every draw, so this flag overrides any gravity set elsewhere.
        if (autoTopEnabled) {
            setGravity(Gravity.START | Gravity.TOP);
        } else {
            setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
        super.onDraw(canvas);
    }

    public HwCheckBox(Context context, AttributeSet attrs) {
        // With no default style given, the theme's hwCheckBoxStyle attribute supplies one.
        this(context, attrs, R.attr.hwCheckBoxStyle);
    }

    public HwCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = getContext().obtainStyledAttributes(attrs,
                R.styleable.HwCheckBox, defStyle, 0);
        autoTopEnabled = attributes.getBoolean(R.styleable.HwCheckBox_hwAutoTopEnabled, false);
        attributes.getBoolean(R.styleable.HwCheckBox_hwAuxiliaryEnabled, true);

        // The typed array must be released once the reads are done.
        attributes.recycle();
    }
}
