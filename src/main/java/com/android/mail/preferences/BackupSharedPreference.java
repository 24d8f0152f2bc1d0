package com.android.mail.preferences;

/** A preference entry (key and value) kept in a backup. */
public interface BackupSharedPreference {
}
