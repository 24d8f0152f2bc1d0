/*
 * Has no members, and its private constructor throws, so it cannot be instantiated.
 */
package com.android.emailcommon.service;

public class CalendarSyncWindow {
    private CalendarSyncWindow() {
        throw new UnsupportedOperationException();
    }
}
