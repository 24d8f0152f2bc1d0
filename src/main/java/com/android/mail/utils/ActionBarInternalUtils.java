/*
 * Holds only a private static log tag, set to this class's simple name.
 */
package com.android.mail.utils;

public class ActionBarInternalUtils {
    private static String TAG = ActionBarInternalUtils.class.getSimpleName();
}
