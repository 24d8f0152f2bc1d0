// Stands in for the device vendor's framework IntentEx: the privileged call action is Android's plain call action.
package com.huawei.android.content;

import android.content.Intent;

public class IntentEx {
    public static String getActionCallPrivileged() {
        return Intent.ACTION_CALL;
    }
}
