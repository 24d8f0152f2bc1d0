// Stands in for the device vendor's HwCfgFilePolicy: a device without carrier configuration files finds none.
package com.huawei.cust;

import java.io.File;

public class HwCfgFilePolicy {
    public static File getCfgFile(String fileName, int type) {
        return null;
    }
}
