// Stands in for the device vendor's TMRManagerProxy (time recognition in text): a device without it finds no times.
package com.huawei.tmr.util;

import java.util.Date;

public class TMRManagerProxy {
    public static int[] getTime(String text) {
        return null;
    }

    public static Date[] convertDate(String text, long now) {
        return null;
    }
}
