// Stands in for the vendor's app-store base library: the mobile country and network codes of the
// current network operator, from TelephonyManager ("" without a network operator).
package com.huawei.appgallery.base.sim;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

public final class HwSim {
    private HwSim() {
    }

    private static String networkOperator() {
        Application app = ActivityThread.currentApplication();
        TelephonyManager tm = app == null ? null : (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperator();
        return operator == null ? "" : operator;
    }

    public static String getNetworkMcc() {
        String operator = networkOperator();
        return operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    public static String getNetworkMnc() {
        String operator = networkOperator();
        return operator.length() > 3 ? operator.substring(3) : "";
    }
}
