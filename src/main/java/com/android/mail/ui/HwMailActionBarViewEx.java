/*
 * Supplies the action bar extension object, preferring the one from HwExtensionUtils.createObj and
 * otherwise a plain instance, so getInstance never returns null.
 */
package com.android.mail.ui;

import com.huawei.extension.HwExtensionUtils;

public class HwMailActionBarViewEx {
    public static HwMailActionBarViewEx getInstance() {
        HwMailActionBarViewEx ex = (HwMailActionBarViewEx) HwExtensionUtils
            .createObj(HwMailActionBarViewEx.class);
        return ex != null ? ex :  new HwMailActionBarViewEx();
    }
}
