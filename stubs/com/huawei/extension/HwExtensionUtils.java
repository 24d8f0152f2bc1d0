// Stands in for the device vendor's extension framework HwExtensionUtils: creates the app's own
// extension class for a base class (the ...Impl class beside it, else the base itself).
package com.huawei.extension;

import com.huawei.cust.HwCustUtils;

public class HwExtensionUtils {
    public static Object createObj(Class<?> cls, Object... args) {
        return HwCustUtils.createObj(cls, args);
    }
}
