package com.android.mail.preferences;

/** A preference entry that is backed up. */
public interface BackupSharedPreference {
}
