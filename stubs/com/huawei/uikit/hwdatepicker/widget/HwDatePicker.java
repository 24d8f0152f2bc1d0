// Stands in for the vendor UI kit's HwDatePicker: year, month and day pickers side by side.
package com.huawei.uikit.hwdatepicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.huawei.uikit.hwadvancednumberpicker.widget.HwAdvancedNumberPicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class HwDatePicker extends LinearLayout {
    public interface OnDateChangedListener {
        void onDateChanged(HwDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    final Calendar mCurrentDate = Calendar.getInstance();
    private final HwAdvancedNumberPicker mYearSpinner;
    private final HwAdvancedNumberPicker mMonthSpinner;
    private final HwAdvancedNumberPicker mDaySpinner;
    private OnDateChangedListener mListener;
    private int mMinYear = 1900;
    private int mMaxYear = 2100;

    public HwDatePicker(Context context) {
        this(context, null);
    }

    public HwDatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HwDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        mYearSpinner = addSpinner(context);
        mMonthSpinner = addSpinner(context);
        mMonthSpinner.setMinValue(0);
        mMonthSpinner.setMaxValue(11);
        mMonthSpinner.setDisplayedValues(DateFormatSymbols.getInstance().getShortMonths());
        mDaySpinner = addSpinner(context);
        updateSpinners();
    }

    private HwAdvancedNumberPicker addSpinner(Context context) {
        HwAdvancedNumberPicker spinner = new HwAdvancedNumberPicker(context);
        spinner.setOnValueChangedListener(new DatePickerValueChangeListener(this));
        spinner.setOnColorChangeListener(new DatePickerColorChangeListener(this));
        addView(spinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return spinner;
    }

    public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener listener) {
        mCurrentDate.set(year, monthOfYear, 1);
        mCurrentDate.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, mCurrentDate.getActualMaximum(Calendar.DAY_OF_MONTH)));
        mListener = listener;
        updateSpinners();
    }

    public void setYearRange(int minYear, int maxYear) {
        mMinYear = minYear;
        mMaxYear = maxYear;
        updateSpinners();
    }

    public int getYear() {
        return mCurrentDate.get(Calendar.YEAR);
    }

    public int getMonth() {
        return mCurrentDate.get(Calendar.MONTH);
    }

    public int getDayOfMonth() {
        return mCurrentDate.get(Calendar.DAY_OF_MONTH);
    }

    /** Moves the date by the picker that changed, keeping the day within the month. */
    void onPickerValueChanged(HwAdvancedNumberPicker picker, int oldVal, int newVal) {
        int day = mCurrentDate.get(Calendar.DAY_OF_MONTH);
        mCurrentDate.set(Calendar.DAY_OF_MONTH, 1);
        if (picker == mYearSpinner) {
            mCurrentDate.set(Calendar.YEAR, newVal);
        } else if (picker == mMonthSpinner) {
            mCurrentDate.set(Calendar.MONTH, newVal);
        } else {
            day = newVal;
        }
        mCurrentDate.set(Calendar.DAY_OF_MONTH, Math.min(day, mCurrentDate.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    void notifyDateChanged(int year, int month, int day) {
        if (mListener != null) {
            mListener.onDateChanged(this, year, month, day);
        }
    }

    /** Sets the pickers' ranges and values from the current date. */
    void updateSpinners() {
        mYearSpinner.setMinValue(mMinYear);
        mYearSpinner.setMaxValue(mMaxYear);
        mYearSpinner.setValue(getYear());
        mMonthSpinner.setValue(getMonth());
        mDaySpinner.setMinValue(1);
        mDaySpinner.setMaxValue(mCurrentDate.getActualMaximum(Calendar.DAY_OF_MONTH));
        mDaySpinner.setValue(getDayOfMonth());
    }

    void refreshDisplay() {
        invalidate();
    }
}
