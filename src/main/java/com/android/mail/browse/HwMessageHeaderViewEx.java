/*
 * getInstance asks HwExtensionUtils.createObj for an instance and falls back to this base class
 * when it returns null, so callers always get a non-null object. In this base class
 * showSignOrEncryptIcon does nothing.
 */
package com.android.mail.browse;

import android.view.View;

import com.huawei.extension.HwExtensionUtils;

public class HwMessageHeaderViewEx {
    public static HwMessageHeaderViewEx getInstance() {
        HwMessageHeaderViewEx messageHeaderViewEx = (HwMessageHeaderViewEx) HwExtensionUtils.createObj(HwMessageHeaderViewEx.class);
        if (messageHeaderViewEx == null) {
            return new HwMessageHeaderViewEx();
        }
        return messageHeaderViewEx;
    }

    public void showSignOrEncryptIcon(View view, int show) {
    }
}
