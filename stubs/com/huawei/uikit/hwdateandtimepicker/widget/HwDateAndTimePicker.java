// Stands in for the vendor UI kit's HwDateAndTimePicker: a HwDatePicker with hour and minute pickers.
package com.huawei.uikit.hwdateandtimepicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.huawei.uikit.hwadvancednumberpicker.widget.HwAdvancedNumberPicker;
import com.huawei.uikit.hwdatepicker.widget.HwDatePicker;

public class HwDateAndTimePicker extends LinearLayout {
    private final HwDatePicker mDatePicker;
    private final HwAdvancedNumberPicker mHour;
    private final HwAdvancedNumberPicker mMinute;

    public HwDateAndTimePicker(Context context) {
        this(context, null);
    }

    public HwDateAndTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HwDateAndTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDatePicker = new HwDatePicker(context);
        addView(mDatePicker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 3f));
        mHour = spinner(context, 23);
        mMinute = spinner(context, 59);
    }

    private HwAdvancedNumberPicker spinner(Context context, int max) {
        HwAdvancedNumberPicker spinner = new HwAdvancedNumberPicker(context);
        spinner.setMinValue(0);
        spinner.setMaxValue(max);
        spinner.setFormatter(value -> String.format("%02d", value));
        addView(spinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return spinner;
    }

    void updateDate(int year, int month, int day, int hour, int minute) {
        mDatePicker.init(year, month, day, null);
        mHour.setValue(hour);
        mMinute.setValue(minute);
    }

    public int getYear() {
        return mDatePicker.getYear();
    }

    public int getMonth() {
        return mDatePicker.getMonth();
    }

    public int getDayOfMonth() {
        return mDatePicker.getDayOfMonth();
    }

    public int getHour() {
        return mHour.getValue();
    }

    public int getMinute() {
        return mMinute.getValue();
    }
}
