package com.huawei.hms.network.networkkit.api;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data management of an AccountSharedPreference class.
 */
public class AccountSpManager {
    /**
     * Entries are only added or replaced here, never removed, so a file dropped from the stored
     * set stays in this map.
     */
    private Map<String, AccountSharedPreference> accountMap = new ConcurrentHashMap<>();

    private static class SingletonHolder {
        private static final AccountSpManager instance = new AccountSpManager();
    }

    public AccountSpManager() {
        loadAccounts();
    }

    public static AccountSpManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Load all accounts from local cache.
     */
    private void loadAccounts() {
        // Each stored name is a preference file name; the text before the first underscore becomes
        // the map key, e.g. "abc_1" is keyed "abc".
        Set<String> accountSpFileList = AppSpPreferences.getInstance().getAccounts();
        NetworkLogger.logInfo("AccountSpManager", "initData accountSpFileList " + accountSpFileList.size(), true);
        for (String sharedPreferenceFile : accountSpFileList) {
            if (StringUtil.isEmpty(sharedPreferenceFile)) {
                continue;
            }
            // A name made only of underscores splits into an empty array, so there would be no
            // strings[0].
            String[] strings = sharedPreferenceFile.split("_");
            if (StringUtil.isEmpty(strings)) {
                continue;
            }
            AccountSharedPreference spManager = new AccountSharedPreference(sharedPreferenceFile,
                "");
            // A later file with the same prefix replaces the earlier entry.
            accountMap.put(strings[0], spManager);
        }
    }

    /**
     * Find a AccountSharedPreference by MailAddr.
     *
     * @param MailAddr the mailAddr of an account.
     * @return Account information. The return value is null so that the account information does not exist.
     */
    public synchronized AccountSharedPreference findAccount(String MailAddr) {
        if (StringUtil.isEmpty(MailAddr)) {
            return null;
        }

        // reload all accounts and make a check
        loadAccounts();
        for (AccountSharedPreference spManager : accountMap.values()) {
            if (spManager.getMailAddr().equalsIgnoreCase(MailAddr)) {
                return spManager;
            }
        }

        return null;
    }
}
