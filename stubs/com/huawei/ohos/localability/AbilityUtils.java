// Stands in for the device vendor's AbilityUtils: a device without the ability framework cannot start abilities.
package com.huawei.ohos.localability;

import android.content.Context;
import android.content.Intent;

public class AbilityUtils {
    public static void startAbility(Context context, Intent intent) {
        throw new IllegalStateException("no ability framework on this device");
    }
}
