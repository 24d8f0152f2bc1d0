/*
 * Relays value changes from any HwAdvancedNumberPicker to the HwDatePicker it was built with. The
 * date picker updates its date, notifies listeners, and then redraws its spinners and display.
 */
package com.huawei.uikit.hwdatepicker.widget;

import com.huawei.uikit.hwadvancednumberpicker.widget.HwAdvancedNumberPicker;

import java.util.Calendar;

class DatePickerValueChangeListener implements HwAdvancedNumberPicker.OnValueChangeListener {
    final HwDatePicker datePicker;

    DatePickerValueChangeListener(HwDatePicker datePicker) {
        this.datePicker = datePicker;
    }

    /**
     * NumberPicker值更改回调，更新日期并刷新控件。
     *
     * @param picker NumberPicker与更改相关联。
     * @param oldVal 先前显示的值。
     * @param newVal NumberPicker的当前值。
     */
    @Override
    public void onValueChange(HwAdvancedNumberPicker picker, int oldVal, int newVal) {
        // Applies the new picker value to the date picker first, so that mCurrentDate already
        // holds the changed date when it is read on the next line.
        datePicker.onPickerValueChanged(picker, oldVal, newVal);
        datePicker.notifyDateChanged(datePicker.mCurrentDate.get(Calendar.YEAR), datePicker.mCurrentDate.get(Calendar.MONTH), datePicker.mCurrentDate.get(Calendar.DAY_OF_MONTH));
        // Spinners and display are refreshed only after listeners are notified, and they reflect
        // the date as the listeners last saw it.
        datePicker.updateSpinners();
        datePicker.refreshDisplay();
    }
}
