// Stands in for the device vendor's HwSfpPolicyManager (file security labels): a device without it has
// no manager to give.
package com.huawei.fileprotect;

import android.content.Context;

public class HwSfpPolicyManager {
    public static HwSfpPolicyManager getDefault() {
        return null;
    }

    public int setLabel(Context context, String filePath, String labelName, String labelValue, int flag) {
        return -1;
    }

    public String getLabel(Context context, String filePath, String labelName) {
        return "";
    }
}
