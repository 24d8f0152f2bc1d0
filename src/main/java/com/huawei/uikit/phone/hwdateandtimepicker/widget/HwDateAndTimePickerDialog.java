/*
 * Phone-package subclass of the base date-and-time picker dialog, whose protected constructor
 * passes null for both parent arguments.
 */
package com.huawei.uikit.phone.hwdateandtimepicker.widget;

public class HwDateAndTimePickerDialog extends com.huawei.uikit.hwdateandtimepicker.widget.HwDateAndTimePickerDialog {
    protected HwDateAndTimePickerDialog() {
        super(null, null);
    }
}
