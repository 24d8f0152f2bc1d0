/*
 * Supplies a per-install work key for encryption. The singleton, created on the first getInstance
 * call, builds a RootKeyUtil from a left part, a right part and a salt, each a random string kept
 * in its own preference file, plus a constant middle string. getWorkKey stores a 16-character
 * random work key only in GCM-encrypted form under that root key, creates it on first use, and
 * returns it in plain form.
 */
package com.huawei.hms.network.networkkit.api;

import android.text.TextUtils;

import com.huawei.secure.android.common.encrypt.utils.EncryptUtil;
import com.huawei.secure.android.common.encrypt.utils.RootKeyUtil;
import com.huawei.secure.android.common.encrypt.utils.WorkKeyCryptUtil;

public class RootKeyManager {

    /**
     * Static, but assigned by the private constructor, which runs once through InstanceHolder.
     */
    private static RootKeyUtil rootKeyUtil;

    /**
     * Returns the stored value or, when it is missing or empty, generates a 16-character random
     * string and persists it, so the value stays the same across launches.
     */
    private static String getOrCreateSecureValue(String fileName, String key) {
        PreferenceStore sp = PreferenceStore.getInstance(fileName);
        String cachedValue = sp.getString(key, "");
        if (TextUtils.isEmpty(cachedValue)) {
            cachedValue = EncryptUtil.generateSecureRandomStr(16);
            sp.putValue(key, cachedValue);
        }
        return cachedValue;
    }

    public static final RootKeyManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private RootKeyManager() {
        String lp = getOrCreateSecureValue("lpart", "leftpart");
        String mp = "ROOT_KEY_MIDDLE_PART_PLACEHOLDER";
        String rp = getOrCreateSecureValue("rpart", "rightpart");
        String salt = getOrCreateSecureValue("PanshiData", "salt");

        rootKeyUtil = RootKeyUtil.newInstance(lp, mp, rp, salt);
    }

    /**
     * Synchronized so that two first calls cannot each create and store a different work key.
     */
    public synchronized String getWorkKey() {
        NetworkLogger.logInfo("RootKey", " enter getWorkKey. ", true);
        PreferenceStore sp =  PreferenceStore.getInstance("PanshiData");
        String encryptedWorkKey = sp.getString("workKey", "");
        if (TextUtils.isEmpty(encryptedWorkKey)) {
            NetworkLogger.logInfo("RootKey", " create workKey ", true);
            String workKey = EncryptUtil.generateSecureRandomStr(16);
            String workKeyCipherText = WorkKeyCryptUtil.encryptWorkKeyGcm(workKey, rootKeyUtil);
            sp.putValue("workKey", workKeyCipherText);
            return workKey;
        }
        // Decrypts the stored ciphertext with the root key rebuilt from the stored parts.
        String decryptedWorkKey = WorkKeyCryptUtil.decryptWorkKeyGcm(encryptedWorkKey, rootKeyUtil);
        return decryptedWorkKey;
    }

    /**
     * Class initialization creates the instance exactly once, on the first access through
     * getInstance.
     */
    private static class InstanceHolder {
        private static final RootKeyManager INSTANCE = new RootKeyManager();
    }

}
