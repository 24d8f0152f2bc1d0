// Stands in for the device vendor's framework DevicePolicyManagerCustEx: a device without the vendor's
// simple-password policy, which keeps the setting only for this process.
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.HashMap;
import java.util.Map;

public class DevicePolicyManagerCustEx {
    private static final Map<ComponentName, Boolean> ALLOW_SIMPLE = new HashMap<>();

    public static synchronized void setAllowSimplePassword(ComponentName admin, boolean allow) {
        ALLOW_SIMPLE.put(admin, allow);
    }

    public static synchronized boolean getAllowSimplePassword(ComponentName admin) {
        return ALLOW_SIMPLE.getOrDefault(admin, true);
    }
}
