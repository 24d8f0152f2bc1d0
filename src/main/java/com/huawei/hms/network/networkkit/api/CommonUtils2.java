package com.huawei.hms.network.networkkit.api;

import android.app.Activity;
import android.content.ComponentName;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Public tool class.
 */
public class CommonUtils2 {
    /**
     * Obtain the name of the object that invokes an Activity object.
     *
     * @param activity Activity object
     * @return Package Name
     */
    public static String getCallingPackageName(Activity activity) {
        if (activity == null) {
            return "";
        }

        // This is non-null only when the activity was started for a result.
        ComponentName currentPackage = activity.getCallingActivity();
        String packageName;
        if (currentPackage != null) {
            packageName = currentPackage.getPackageName();
        } else {
            packageName = null;
            NetworkLogger.logInfo("CommonUtils", "componentName is null", true);
        }

        if (packageName == null) {
            NetworkLogger.logInfo(
                "CommonUtils", "Get calling package name failed from " + activity.getCallingActivity(), true);
            // Falls back to the referrer read by reflection. That call may yield null, so the
            // method still ends with an empty string rather than null.
            packageName = getReferrerPackage(activity);
            if (packageName == null) {
                return "";
            }
        }

        return packageName;
    }

    /**
     * Read the referrer of an activity through reflection.
     *
     * @param object Activity object
     * @return referrer, or an empty string on failure
     */
    public static String getReferrerPackage(Object object) {
        try {
            // mReferrer is a private field of Activity and has to be made accessible before it can
            // be read.
            Field field = Class.forName("android.app.Activity").getDeclaredField("mReferrer");
            final Field referrerField = field;
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    referrerField.setAccessible(true);
                    return null;
                }
            });
            // Can be null when the activity has no referrer. Any reflection failure is caught
            // below and gives an empty string.
            return (String) field.get(object);
        } catch (Exception e) {
            NetworkLogger.logInfo("CommonUtils", "Exception:" + e.getClass().getSimpleName(), true);
            return "";
        }
    }
}
