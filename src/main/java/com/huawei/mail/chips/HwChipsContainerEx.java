/*
 * Base set of chip-container hooks in which every method does nothing or returns null. getInstance
 * returns the object made by HwExtensionUtils.createObj, or a plain instance when that is null, so
 * callers always receive a non-null object.
 */
package com.huawei.mail.chips;

import android.widget.TextView;

import com.huawei.emailcommon.utility.ChipsInterface;
import com.huawei.extension.HwExtensionUtils;

import java.util.ArrayList;

public class HwChipsContainerEx<E extends ChipsInterface> {
    public static HwChipsContainerEx getInstance() {
        HwChipsContainerEx hwChipsContainerEx = (HwChipsContainerEx) HwExtensionUtils.createObj(HwChipsContainerEx.class);
        return hwChipsContainerEx == null ? new HwChipsContainerEx() : hwChipsContainerEx;
    }

    public void clearAddressSmime(ArrayList<E> arrayList, ChipsEditText tv) {
    }

    public void updateEncUi() {
    }

    public void commitOneEntry(String reAddress) {
    }

    public void setGalCallBack(ChipsContainer.GalCallback callback) {
    }

    public ChipsContainer.GalCallback getGalCallBack() {
        return null;
    }

    public void setChipColor(TextView tv, boolean isEncEmail) {
    }
}
