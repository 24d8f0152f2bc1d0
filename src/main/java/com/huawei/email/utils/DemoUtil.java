/*
 * Restores preset demo mailbox databases and attachment files on devices whose vendor or country
 * system property is "demo", keeping the related state in the private "com.android.email_restore"
 * preferences. restorePresetDBIfNeeded drives the flow: needRestore checks that more than three
 * days have passed since the last recorded restore, and restorePresetDB and restorePresetDbAtt
 * copy files from the external directory into the app's database path. The outcome either records
 * the restore time or marks the preset data reconciled again. The reconciled flag is set false
 * while copying; isPresetDBReconciled and isPresetAccount read that flag and the stored preset
 * account list.
 */
package com.huawei.email.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DemoUtil {

    private static final String TAG = "DemoUtil";

    /**
     * Name of the preferences file used by every method here for the reconciled flag, the account
     * list and the last restore time.
     */
    private static final String SHARED_PREFERENCES_KEY_RESTORE_DB = "com.android.email_restore";

    /**
     * True means no restore is awaiting reconciliation; it turns false when a copy starts and
     * stays false until a caller sets it true again.
     */
    private static final String DB_RECONCILED_KEY = "db_reconciled";

    private static final String LAST_RESTORE_TIME = "last_restore_time";

    private static final String PRESET_ACCOUNT_KEY = "preset_account";

    private static final String PRESET_DB_NAME = "EmailProvider.db";

    private static final String PRESET_BODY_DB_NAME = "EmailProviderBody.db";

    private static final String CN_PRESET_PROVIDER_DB = "/imap_demo_zh_EmailProvider.db";

    private static final String CN_PRESET_BODY_DB = "/imap_demo_zh_EmailProviderBody.db";

    private static final String EN_PRESET_PROVIDER_DB = "/imap_demo_en_EmailProvider.db";

    private static final String EN_PRESET_BODY_DB = "/imap_demo_en_EmailProviderBody.db";

    /**
     * The SQLite write-ahead log and shared-memory companions that sit next to a database file.
     */
    private static final String[] DATABASE_TEMP_FILE_SUFFIX_ARRAY = {"-wal", "-shm"};

    /**
     * 86,400,000 ms, which makes the three-day interval below 259,200,000 ms.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    private static final long RESTORE_INTERVAL = 3 * ONE_DAY;

    private DemoUtil() {

    }

    public static boolean isPresetDBReconciled(final Context context) {
        // Non-demo devices and a null context report true, the same as a device with nothing
        // pending.
        if (context == null || !isPresetDBDevice()) {
            LogUtils.info(TAG, "isPresetDBReconciled, null context or not PresetDBDevice");
            return true;
        }

        final SharedPreferences preferences = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY_RESTORE_DB, Context.MODE_PRIVATE);
        // Defaults to true, so a device that has never restored counts as reconciled.
        final boolean isPresetDBReconciled = preferences.getBoolean(DB_RECONCILED_KEY, true);
        LogUtils.info(TAG, "isPresetDBReconciled, isPresetDBReconciled = " + isPresetDBReconciled);

        return isPresetDBReconciled;
    }

    public static void setPresetAccountReconciled(final Context context, final boolean reconciled,
                    final String accounts) {
        if (context == null || !isPresetDBDevice()) {
            LogUtils.info(TAG, "setPresetAccountReconciled, null context or not PresetDBDevice");
            return;
        }
        final SharedPreferences sharedPrf = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY_RESTORE_DB, Context.MODE_PRIVATE);
        LogUtils.info(TAG, "setPresetAccountReconciled, reconciled = " + reconciled);
        sharedPrf.edit().putBoolean(DB_RECONCILED_KEY, reconciled).apply();

        // An empty or null list leaves any stored account list in place, which lets the failure
        // path in restorePresetDBIfNeeded reset only the flag.
        if (!TextUtils.isEmpty(accounts)) {
            sharedPrf.edit().putString(PRESET_ACCOUNT_KEY, accounts).apply();
        }
    }

    public static boolean isPresetAccount(final Context context, final String email) {
        if (context == null || TextUtils.isEmpty(email) || !isPresetDBDevice()) {
            return false;
        }
        final SharedPreferences sharedPrf = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY_RESTORE_DB, Context.MODE_PRIVATE);
        return sharedPrf.getString(PRESET_ACCOUNT_KEY, "").contains(email);
    }

    public static void restorePresetDBIfNeeded(final Context context) {
        LogUtils.info(TAG, "restorePresetDBIfNeeded");
        if (context == null || !isPresetDBDevice()) {
            return;
        }

        if (needRestore(context)) {
            // Both copies run even when the first fails, because their results are only combined
            // afterward.
            final boolean restoreSucess = restorePresetDB(context);
            LogUtils.info(TAG, "restoreSucess is " + restoreSucess);
            final boolean restoreAttSuccess = restorePresetDbAtt(context);
            LogUtils.info(TAG, "restoreAttSuccess is " + restoreAttSuccess);
            // The time is recorded only on full success, so a failed restore is tried again on the
            // next call rather than three days later.
            if (restoreSucess && restoreAttSuccess) {
                updateRestoreDBTime(context);
            } else {
                // Sets the flag back to true after the copy steps set it false, passing an empty
                // account list so the stored accounts are kept.
                setPresetAccountReconciled(context, true, "");
            }
        }
    }

    public static boolean isPresetDBDevice() {
        // getConfig returns "" rather than null, so both comparisons always run; either property
        // equal to "demo", in any letter case, qualifies.
        return getConfig("ro.hw.vendor").equalsIgnoreCase("demo") || getConfig("ro.hw.country")
                .equalsIgnoreCase("demo");
    }

    public static String getConfig(final String item) {
        LogUtils.debug(TAG, "configName is " + item);
        if (item == null) {
            return "";
        }
        // Asks HwUtility for the property with the "get" operation; any result that is not a
        // String, null included, yields "".
        final Object result = HwUtility.operateSystemPropertiesString(item, "", "get");
        if (result instanceof String) {
            final String config = (String) result;
            LogUtils.debug(TAG, "config is " + config);
            return config;
        }
        return "";
    }

    private static void updateRestoreDBTime(final Context context) {
        final long currentTime = System.currentTimeMillis();
        final SharedPreferences sharedPrf = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY_RESTORE_DB, Context.MODE_PRIVATE);
        sharedPrf.edit().putLong(LAST_RESTORE_TIME, currentTime).apply();
        LogUtils.info(TAG, "updateRestoreDBPref, reconciled is false");
    }

    public static boolean needRestore(final Context context) {
        final long currentTime = System.currentTimeMillis();
        final SharedPreferences sharedPrf = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY_RESTORE_DB, Context.MODE_PRIVATE);
        final long lastTime = sharedPrf.getLong(LAST_RESTORE_TIME, -1);
        // The default of -1 makes the first call return true, since currentTime + 1 exceeds
        // 259,200,000 ms. Later calls return true only once strictly more than three days have
        // passed since updateRestoreDBTime.
        final boolean reachRestoreInterval = currentTime - lastTime > RESTORE_INTERVAL;
        LogUtils.info(TAG, "reachRestoreInterval is " + reachRestoreInterval);
        return reachRestoreInterval;
    }

    private static boolean restorePresetDbAtt(final Context context) {
        final File externalDir = HwUtils.getExternalDir();
        // Keeps regular files whose names do not end in ".db", so the preset database files
        // themselves and all directories are left out.
        final File[] files = externalDir.listFiles(file -> {
            if (file.isFile()) {
                final String fileName = file.getName();
                return !fileName.endsWith(".db");
            }
            return false;
        });

        // Having no attachments counts as success, so the database restore alone can satisfy
        // restorePresetDBIfNeeded.
        if (files == null || files.length == 0) {
            LogUtils.info(TAG, "restorePresetDbAtt is no attachment file");
            return true;
        }

        // Attachments are copied into a directory named "1.db_att" beside the app databases, which
        // is created here when missing.
        final File localDbAttOneDir = context.getDatabasePath("1.db_att");
        if (localDbAttOneDir != null && !localDbAttOneDir.exists()) {
            if (!localDbAttOneDir.mkdir()) {
                LogUtils.info(TAG, "restorePresetDbAtt localDbAttOneDir create failed");
                return false;
            }
        }
        // The flag is cleared before the first file is written, so it is already false if copying
        // stops part-way.
        setPresetAccountReconciled(context, false, "");

        try {
            for (final File file : files) {
                // Each attachment keeps its file name, and an existing target is truncated and
                // rewritten by fileCopy.
                final File localDBAttFile = new File(localDbAttOneDir, file.getName());

                if (!localDBAttFile.exists()) {
                    if (!localDBAttFile.createNewFile()) {
                        LogUtils.info(TAG, "restorePresetDbAtt localDBAttFile create failed");
                        return false;
                    }
                }
                // The first failed copy returns false at once and leaves the files copied so far
                // in place.
                if (!fileCopy(file, localDBAttFile)) {
                    LogUtils.info(TAG, "restorePresetDbAtt attachment file copy failed");
                    return false;
                }
            }
        } catch (FileNotFoundException e) {
            LogUtils.error(TAG, "copy att file failed");
            return false;
        } catch (IOException e) {
            LogUtils.error(TAG, "restorePresetDbAtt create localDBAttFile throw exception");
            return false;
        }

        return true;
    }

    private static boolean restorePresetDB(final Context context) {
        final String presetProviderDBName;
        final String presetBodyDBName;
        // Only a region property of "cn", in any letter case, selects the Chinese preset pair;
        // every other value, including an empty one, uses the English pair.
        if ("cn".equalsIgnoreCase(getConfig("ro.product.locale.region"))) {
            LogUtils.info(TAG, "restorePresetDB china region");
            presetProviderDBName = CN_PRESET_PROVIDER_DB;
            presetBodyDBName = CN_PRESET_BODY_DB;
        } else {
            LogUtils.info(TAG, "restorePresetDB not china region");
            presetProviderDBName = EN_PRESET_PROVIDER_DB;
            presetBodyDBName = EN_PRESET_BODY_DB;
        }

        final File externalDir = HwUtils.getExternalDir();
        if (externalDir == null || !externalDir.exists()) {
            LogUtils.warn(TAG, "restorePresetDB failed, preset DB dir not exist");
            return false;
        }

        final File presetProviderDB = new File(externalDir, presetProviderDBName);
        final File presetBodyDB = new File(externalDir, presetBodyDBName);
        final File curProviderDB = context.getDatabasePath(PRESET_DB_NAME);
        final File curBodyDB = context.getDatabasePath(PRESET_BODY_DB_NAME);

        // Both preset files must exist; otherwise nothing is copied and the reconciled flag is
        // left untouched.
        if (!presetProviderDB.exists() || !presetBodyDB.exists()) {
            LogUtils.warn(TAG, "restoreDatabase failed, preset DB file not exist");
            return false;
        }

        // Cleared only after every precondition has passed, so an early return above never leaves
        // the flag false.
        setPresetAccountReconciled(context, false, "");

        boolean copySuccessful = true;
        try {
            // The && short-circuits: if the provider copy fails, the body database is not copied.
            copySuccessful = fileCopy(presetProviderDB, curProviderDB) && fileCopy(presetBodyDB,
                    curBodyDB);
            // The -wal and -shm files of the replaced databases are removed even when a copy
            // returned false, so SQLite does not pair them with the newly copied file.
            deleteDatabaseTempFile(curProviderDB);
            deleteDatabaseTempFile(curBodyDB);
        } catch (FileNotFoundException e) {
            LogUtils.warn(TAG, "copy file failed");
            copySuccessful = false;
        }
        return copySuccessful;
    }

    private static boolean fileCopy(final File src, final File dest)
            throws FileNotFoundException {
        // The source is opened first, so a missing source throws before the destination is created
        // or truncated.
        final FileChannel inChannel = new FileInputStream(src).getChannel();
        final FileChannel outChannel;
        try {
            outChannel = new FileOutputStream(dest).getChannel();
        } catch (FileNotFoundException e) {
            try {
                inChannel.close();
            } catch (IOException closeException) {
                LogUtils.warn(TAG, "close inChannel failed");
            }
            throw e;
        }
        try {
            // A single transferTo call from position 0 for the source's full size. An IOException
            // here becomes a false result, and the finally block closes both channels on every
            // path.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            LogUtils.warn(TAG, "bytes transfer failed");
            return false;
        } finally {
            try {
                inChannel.close();
            } catch (IOException e) {
                LogUtils.warn(TAG, "close inChannel failed");
            }
            try {
                outChannel.close();
            } catch (IOException e) {
                LogUtils.warn(TAG, "close outChannel failed");
            }
        }
        return true;
    }

    private static void deleteDatabaseTempFile(final File databaseFile) {
        String databasePath = null;
        try {
            databasePath = databaseFile.getCanonicalPath();
        } catch (IOException e) {
            LogUtils.warn(TAG, "get db file path failed." + e.toString());
        }

        // For ".../EmailProvider.db" this checks ".../EmailProvider.db-wal" and
        // ".../EmailProvider.db-shm" and deletes each one that is a regular file.
        for (final String suffix : DATABASE_TEMP_FILE_SUFFIX_ARRAY) {
            final File tempFile = new File(databasePath + suffix);
            if (tempFile.isFile()) {
                final boolean isDelete = tempFile.delete();
                LogUtils.info(TAG,
                        "deleteDatabaseTempFile suffix :" + suffix + ", delete result =" + isDelete);
            }
        }
    }
}
