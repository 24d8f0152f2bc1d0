/*
 * Answers color-change callbacks from an HwAdvancedNumberPicker with an empty body, so a color
 * change reported by a picker triggers no action here.
 */
package com.huawei.uikit.hwdatepicker.widget;

import com.huawei.uikit.hwadvancednumberpicker.widget.HwAdvancedNumberPicker;

class DatePickerColorChangeListener implements HwAdvancedNumberPicker.OnColorChangeListener {
    DatePickerColorChangeListener(HwDatePicker datePicker){

    }

    /**
     * 颜色改变时回调，此处不做处理。
     * @param picker 颜色改变的NumberPicker
     */
    @Override
    public void onColorChange(HwAdvancedNumberPicker picker) {

    }
}
