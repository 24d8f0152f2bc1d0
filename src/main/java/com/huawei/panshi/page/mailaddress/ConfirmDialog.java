package com.huawei.panshi.page.mailaddress;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The dialog asking the user to confirm the chosen mail address.
 */
public class ConfirmDialog extends AlertDialog {
    public ConfirmDialog(Context context) {
        super(context);
    }
}
