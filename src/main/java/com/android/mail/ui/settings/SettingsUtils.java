/*
 * Declares an empty class with no fields, methods or explicit constructors.
 */
package com.android.mail.ui.settings;

public class SettingsUtils {
}
