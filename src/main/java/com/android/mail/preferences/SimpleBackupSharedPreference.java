/*
 * Holds one backed-up preference key and its value. toString prints both, with the key quoted.
 */
package com.android.mail.preferences;

/**
 * Entity
 */
public class SimpleBackupSharedPreference implements BackupSharedPreference {
    private String mKey;
    private Object mValue;

    @Override
    public String toString() {
        return "BackupSharedPreference{"
                + "mKey='" + mKey + '\''
                + ", mValue=" + mValue
                + '}';
    }
}
