package com.android.emailcommon.utility;

/**
 * Utility class used for tracking of the migration status
 */
public class MigrationUtils {
    private static boolean sMigrationInProgress;

    /**
     * Holds static state only. The throwing constructor stops instantiation, including by
     * reflection.
     */
    private MigrationUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns whether a migration is currently in progress.
     */
    public static synchronized boolean migrationInProgress() {
        return sMigrationInProgress;
    }
}
