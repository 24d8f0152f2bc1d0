/*
 * Picks the display value for the authorize page: screen size classes above normal give
 * ANDROID_TABLET, while a null activity or a small or normal screen gives ANDROID_PHONE.
 */
package com.huawei.email.oauth.live;

import android.app.Activity;
import android.content.res.Configuration;

public class DeviceType {
    private DeviceType() {
    }
    public static String getDeviceType(Activity activity) {
        return activity != null && (activity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL
                ? "ANDROID_TABLET" : "ANDROID_PHONE";
    }
}
