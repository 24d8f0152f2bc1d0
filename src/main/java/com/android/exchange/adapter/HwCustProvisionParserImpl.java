/*
 * Overrides the no-op provisioning hooks with behavior gated by read-only system properties and
 * static feature checks. Parsing a provision document value can set the simple-password
 * restriction on the policy. The manual-sync-when-roaming requirement can be reported as
 * unsupported by appending a string resource id to the caller's list. A helper also looks for a
 * mounted removable volume whose path lacks "usb".
 */
package com.android.exchange.adapter;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Policy;
import com.android.exchange.eas.HwCustEasProvisionImpl;
import com.android.exchange.service.HwCustEmailSyncAdapterServiceImpl;
import com.huawei.android.os.storage.StorageManagerEx;
import com.huawei.android.os.storage.StorageVolumeEx;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;

import java.util.ArrayList;

public class HwCustProvisionParserImpl extends HwCustProvisionParser {
    private static final String TAG = "HwCustProvisionParserImpl";

    /**
     * Read once at class load; only the exact string "true" turns the flag on, and any other value
     * or the "false" default leaves it off.
     */
    private static final boolean IS_DISALLOW_SIMPLE_PWD = "true".equals(HwUtility
            .operateSystemPropertiesString("ro.config.not_allow_simple_pwd", "false", "get"));
    private static final boolean IS_ALLOW_SV_SD_CHECK = "true".equals(HwUtility
            .operateSystemPropertiesString("ro.config.allow_sv_sd_check", "false", "get"));

    private boolean isExternalSdCardInserted(Context context) {
        StorageManager storageManager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        final StorageVolume[] volumes = StorageManagerEx.getVolumeList(storageManager);
        for (StorageVolume volume : volumes) {
            // Returns on the first match, so removable volumes that are unmounted or have "usb" in
            // their path are skipped and the rest still examined.
            if (volume.isRemovable() && "mounted".equals(volume.getState())
                    && !StorageVolumeEx.getPath(volume).contains("usb")) {
                LogUtils.debug(TAG, "External storage found");
                return true;
            }
        }
        LogUtils.debug(TAG, "External storage not found");
        return false;
    }

    @Override
    public void customizeParseProvisionDocWbxml(Policy resultPolicy, String value) {
        // A null policy or empty value leaves the policy unchanged.
        if (IS_DISALLOW_SIMPLE_PWD && resultPolicy != null && !TextUtils.isEmpty(value)) {
            try {
                // A value of 0 forbids simple passwords, e.g. "0" sets the flag true and "1" sets
                // it false; non-numeric text leaves the field as it was and only logs a warning.
                resultPolicy.mDontAllowSimpleDevicePassword = Integer.parseInt(value) == 0;
            } catch (NumberFormatException e) {
                LogUtils.warn(TAG, "NumberFormatException" + e);
            }
        }
    }

    @Override
    public boolean addManualSyncRoamingToUnsupported(Policy tmpPolicy,
            final ArrayList<Integer> unsupported) {
        // Every condition must hold, including the policy actually requiring manual sync when
        // roaming; otherwise the list is untouched and false is returned.
        if (HwCustEasProvisionImpl.enabledPolicyResponse13()
             && !HwCustEmailSyncAdapterServiceImpl.isSupportManualSyncInRoaming()
             && tmpPolicy != null && unsupported != null
             && tmpPolicy.mRequireManualSyncWhenRoaming) {
            unsupported.add(com.huawei.email.R.string.policy_require_manual_sync_roaming);
            return true;
        }

        return false;
    }
}
