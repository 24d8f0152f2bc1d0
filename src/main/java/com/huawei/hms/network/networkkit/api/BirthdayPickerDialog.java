package com.huawei.hms.network.networkkit.api;

import android.app.Activity;

import com.huawei.uikit.hwdatepicker.widget.HwDatePickerDialog;

/**
 * Date picker dialog for the birthday. The primary option (lunar calendar) and the secondary
 * option (western calendar) are kept as given; the picker shows the western calendar.
 */
public class BirthdayPickerDialog extends HwDatePickerDialog {
    private boolean primaryOption;

    private boolean secondaryOption;

    public BirthdayPickerDialog(Activity activity, PickerListener listener) {
        super(activity, listener);
    }

    public void setPrimaryOption(boolean enabled) {
        primaryOption = enabled;
    }

    public void setSecondaryOption(boolean enabled) {
        secondaryOption = enabled;
    }

    /**
     * Told which button the user pressed.
     */
    public interface PickerListener extends OnButtonClickCallback {
    }
}
