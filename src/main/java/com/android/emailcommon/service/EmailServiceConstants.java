/*
 * Has no members, and its private constructor throws, so it cannot be instantiated.
 */
package com.android.emailcommon.service;

public class EmailServiceConstants {
    private EmailServiceConstants() {
        throw new UnsupportedOperationException();
    }
}
