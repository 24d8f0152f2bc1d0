/*
 * Dialog click listener whose only action is to write an info log entry, leaving the dialog and
 * the clicked button unhandled.
 */
package com.huawei.panshi.page.mailaddress;

import android.content.DialogInterface;

import com.huawei.hms.network.networkkit.api.NetworkLogger;

public class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        NetworkLogger.logInfo("EmptyDialogClickListener", "EmptyDialogClickListener onClick", true);
    }
}
