/*
 * Classifies the device chip from the ro.hardware property when the class first loads, testing the
 * value against a fixed list of substrings.
 */
package com.huawei.hiai.pdk.utils;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ChipsetPlatformUtil {
    private static final List<String> ORLANDO_LIST;

    private ChipsetPlatformUtil() {
    }

    private static void setChipsetType(String hardware) {
        // Values in this three-name set skip the list check; any other value, including the empty
        // default, goes to isOrlandoType.
        if (!"kirin970".equals(hardware) && !"kirin980".equals(hardware) && !"kirin990".equals(hardware)) {
            isOrlandoType(hardware);
        }
    }

    private static boolean isOrlandoType(String hardware) {
        if (TextUtils.isEmpty(hardware)) {
            return false;
        }
        Iterator type = ORLANDO_LIST.iterator();

        while(type.hasNext()) {
            String orlando = (String)type.next();
            // Matching is by substring, so a value such as kirin810ab matches the kirin810 entry;
            // an empty or null value returns false before the loop.
            if (hardware.contains(orlando)) {
                return true;
            }
        }
        return false;
    }

    static {
        ORLANDO_LIST = Arrays.asList("orlando", "kirin810", "kirin720", "kirin820", "kirin985", "denver", "kirin825", "baltimore");
        setChipsetType(SystemPropertiesUtil.getProp("ro.hardware", ""));
        String deviceName = SystemPropertiesUtil.getProp("persist.sys.device.name", "");
    }
}
