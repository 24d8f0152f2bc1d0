package com.android.mail.preferences;

/** App-wide mail preferences. */
public class MailPrefs {
}
