package com.android.mail.preferences;

/** Preferences of one folder (notifications). */
public class FolderPreferences {
}
