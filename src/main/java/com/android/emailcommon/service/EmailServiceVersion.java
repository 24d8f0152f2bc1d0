/*
 * Holds no instances: its private constructor throws UnsupportedOperationException whenever
 * invoked.
 */
package com.android.emailcommon.service;

public class EmailServiceVersion {
    // Can't be instantiated
    private EmailServiceVersion() {
        throw new UnsupportedOperationException();
    }
}
