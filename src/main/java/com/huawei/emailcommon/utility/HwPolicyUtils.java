/*
 * Carries one extra policy flag, stored under the column dontAllowSimpleDevicePassword, through a
 * policy's parcel, database projection, cursor and ContentValues, but only while the property
 * ro.config.not_allow_simple_pwd reads "true". When the property is off, each method does nothing:
 * reads return false, the projection comes back unchanged and nothing is written. The two parcel
 * methods each move exactly one int, so the writing and reading sides must see the same property
 * value or every later field shifts.
 */
package com.huawei.emailcommon.utility;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

public class HwPolicyUtils {
    /**
     * Read once at class load; only the exact text "true" turns the flag on.
     */
    private static boolean isNotAllowSimplePwd =
            "true".equals((String) HwUtility.operateSystemPropertiesString("ro.config.not_allow_simple_pwd",
                    "false", "get"));

    public static boolean initializeValuesFromParcel(Parcel in) {
        if (!isNotAllowSimplePwd || in == null) {
            return false;
        }
        // Consumes one int; 1 means true and any other value means false.
        return 1 == in.readInt();
    }

    public static String[] checkAndUpdateContentProjection(String[] projection) {
        if (!isNotAllowSimplePwd || projection == null) {
            return projection;
        }
        // Example: a 3-column projection becomes 4 columns, so the new column's index equals the
        // old length.
        String[] newPolicyProjection = new String[(projection.length + 1)];
        System.arraycopy(projection, 0, newPolicyProjection, 0, projection.length);
        newPolicyProjection[projection.length] = "dontAllowSimpleDevicePassword";
        return newPolicyProjection;
    }

    public static boolean restoreCustomPolicy(Cursor c) {
        if (!isNotAllowSimplePwd || c == null || c.isClosed()) {
            return false;
        }
        int columnIndexNotAllowSimplePwd = c.getColumnIndex(
                "dontAllowSimpleDevicePassword");
        if (-1 == columnIndexNotAllowSimplePwd) {
            return false;
        }
        return 1 == c.getInt(columnIndexNotAllowSimplePwd);
    }

    public static void putCustomContentValues(ContentValues values, boolean notAllowSimplePwd) {
        if (isNotAllowSimplePwd && values != null) {
            values.put("dontAllowSimpleDevicePassword", notAllowSimplePwd);
        }
    }

    public static void doCustomWriteToParcel(Parcel dest, boolean notAllowSimplePwd) {
        if (isNotAllowSimplePwd && dest != null) {
            dest.writeInt(notAllowSimplePwd ? 1 : 0);
        }
    }
}
