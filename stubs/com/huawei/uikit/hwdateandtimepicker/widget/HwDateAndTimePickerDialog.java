// Stands in for the vendor UI kit's HwDateAndTimePickerDialog: a dialog holding a HwDateAndTimePicker and
// cancel and OK buttons that close it and tell the callback.
package com.huawei.uikit.hwdateandtimepicker.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

public class HwDateAndTimePickerDialog extends Dialog {
    public interface OnButtonClickCallback {
        void onPositiveButtonClick(HwDateAndTimePicker picker);

        void onNegativeButtonClick(HwDateAndTimePicker picker);
    }

    private final HwDateAndTimePicker mPicker;

    public HwDateAndTimePickerDialog(Context context, OnButtonClickCallback callback) {
        super(context);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        mPicker = new HwDateAndTimePicker(getContext());
        content.addView(mPicker);
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.addView(button(android.R.string.cancel, callback, false), new LinearLayout.LayoutParams(0, -2, 1f));
        buttons.addView(button(android.R.string.ok, callback, true), new LinearLayout.LayoutParams(0, -2, 1f));
        content.addView(buttons);
        setContentView(content);
    }

    private Button button(int text, OnButtonClickCallback callback, boolean positive) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(v -> {
            dismiss();
            if (callback != null && positive) {
                callback.onPositiveButtonClick(mPicker);
            } else if (callback != null) {
                callback.onNegativeButtonClick(mPicker);
            }
        });
        return button;
    }

    public void updateDate(int year, int month, int day, int hour, int minute) {
        mPicker.updateDate(year, month, day, hour, minute);
    }

    /** Lunar dates are not offered here: the calendar is the Gregorian one. */
    public void setIsLunarTime(boolean isLunar) {
    }

    public void setIsLunarEnabled(boolean enabled) {
    }
}
