/*
 * Dismisses the dialog on a click of the positive button, then notifies the dialog's callback if
 * it has one.
 */
package com.huawei.uikit.hwdatepicker.widget;

import android.view.View;

class PositiveButtonClickListener implements View.OnClickListener {
    HwDatePickerDialog dialog;

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (dialog.mCallBack!=null){
            // Clearing focus before the callback lets the picker drop input focus before the
            // callback reads it.
            dialog.mDatePicker.clearFocus();
            dialog.mCallBack.onPositiveButtonClick(dialog.mDatePicker);
        }
    }
}
