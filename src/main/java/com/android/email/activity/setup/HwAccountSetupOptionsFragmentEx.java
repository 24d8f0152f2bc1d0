/*
 * Supplies the hooks for the sync-tasks option on the account setup options screen. getInstance
 * takes the object HwExtensionUtils creates, or this base class if there is none; the base class
 * ignores the view and the flag and reports false.
 */
package com.android.email.activity.setup;

import android.view.View;

import com.huawei.extension.HwExtensionUtils;

public class HwAccountSetupOptionsFragmentEx {

    /**
     * Get instance of HwAccountSetupOptionsFragmentEx
     *
     * @return HwAccountSetupOptionsFragmentEx object
     */
    public static HwAccountSetupOptionsFragmentEx getInstance() {
        // A null result means the helper supplied nothing, and the fallback below keeps callers
        // from ever receiving null.
        HwAccountSetupOptionsFragmentEx reflectClass =
                (HwAccountSetupOptionsFragmentEx) HwExtensionUtils
                        .createObj(HwAccountSetupOptionsFragmentEx.class);
        if (reflectClass == null) {
            reflectClass = new HwAccountSetupOptionsFragmentEx();
        }
        return reflectClass;
    }

    public void createSyncTaskView(View view) {
    }

    public void setSyncTask(boolean syncTasks) {
    }

    public boolean getSyncTasksValue() {
        return false;
    }
}
