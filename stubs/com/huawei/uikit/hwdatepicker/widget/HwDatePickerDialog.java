// Stands in for the vendor UI kit's HwDatePickerDialog: a dialog holding a title, a HwDatePicker and
// cancel and OK buttons that close it and tell the callback.
package com.huawei.uikit.hwdatepicker.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HwDatePickerDialog extends Dialog {
    public interface OnButtonClickCallback {
        void onPositiveButtonClick(HwDatePicker picker);

        void onNegativeButtonClick(HwDatePicker picker);
    }

    final Activity mActivity;
    final Context mThemeContext;
    final OnButtonClickCallback mCallBack;
    final HwDatePicker mDatePicker;
    private final TextView mTitle;

    /** Only for subclasses that are never shown: a dialog needs an activity. */
    protected HwDatePickerDialog() {
        this(null, null);
    }

    public HwDatePickerDialog(Activity activity, OnButtonClickCallback callback) {
        super(activity);
        mActivity = activity;
        mThemeContext = getContext();
        mCallBack = callback;
        LinearLayout content = new LinearLayout(mThemeContext);
        content.setOrientation(LinearLayout.VERTICAL);
        mTitle = new TextView(mThemeContext);
        mTitle.setGravity(Gravity.CENTER);
        content.addView(mTitle);
        mDatePicker = new HwDatePicker(mThemeContext);
        content.addView(mDatePicker);
        LinearLayout buttons = new LinearLayout(mThemeContext);
        NegativeButtonClickListener negative = new NegativeButtonClickListener();
        negative.dialog = this;
        PositiveButtonClickListener positive = new PositiveButtonClickListener();
        positive.dialog = this;
        buttons.addView(button(android.R.string.cancel, negative), new LinearLayout.LayoutParams(0, -2, 1f));
        buttons.addView(button(android.R.string.ok, positive), new LinearLayout.LayoutParams(0, -2, 1f));
        content.addView(buttons);
        setContentView(content);
        content.addOnLayoutChangeListener(new DialogLayoutChangeListener(this, getWindow()));
    }

    private Button button(int text, View.OnClickListener listener) {
        Button button = new Button(mThemeContext);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    public HwDatePicker getDatePicker() {
        return mDatePicker;
    }

    public void setDialogTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setYearRange(int minYear, int maxYear) {
        mDatePicker.setYearRange(minYear, maxYear);
    }

    /** On a tablet the dialog floats in the middle. */
    void updateTabletLayout(WindowManager.LayoutParams params) {
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    void updateMultiWindowLayout(WindowManager.LayoutParams params, DisplayMetrics metrics) {
        updateLayout(false, params, metrics);
    }

    /** On a phone the dialog sits at the bottom, full width in portrait and centred in landscape. */
    void updateLayout(boolean isLandscape, WindowManager.LayoutParams params, DisplayMetrics metrics) {
        params.gravity = isLandscape ? Gravity.CENTER : Gravity.BOTTOM;
        params.width = isLandscape ? Math.min(metrics.widthPixels, metrics.heightPixels) : metrics.widthPixels;
    }
}
