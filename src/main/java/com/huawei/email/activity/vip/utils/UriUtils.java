package com.huawei.email.activity.vip.utils;

import android.net.Uri;

/**
 * Utility methods for Uris for the vip module.
 */
public class UriUtils {

    private UriUtils() {}


    /**
     * Compares two Uris for equality, safely handling nulls.
     */
    public static boolean areEqual(final Uri uri1, final Uri uri2) {
        // Two nulls compare equal, and exactly one null compares unequal. Otherwise Uri.equals
        // decides.
        if (uri1 == null && uri2 == null) {
            return true;
        } else if (uri1 == null || uri2 == null) {
            return false;
        } else {
            return uri1.equals(uri2);
        }
    }
}
