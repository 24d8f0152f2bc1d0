package com.android.mail.preferences;

/** Holds the app's factory of its preference migrator, set once when the app starts. */
public final class PreferenceMigratorHolder {
    private static PreferenceMigratorCreator sCreator;

    private PreferenceMigratorHolder() {
    }

    public interface PreferenceMigratorCreator {
        BasePreferenceMigrator createPreferenceMigrator();
    }

    public static synchronized void setPreferenceMigratorCreator(
            PreferenceMigratorCreator creator) {
        sCreator = creator;
    }

    /** A new migrator, or null when the app set no factory. */
    public static synchronized BasePreferenceMigrator createPreferenceMigrator() {
        return sCreator == null ? null : sCreator.createPreferenceMigrator();
    }
}
