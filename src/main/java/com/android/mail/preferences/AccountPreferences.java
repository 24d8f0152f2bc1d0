package com.android.mail.preferences;

/** Preferences of one account. */
public class AccountPreferences {
}
