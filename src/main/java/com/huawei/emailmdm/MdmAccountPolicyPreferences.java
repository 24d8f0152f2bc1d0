/*
 * Keeps one SharedPreferences file of MDM policy per account, named from hashes of the lowercased
 * email address and the protocol, and caches one instance per file in a static map keyed by that
 * name. init rebuilds the cache from the MDM_Account XML files already in the app's shared_prefs
 * directory, and get adds entries on demand. The static checks for screen capture, forwarding
 * limits, account ids per client and repeated logins scan only cached instances. clear and
 * deleteRedundantFiles wipe store contents, drop cache entries and delete XML files, then push the
 * combined screen-capture flag to MdmPolicyManager. Setters write with apply, while the private
 * clear writes with commit.
 */
package com.huawei.emailmdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.google.common.collect.Maps;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class MdmAccountPolicyPreferences {

    /**
     * Every name built by buildSharedPrefsName starts with this prefix, while the directory scans
     * match the shorter "MDM_Account" without the underscore.
     */
    public static final String SHARED_PREFERENCES_NAME = "MDM_Account_";

    private static final String TAG = "HwEmailMDM->MdmAccountPolicyPreferences->";

    /**
     * Keys are preference names, which are file names without ".xml"; most static readers hold the
     * class lock while iterating.
     */
    private static Map<String, MdmAccountPolicyPreferences> sInstances = Maps.newHashMap();

    public static final class PreferenceKeys {
        public static final String ACCOUNT_ADDED_BY_MDM = "account_added_by_mdm";
        public static final String ALLOW_HTML_DISPLAY = "allow_html_display";
        public static final String ALLOW_SCREEN_CAPTURE = "allow_screen_capture";
        public static final String ALLOW_EMAIL_FORWARDING = "allow_email_forwarding";
        public static final String EMAIL_CALENDAR_SYNC = "email_calendar_sync";
        public static final String EMAIL_CONTACTS_SYNC = "email_contacts_sync";
        public static final String ACCOUNT_ID = "account_id";
        public static final String ADD_ACCOUNT_MDM_CLIENT = "add_account_mdm_client";
        public static final String EMAIL_FORWARD_BY_MDM = "email_forward_by_mdm";

        /**
         * These two keys are prefixes; the int flag is appended, so flag 3 gives "force_smime_3".
         */
        public static final String FORCE_SMIME = "force_smime_";
        public static final String FORCE_CERTIFICATE_ALIAS = "force_certificate_alias_";
    }

    private SharedPreferences mSharedPreferences;

    /**
     * Created once in the constructor and reused by every setter and by clear.
     */
    private SharedPreferences.Editor mEditor;

    public static void init(Context context) {
        if (context == null) {
            LogUtils.warn(TAG, "init->context is null,return!");
            return;
        }
        // The shared_prefs directory is taken as a sibling of the files directory; if it is not a
        // directory, nothing is loaded.
        File fileDir = new File(context.getFilesDir().getParent() + "/shared_prefs/");
        if (fileDir.isDirectory()) {
            String[] fileNames = fileDir.list();
            createMdmAccountPolicyPreferences(fileNames);
        }
    }

    private static synchronized void createMdmAccountPolicyPreferences(String[] fileNames) {
        String prefName;
        if (fileNames != null) {
            for (String fileName : fileNames) {
                // Accepts a name only when it starts with "MDM_Account" and contains ".xml";
                // everything from the last ".xml" on is cut, so "MDM_Account_12_34.xml" becomes
                // "MDM_Account_12_34".
                if (fileName.startsWith("MDM_Account") && fileName.lastIndexOf(".xml") != -1) {
                    int lastindexOf = fileName.lastIndexOf(".xml");
                    prefName = fileName.substring(0, lastindexOf);
                    // Each instance is opened with the app context rather than the context given
                    // to init, and an entry with the same name is replaced.
                    sInstances.put(prefName, new MdmAccountPolicyPreferences(HwUtils.getAppContext(), prefName));
                }
            }
            LogUtils.debug(TAG, "static-->sInstances.size() = " + sInstances.size());
        }
    }

    /**
     * get all file name which matches
     * @param fileNames : all file names
     * @param preferenceFileName : matched file names
     */
    private static void getPreferencesFileName(String[] fileNames, ArrayList<String> preferenceFileName) {
        // Unlike the init scan, the matched names keep their ".xml" suffix.
        if (fileNames != null) {
            for (String fileName : fileNames) {
                if (fileName.startsWith("MDM_Account") && fileName.lastIndexOf(".xml") != -1) {
                    preferenceFileName.add(fileName);
                }
            }
        }
    }

    /**
     * delete redundant files
     * @param context : app context
     * @param exchangePackageName : name of the mdm client whose preference files are deleted
     */
    public static void deleteRedundantFiles(Context context, String exchangePackageName) {
        // Both a context and a non-empty client package are required; otherwise nothing is cleared
        // or deleted.
        if (context == null || TextUtils.isEmpty(exchangePackageName)) {
            LogUtils.info(TAG, "deleteRedundantFiles: " + "context or mdmClientName is null!");
            return;
        }
        ArrayList<String> preferenceFileName = new ArrayList<String>();
        File fileDir = new File(context.getFilesDir().getParent() + "/shared_prefs/");
        String[] fileNames;
        if (fileDir.isDirectory()) {
            fileNames = fileDir.list();
            getPreferencesFileName(fileNames, preferenceFileName);
        }
        ArrayList<String> noCleanupFiles = new ArrayList<String>();
        int size = preferenceFileName.size();
        String fileName;
        for (int i = 0; i < size; i++) {
            fileName = preferenceFileName.get(i);
            // Each file is opened as a fresh instance instead of being taken from the cache; only
            // stores whose recorded client equals exchangePackageName are wiped and queued in
            // noCleanupFiles for file deletion.
            MdmAccountPolicyPreferences preferences = new MdmAccountPolicyPreferences(context, fileName.replace(".xml", ""));
            if (exchangePackageName.equals(preferences.getAddAccountMdmClient())) {
                preferences.clear();
                noCleanupFiles.add(fileName);
            }
        }
        preferenceFileName.clear();
        try {
            // After the wipes there is a one-second pause before any file is deleted; an interrupt
            // is only logged and deletion still goes ahead.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LogUtils.warn(TAG, "deleteRedundantFiles e: " + e.getMessage());
        }
        size = noCleanupFiles.size();
        for (int i = 0; i < size; i++) {
            fileName = noCleanupFiles.get(i);
            File file = new File(context.getFilesDir().getParent() + "/shared_prefs/" + fileName);
            if (file.isFile()) {
                LogUtils.info(TAG, "deleteRedundantFiles file result: " + file.delete());
            }
            synchronized (MdmAccountPolicyPreferences.class) {
                // Dropping the cache entry keeps later static scans from counting the deleted
                // account.
                sInstances.remove(fileName.replace(".xml", ""));
                LogUtils.debug(TAG, "deleteRedundantFiles sInstances.size: " + sInstances.size());
            }
        }
        // Recomputed after the removals, so the flag reflects only the accounts that are still
        // cached.
        MdmPolicyManager.getInstance().setAllowScreenCapture(isAllowScreenCapture());
    }

    public static synchronized MdmAccountPolicyPreferences get(Context context, String emailAddress,
                                                               String protocolType) {
        // Empty email or protocol yields the name "", which is then looked up and cached like any
        // other name.
        String prefName = buildSharedPrefsName(emailAddress, protocolType);
        MdmAccountPolicyPreferences preferences = sInstances.get(prefName);
        if (preferences == null) {
            preferences = new MdmAccountPolicyPreferences(context, prefName);
            sInstances.put(prefName, preferences);
            LogUtils.debug(
                    TAG,
                    "get-->sInstances.put: " + HwUtils.convertAddress(prefName)
                            + " sInstances.size() = " + sInstances.size());
        }
        return preferences;
    }

    private void clear() {
        // commit writes synchronously, unlike the setters' apply.
        mEditor.clear().commit();
    }

    public static synchronized void clear(String emailAddress, String protocolType) {
        String prefName = buildSharedPrefsName(emailAddress, protocolType);
        // When there is no usable name, the combined screen-capture flag is still refreshed before
        // returning.
        if (sInstances == null || TextUtils.isEmpty(prefName)) {
            MdmPolicyManager.getInstance().setAllowScreenCapture(isAllowScreenCapture());
            return;
        }

        // A fresh instance is opened instead of the cached one; only accounts marked as added by
        // MDM are changed.
        MdmAccountPolicyPreferences preferences = new MdmAccountPolicyPreferences(HwUtils.getAppContext(),
                prefName);
        if (preferences.isAccountAddedByMdm()) {
            LogUtils.info(TAG, "clear isAccountAddedByMdm true.");
            boolean isAccountLogining = MdmUtils.isAccountLoginingByMdm(emailAddress, protocolType);
            LogUtils.info(TAG, "clear isAccountLogining =" + isAccountLogining);
            String exchangeEmailSignatur = null;
            StringBuffer keyCode = new StringBuffer(emailAddress);
            keyCode.append(protocolType);
            if (isAccountLogining) {
                // The record is read before any wipe so it can be written back afterwards.
                exchangeEmailSignatur = preferences.getRecordJson(keyCode.toString());
            }
            // In the forwarding case, everything is wiped except the client package, the
            // forward-by-MDM flag and the forwarding permission, which are rewritten; the cache
            // entry and the file are kept.
            if (preferences.isEmailForwardByMdm()) {
                LogUtils.info(TAG, "clear isEmailForwardByMdm true.");
                String exchangePackageName = preferences.getAddAccountMdmClient();
                boolean isAllowForward = preferences.isAllowEmailForwarding();
                preferences.clear();
                preferences.setAddAccountMdmClient(exchangePackageName);
                preferences.setEmailForwardByMdm(true);
                preferences.setAllowEmailForwarding(isAllowForward);
            } else {
                // Otherwise the cache entry is dropped and the store is wiped, followed by a
                // one-second pause; the file is deleted only when no MDM login is in progress.
                sInstances.remove(prefName);
                preferences.clear();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LogUtils.warn(TAG, "clear e: " + e.getMessage());
                }
                LogUtils.debug(
                        TAG,
                        "clear-->sInstances.remove: " + HwUtils.convertAddress(prefName)
                                + " sInstances.size() = " + sInstances.size());
                processLoginStatus(isAccountLogining, prefName);
            }
            if (isAccountLogining) {
                // The saved record goes back into the same, now cleared store, so an account still
                // logging in keeps its record.
                preferences.saveRecordJson(keyCode.toString(), exchangeEmailSignatur);
            }
        }
        MdmPolicyManager.getInstance().setAllowScreenCapture(isAllowScreenCapture());
    }

    public static void processLoginStatus(boolean isAccountLogining, String prefName) {
        // The XML file is deleted only when no login is in progress.
        if (!isAccountLogining) {
            File file = new File(HwUtils.getAppContext().getFilesDir().getParent() + "/shared_prefs/"
                    + prefName + ".xml");
            if (file.isFile()) {
                LogUtils.debug(TAG, "clear delete result: " + file.delete());
            }
        }
    }

    /**
     * get MDM account which add by specail mdm package.
     * @param mdmClientName : flag of mdm package.
     * @return account id of the accounts which add by mdmClientName.
     */
    public static synchronized ArrayList<Long> getAccountIdBySpecailMdmClient(String mdmClientName) {
        ArrayList<Long> accountIds = new ArrayList<Long>();
        // An empty client name yields an empty list.
        if (TextUtils.isEmpty(mdmClientName)) {
            LogUtils.warn(TAG, "getAccountAddedBySpecailMdmClient-->mdmClientName is null!");
            return accountIds;
        }
        // Only cached instances are scanned; an account with no stored id contributes -1.
        Iterator<MdmAccountPolicyPreferences> iterator = sInstances.values().iterator();
        MdmAccountPolicyPreferences perferenceTmp;
        while (iterator.hasNext()) {
            perferenceTmp = iterator.next();
            if (!mdmClientName.equals(perferenceTmp.getAddAccountMdmClient())) {
                continue;
            }
            accountIds.add(perferenceTmp.getAccountId());
        }
        LogUtils.info(TAG, "getAccountIdBySpecailMdmClient" + "-->accountIds: " + accountIds.toString());
        return accountIds;
    }

    /**
     * Returns true as soon as one cached account disallows forwarding; stores without the key
     * default to allowed.
     */
    public static synchronized boolean hasLimitForwardPolicy() {
        Iterator<MdmAccountPolicyPreferences> iterator = sInstances.values().iterator();
        boolean hasLimitPolicy = false;
        MdmAccountPolicyPreferences perferenceTmp;
        while (iterator.hasNext()) {
            perferenceTmp = iterator.next();
            if (!perferenceTmp.isAllowEmailForwarding()) {
                hasLimitPolicy = true;
                break;
            }
        }
        return hasLimitPolicy;
    }

    private static String buildSharedPrefsName(String emailAddress, String protocolType) {
        if (TextUtils.isEmpty(emailAddress) || TextUtils.isEmpty(protocolType)) {
            LogUtils.warn(TAG, "buildSharedPrefsName->emailAddress or protocol is null.");
            return "";
        }
        return new StringBuilder(SHARED_PREFERENCES_NAME).append(emailAddress.toLowerCase(Locale.ENGLISH).hashCode())
                .append("_").append(protocolType.hashCode()).toString();
    }

    private MdmAccountPolicyPreferences(Context context, String prefName) {
        // MODE_PRIVATE limits the file to this app.
        mSharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    public void setAccountAddedByMdm(boolean value) {
        // apply updates the in-memory values at once and writes the file in the background.
        mEditor.putBoolean(PreferenceKeys.ACCOUNT_ADDED_BY_MDM, value).apply();
    }

    public boolean isAccountAddedByMdm() {
        return mSharedPreferences.getBoolean(PreferenceKeys.ACCOUNT_ADDED_BY_MDM, false);
    }

    public boolean isAllowHtmlDisplay() {
        // HTML display and forwarding default to allowed when unset.
        return mSharedPreferences.getBoolean(PreferenceKeys.ALLOW_HTML_DISPLAY, true);
    }

    public void setAllowHtmlDisplay(boolean value) {
        mEditor.putBoolean(PreferenceKeys.ALLOW_HTML_DISPLAY, value).apply();
    }

    public boolean isAllowEmailForwarding() {
        return mSharedPreferences.getBoolean(PreferenceKeys.ALLOW_EMAIL_FORWARDING, true);
    }

    public void setAllowEmailForwarding(boolean value) {
        mEditor.putBoolean(PreferenceKeys.ALLOW_EMAIL_FORWARDING, value).apply();
    }

    public int getCalendarSyncValue() {
        // Sync values default to 1; the provider treats 1 and 2 as enabling automatic sync.
        return mSharedPreferences.getInt(PreferenceKeys.EMAIL_CALENDAR_SYNC, 1);
    }

    public void setCalendarSyncValue(int value) {
        mEditor.putInt(PreferenceKeys.EMAIL_CALENDAR_SYNC, value).apply();
    }

    public int getContactsSyncValue() {
        return mSharedPreferences.getInt(PreferenceKeys.EMAIL_CONTACTS_SYNC, 1);
    }

    public void setContactsSyncValue(int value) {
        mEditor.putInt(PreferenceKeys.EMAIL_CONTACTS_SYNC, value).apply();
    }

    public void setEmailForwardByMdm(boolean mdmForward) {
        mEditor.putBoolean(PreferenceKeys.EMAIL_FORWARD_BY_MDM, mdmForward).apply();
    }

    public boolean isEmailForwardByMdm() {
        return mSharedPreferences.getBoolean(PreferenceKeys.EMAIL_FORWARD_BY_MDM, false);
    }

    /**
     * Get whether all accounts is allow screen capture
     *
     * @return false if one account does not allow screen capture, true if all accounts allow it
     */
    private static synchronized boolean isAllowScreenCapture() {
        // Reads the key directly and stops at the first false; an empty cache gives true, as does
        // a store without the key.
        Iterator<MdmAccountPolicyPreferences> iterator = sInstances.values().iterator();
        boolean result = true;
        MdmAccountPolicyPreferences mdmAccountPolicyInstance;
        while (iterator.hasNext()) {
            mdmAccountPolicyInstance = iterator.next();
            if (!mdmAccountPolicyInstance.mSharedPreferences.getBoolean(PreferenceKeys.ALLOW_SCREEN_CAPTURE, true)) {
                result = false;
                break;
            }
        }
        return result;
    }

    public void setAllowScreenCapture(boolean value) {
        mEditor.putBoolean(PreferenceKeys.ALLOW_SCREEN_CAPTURE, value).apply();
        // apply updates memory right away, so the recomputed flag sees the new value, but only if
        // this instance is in the cache.
        MdmPolicyManager.getInstance().setAllowScreenCapture(isAllowScreenCapture());
    }

    public long getAccountId() {
        // Returns -1 when no id has been stored.
        return mSharedPreferences.getLong(PreferenceKeys.ACCOUNT_ID, -1);
    }

    public void setAccountId(long accountId) {
        mEditor.putLong(PreferenceKeys.ACCOUNT_ID, accountId).apply();
    }

    public synchronized String getAddAccountMdmClient() {
        // Returns "" when no client has been recorded, so any non-empty client name fails to
        // match.
        return mSharedPreferences.getString(PreferenceKeys.ADD_ACCOUNT_MDM_CLIENT, "");
    }

    public synchronized void setAddAccountMdmClient(String mdmClient) {
        mEditor.putString(PreferenceKeys.ADD_ACCOUNT_MDM_CLIENT, mdmClient).apply();
    }

    public static boolean hasMdmAccount() {
        // True whenever the cache holds any entry, including ones created by get for accounts not
        // added by MDM.
        boolean hasMdmAccount = !sInstances.isEmpty();
        LogUtils.info(TAG, "hasMdmAccount: " + hasMdmAccount);
        return hasMdmAccount;
    }

    public void saveRecordJson(Context context, LoginRecord record) {
        // The record's JSON is stored under its own keyCode, the same key that isSameAccountLogin
        // looks up.
        mEditor.putString(record.keyCode(), record.toJson(context)).apply();
    }

    private void saveRecordJson(String key, String recordJson) {
        mEditor.putString(key, recordJson).apply();
    }

    public static synchronized boolean isSameAccountLogin(Context context, LoginRecord newRecord) {
        if (newRecord == null) {
            LogUtils.warn(TAG, "isSameAccountLogin->newRecord is null!");
            return false;
        }
        String recordJson;
        Iterator<MdmAccountPolicyPreferences> iterator = sInstances.values().iterator();
        MdmAccountPolicyPreferences prefInstance;
        LoginRecord existRecord;
        while (iterator.hasNext()) {
            prefInstance = iterator.next();
            // Stores without a record under the new record's key are skipped.
            recordJson = prefInstance.mSharedPreferences.getString(newRecord.keyCode(), "");
            if (TextUtils.isEmpty(recordJson)) {
                continue;
            }
            existRecord = LoginRecord.fromJson(recordJson, context);
            if (existRecord == null) {
                LogUtils.warn(TAG, "isSameAccountLogin->there's no exist record!");
                // The first stored record that fails to parse ends the scan with false, even if
                // later stores hold a match.
                return false;
            }
            // A match needs both an equal record and an account marked as added by MDM.
            if (prefInstance.isAccountAddedByMdm() && existRecord.equals(newRecord)) {
                LogUtils.info(TAG, "isSameAccountLogin-> same account");
                return true;
            }
        }
        return false;
    }

    private String getRecordJson(String key) {
        return mSharedPreferences.getString(key, "");
    }

    public void setForceSmime(boolean value, int flag) {
        // Each flag value has its own key, so several flags can be stored side by side in one
        // store.
        mEditor.putBoolean(PreferenceKeys.FORCE_SMIME + flag, value).apply();
    }

    public boolean isForceSmime(int flag) {
        return mSharedPreferences.getBoolean(PreferenceKeys.FORCE_SMIME + flag, false);
    }

    public void setForceCertificateAlias(String value, int flag) {
        mEditor.putString(PreferenceKeys.FORCE_CERTIFICATE_ALIAS + flag, value).apply();
    }

    public String getForceCertificateAlias(int flag) {
        return mSharedPreferences.getString(PreferenceKeys.FORCE_CERTIFICATE_ALIAS + flag, "");
    }
}
