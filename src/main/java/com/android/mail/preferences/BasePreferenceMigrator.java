package com.android.mail.preferences;

import android.content.Context;

/** Moves settings kept in an older layout into the current one when the layout version rises. */
public abstract class BasePreferenceMigrator {
    /**
     * Brings the settings from oldVersion to newVersion.
     *
     * @return whether the settings are now at newVersion
     */
    public abstract boolean performMigration(Context context, int oldVersion, int newVersion);
}
