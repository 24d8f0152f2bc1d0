package com.android.email.preferences;

import android.content.Context;

import com.android.baseutils.LogUtils;
import com.android.mail.preferences.BasePreferenceMigrator;

/**
 * The mail app's preference migrator. Its settings have had one layout only (version 1), so
 * every move to a newer version has nothing to carry over.
 */
public class EmailPreferenceMigrator extends BasePreferenceMigrator {
    @Override
    public boolean performMigration(Context context, int oldVersion, int newVersion) {
        LogUtils.debug("EmailPreferenceMigrator", "performMigration->" + oldVersion + " to "
                + newVersion);
        return true;
    }
}
