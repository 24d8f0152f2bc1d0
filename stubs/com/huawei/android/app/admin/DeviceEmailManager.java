// Stands in for the device vendor's framework DeviceEmailManager (device-management e-mail policies):
// a device with no management policy set, so nothing is disabled and no white list applies.
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.ArrayList;

public class DeviceEmailManager {
    public boolean isAccountDeletionDisabled(ComponentName admin, String account) {
        return false;
    }

    public boolean isAccountAdditionDisabled(ComponentName admin, String account) {
        return false;
    }

    public boolean isAccountAdditionDisabled(ComponentName admin) {
        return false;
    }

    public ArrayList<String> getAccountsWhiteListDisablingAddition(ComponentName admin) {
        return new ArrayList<>();
    }

    public boolean isPop3ImapDisabled(ComponentName admin) {
        return false;
    }
}
