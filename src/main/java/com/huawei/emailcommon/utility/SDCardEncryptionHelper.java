/*
 * Queries and sets SD card encryption state through methods reached by reflection, keeps
 * per-account upgrade flags in a private preferences file, and detects whether a removable SD card
 * volume is mounted. The class and its two methods are resolved once in the static initializer and
 * shared by every call; a failed class lookup is logged and leaves the class reference null. The
 * flag methods form a cycle: setUpgradeFromEMUI50Flag marks accounts true, isLegacyAccount reads
 * the mark, and setLegacyAccountAsUpgraded sets it back to false.
 */
package com.huawei.emailcommon.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.android.baseutils.LogUtils;
import com.huawei.android.os.storage.DiskInfoEx;
import com.huawei.android.os.storage.StorageManagerEx;
import com.huawei.android.os.storage.VolumeInfoEx;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

public class SDCardEncryptionHelper {

    /**
     * Stays null when the class cannot be loaded. The static initializer catches the lookup
     * errors, so loading this helper does not fail on them.
     */
    private static Class<?> sClassDevicePolicyManagerEx = null;

    private static Method sMethodGetSDCardEncryptionStatus = null;

    private static Method sMethodSetSDCardDecryptionDisabled = null;

    static {
        try {
            sClassDevicePolicyManagerEx = Class.forName("com.huawei.android.app.admin.DevicePolicyManagerEx");
        } catch (ClassNotFoundException e) {
            LogUtils.error("SDCardEncryptionHelper", "Get DevicePolicyManagerEx class notfound->", e.toString());
        } catch (ExceptionInInitializerError e) {
            LogUtils.error("SDCardEncryptionHelper", "Get DevicePolicyManagerEx init error->", e.toString());
        } catch (LinkageError e) {
            LogUtils.error("SDCardEncryptionHelper", "Get DevicePolicyManagerEx linkage error->", e.toString());
        }

        // Both method handles are looked up against the class reference, which may be null. The
        // second handle takes a ComponentName and a boolean, matching the arguments passed in
        // setSDCardDecryptionDisabled below.
        sMethodGetSDCardEncryptionStatus = HwUtils.getMethod(
                sClassDevicePolicyManagerEx,
                "getSDCardEncryptionStatus");

        sMethodSetSDCardDecryptionDisabled = HwUtils.getMethod(
                sClassDevicePolicyManagerEx,
                "setSDCardDecryptionDisabled",
                ComponentName.class,boolean.class);
    }

    /**
     * Invoked with the class as the target argument; any non-Integer result, including null,
     * becomes -1.
     */
    private static int getSDCardEncryptionStatus() {
        Object ret = HwUtils.invoke(
                sMethodGetSDCardEncryptionStatus,
                sClassDevicePolicyManagerEx);
        if (ret instanceof Integer) {
            return (Integer) ret;
        }
        return -1;
    }

    /**
     * -1 is the marker for no result, so any other status, including 0, counts as support.
     */
    public static boolean deviceSupportsSDCardEncryption() {
         int encryptStatus = getSDCardEncryptionStatus();
        LogUtils.info("SDCardEncryptionHelper", "deviceSupportsSDCardEncryption->encryptStatus: "
                + encryptStatus);
        return -1 != encryptStatus;
    }

    /**
     * Only status 2 counts as encrypted; -1 and every other value give false.
     */
    public static boolean hasEncryptedSDCard() {
            int encryptStatus = getSDCardEncryptionStatus();
            LogUtils.info("SDCardEncryptionHelper", "hasEncryptedSDCard" + " encryptStatus " + encryptStatus);
            return 2 == encryptStatus;
    }

    /**
     * Passes the admin component and the flag through; any result is discarded.
     */
    public static void setSDCardDecryptionDisabled(ComponentName who, boolean disabled) {
        HwUtils.invoke(
                sMethodSetSDCardDecryptionDisabled,
                sClassDevicePolicyManagerEx,
                who,
                disabled);
    }

    /**
     * Stores true under the decimal string of each id, so id 7 becomes key "7". An empty set still
     * calls apply with no changes, and keys for accounts outside the set are left untouched.
     */
    public static void setUpgradeFromEMUI50Flag(Context context, Set<Long> accountSet) {
        if (context == null || accountSet == null) {
            LogUtils.warn("SDCardEncryptionHelper", "setUpgradeFromEMUI50Flag: context or accountIds is null!");
            return;
        }
        LogUtils.debug("SDCardEncryptionHelper", "setUpgradeFromEMUI50Flag->start");
        SharedPreferences.Editor editor = context.getSharedPreferences("OTAUpgrade", Context.MODE_PRIVATE).edit();
        if (accountSet.size() > 0) {
            Iterator<Long> it = accountSet.iterator();
            while (it.hasNext()) {
                Long accountId = it.next();
                String key = String.valueOf(accountId);
                editor.putBoolean(key, true);
            }
        }
        editor.apply();
        LogUtils.debug("SDCardEncryptionHelper", "setUpgradeFromEMUI50Flag->end");
    }

    /**
     * Reads the key that setUpgradeFromEMUI50Flag writes; an account never marked, or one already
     * cleared, yields false.
     */
    public static boolean isLegacyAccount(Context context, long accountId) {
        if (context == null ) {
            LogUtils.warn("SDCardEncryptionHelper", "isLegacyAccount: context is null!");
            return false;
        }
        LogUtils.info("SDCardEncryptionHelper", "isLegacyAccount->start");
        SharedPreferences sp = context.getSharedPreferences("OTAUpgrade",Context.MODE_PRIVATE);
        boolean isUpgrade = sp.getBoolean(String.valueOf(accountId), false);
        LogUtils.info("SDCardEncryptionHelper", "isLegacyAccount->end->isUpgrade:" + isUpgrade);
        return isUpgrade;
    }

    /**
     * Writes false rather than removing the key, which isLegacyAccount reads the same as an absent
     * key.
     */
    public static void setLegacyAccountAsUpgraded(Context context, long accountId) {
        if (context == null ) {
            LogUtils.warn("SDCardEncryptionHelper", "setLegacyAccountAsUpgraded: context is null!");
            return;
        }
        LogUtils.info("SDCardEncryptionHelper", "setLegacyAccountAsUpgraded->start");
        SharedPreferences.Editor editor = context.getSharedPreferences("OTAUpgrade", Context.MODE_PRIVATE).edit();
        String key = String.valueOf(accountId);
        editor.putBoolean(key, false);
        editor.apply();
        LogUtils.info("SDCardEncryptionHelper", "setLegacyAccountAsUpgraded->end");
    }

    /**
     * True only when a volume passes the SD card checks and its state equals MEDIA_MOUNTED.
     */
    public static boolean isExternalSdcardMounted(Context context) {
        StorageVolume storagevolume = getExternalSdcardVolume(context);
        return isVolumeMounted(storagevolume) ? true : false;
    }

    private static boolean isVolumeMounted(StorageVolume storageVolume) {
        if (null == storageVolume) {
            return false;
        }
        if (Environment.MEDIA_MOUNTED.equals(storageVolume.getState())) {
            LogUtils.info("SDCardEncryptionHelper", "isVolumeMounted: sdcard is mounted.");
            return true;
        }
        return false;
    }

    /**
     * Returns the first volume in list order that passes isVolumeExternalSDcard, or null when none
     * does.
     */
    private static StorageVolume getExternalSdcardVolume(Context context) {
        StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] storageVolumes = StorageManagerEx.getVolumeList(storageManager);
        for (StorageVolume storageVolume : storageVolumes) {
            if (isVolumeExternalSDcard(context, storageVolume)) {
                return storageVolume;
            }
        }
        return null;
    }

    /**
     * A volume counts as an external SD card only if it is not primary, is removable, has a uuid,
     * maps to a known VolumeInfoEx, and that volume's disk reports isSd. Each failed check returns
     * false.
     */
    private static boolean isVolumeExternalSDcard(Context context, StorageVolume sv) {
        if (sv == null || context == null) {
            LogUtils.warn("SDCardEncryptionHelper", "isVolumeExternalSDcard: storageVolume or context is null!");
            return false;
        }
        if (sv.isPrimary()) {
            LogUtils.debug("SDCardEncryptionHelper", "isVolumeExternalSDcard: storageVolume is primary!");
            return false;
        }
        if (!sv.isRemovable()) {
            LogUtils.debug("SDCardEncryptionHelper", "isVolumeExternalSDcard: storageVolume is not removable!");
            return false;
        }
        if (sv.getUuid() == null) {
            LogUtils.debug("SDCardEncryptionHelper", "isVolumeExternalSDcard: storageVolume getUuid is null!");
            return false;
        }
        // "storage" is the value of Context.STORAGE_SERVICE, the same service that
        // getExternalSdcardVolume fetches.
        StorageManager storagemanager = (StorageManager)context.getSystemService("storage");
        VolumeInfoEx volumeinfoex = StorageManagerEx.findVolumeByUuid(storagemanager, sv.getUuid());
        if (volumeinfoex == null) {
            LogUtils.debug("SDCardEncryptionHelper", "isVolumeExternalSDcard: volumeInfoEx is null!");
            return false;
        }
        DiskInfoEx diskinfoex = volumeinfoex.getDisk();
        if (diskinfoex != null) {
            boolean result = diskinfoex.isSd();
            LogUtils.info("SDCardEncryptionHelper", "isVolumeExternalSDcard isSd:" + result);
            return result;
        }

        return false;
    }
}
