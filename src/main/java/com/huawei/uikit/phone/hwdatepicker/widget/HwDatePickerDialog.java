/*
 * Phone-package subclass of the base date picker dialog, adding no members of its own.
 */
package com.huawei.uikit.phone.hwdatepicker.widget;

public class HwDatePickerDialog extends com.huawei.uikit.hwdatepicker.widget.HwDatePickerDialog {
}
