// Stands in for the device vendor's framework IntentExEx: a device without the vendor's intent flags ignores them.
package com.huawei.android.content;

import android.content.Intent;

public class IntentExEx {
    public static void addHwFlags(Intent intent, int flags) {
    }
}
