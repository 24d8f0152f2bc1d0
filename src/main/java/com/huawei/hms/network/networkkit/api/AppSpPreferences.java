/*
 * Keeps app-wide settings in the "AppSp" shared-preferences file through the inherited
 * BasePreferences accessors: an encrypted install UUID, the picker type, the set of account
 * preference file names, country-list data and the calling package name. The single instance is
 * built eagerly when the class loads, so AppContextHolder must already hold a context at that
 * point.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 *  Basic information about the Application, such as UUID and pickerType.
 */
public class AppSpPreferences extends BasePreferences {

    private static final AppSpPreferences instance = new AppSpPreferences();

    private AppSpPreferences() {
        Context context = AppContextHolder.getInstance().getContext();
        // Mode 0 is Context.MODE_PRIVATE, so the file is private to this app.
        preferences = context.getSharedPreferences("AppSp", 0);
    }

    public static AppSpPreferences getInstance() {
        return instance;
    }

    /**
     * Synchronized so that two getUuid callers cannot both see an empty value and store two
     * different UUIDs.
     */
    public synchronized String getUuid() {
        String uuid = getDecryptedString("UUID", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            putEncryptedString("UUID", uuid);
        }
        return uuid;
    }

    public String getPickerType(String defaultValue) {
        return getString("pickerType", defaultValue);
    }

    public boolean isPickerOn() {
        // Reads through PreferenceStore for the "AppSp" name rather than the inherited getString;
        // an absent value becomes "", which yields false.
        String value = PreferenceStore.getInstance("AppSp").getString("pickerType",
            "");
        return "ON".equalsIgnoreCase(value);
    }

    public void setPickerType(String pickerType) {
        if (StringUtil.isEmpty(pickerType)) {
            return;
        }

        putString("pickerType", pickerType);
    }

    public Set<String> getAccounts() {
        return getStringSet("AccountSp", new HashSet<>());
    }

    public synchronized void addAccount(String accountSp) {
        if (StringUtil.isEmpty(accountSp)) {
            return;
        }

        // Adds to a copy of the stored set, and adding a name that is already present leaves the
        // set unchanged; AccountSpManager later splits each name on "_".
        Set<String> set = new HashSet<>(getAccounts());
        set.add(accountSp);
        putStringSet("AccountSp", set);
    }

    public void setSupportCountryList(String sites) {
        putString("support_country_list", sites);
    }

    public String getSupportCountryList() {
        return getString("support_country_list", "");
    }

    public void setCountryCodeDataVer(long dataVer) {
        putLong("countryCode_dataVer", dataVer);
    }

    public long getCountryCodeDataVer() {
        // Returns 0 until setCountryCodeDataVer has stored a version.
        return getLong("countryCode_dataVer", 0L);
    }

    public String getCallingPackageName() {
        return getString("CALLING_PACKAGE_NAME_KEY", "");
    }

    public void setCallingPackageName(String callingPackageName) {
        if (StringUtil.isEmpty(callingPackageName)) {
            return;
        }
        putString("CALLING_PACKAGE_NAME_KEY", callingPackageName);
    }
}
