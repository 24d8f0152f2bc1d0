/*
 * Declares a class whose only member is an empty private nested Sample class.
 */
package com.android.mail.utils;

public class InputSmoother {
    private static class Sample {
    }
}
