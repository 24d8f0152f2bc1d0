/*
 * Keeps MDM login records as JSON strings in a private SharedPreferences file named MdmAccounts,
 * with one entry per record key code, and tells a Callback when stored records change. Reads parse
 * each stored value with LoginRecord.fromJson, and getOrderedMap sorts them by key code so the
 * list and first-unlogin lookups follow key order. Every write goes through updateAccount, which
 * applies the edit and can fire onChange. cacheAccount merges an incoming record with the stored
 * one by looking at the stored status and login parameters. Status codes used here are 1 unlogin,
 * 2 logining, 3 success, 4 to 6 failures and 7 back to unlogin.
 */
package com.huawei.emailmdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class MdmAccountDataSource {
    private static final String TAG = "HwEmailMDM->MdmAccountDataSource->";

    private SharedPreferences mSharedPreferences;

    /**
     * One editor is kept for the object's life and reused by every write; each write calls apply
     * on it, so the in-memory preferences see the change at once even though the disk write is
     * asynchronous.
     */
    private SharedPreferences.Editor mEditor;

    private Context mContext;

    /**
     * onChange is called without a null check, so any notifying write needs a non-null callback.
     */
    private Callback mCallback;

    interface Callback {
        /**
         * do some change like update view.
         */
        void onChange();
    }

    public MdmAccountDataSource (Context context, Callback callback) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences("MdmAccounts",
                Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mCallback = callback;
        // Records left in status 2 or 7 are put back to 1 before the object is used; this call
        // passes needNotify false, so the callback is not invoked during construction.
        resetLoginStatus();
    }

    /**
     * True only when an entry already exists under the record's key code; a null record gives
     * false.
     */
    private boolean hasRepeatAccount(LoginRecord record) {
        boolean containsKey = false;
        if (null != record) {
            String keyNew = record.keyCode();
            LogUtils.debug(TAG, "cacheAccount->newKey: " + HwUtils.convertAddress(keyNew));
            containsKey = mSharedPreferences.contains(keyNew);
        }
        return containsKey;
    }

    /**
     * Returns true only when every stored record has status 3; an empty store also returns true,
     * and the scan stops at the first record with any other status.
     */
    public boolean isAllSuccess() {
        // The cast relies on every stored value being a String, which holds because updateAccount
        // is the only writer and it uses putString.
        Map<String, String> values = (Map<String, String>) mSharedPreferences
                .getAll();
        if (null != values) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                String value = entry.getValue();
                LoginRecord record = LoginRecord.fromJson(value, mContext);
                // status 3: login success
                if (record.getStatus() != 3) {
                    LogUtils.info(TAG, "isAllSuccess->There are accounts unlogined.");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * get the first unlogin acocunt from sharedpreference
     * @return the record
     */
    public LoginRecord getFirstUnLoginAccount() {
        // The map is sorted by key code, so "first" means the lowest key in String order; with
        // unlogin records under keys "a" and "b", the record under "a" is returned. Null is
        // returned when no record has status 1.
        Map<String, LoginRecord> map = getOrderedMap();
        LoginRecord returnRecord = null;
        for (Map.Entry<String, LoginRecord> entry : map.entrySet()) {
            LoginRecord record = entry.getValue();
            // status 1: unlogin
            if (null != record && record.getStatus() == 1) {
                returnRecord = record;
                LogUtils.info(TAG, "getFirstUnLoginAccount->record: "
                        + record.toString());
                break;
            }
        }
        return returnRecord;
    }

    /**
     * get the account record list from sharedpreference
     * @return the record list
     */
    public ArrayList<LoginRecord> getAccountList() {
        // Records come back in key code order; an empty store gives an empty list.
        LogUtils.debug(TAG, "getAccountList start.");
        ArrayList<LoginRecord> list = new ArrayList<>();
        Map<String, LoginRecord> map = getOrderedMap();
        for (Map.Entry<String, LoginRecord> entry : map.entrySet()) {
            LoginRecord record = entry.getValue();
            list.add(record);
            LogUtils.debug(TAG, "getAccountList->record: " + record.toString());
        }
        return list;
    }

    /**
     * update the login record to sharedpreference.
     * @param record login record
     * @param needNotify whether want to notify watchers
     */
    public void updateAccount(LoginRecord record, boolean needNotify) {
        if (null ==  record) {
            LogUtils.warn(TAG, "updateAccount->record is null!");
            return;
        }
        LogUtils.debug(TAG, "updateAccount.");
        // The key code is the record's identity here, so a record whose key code matches a stored
        // one replaces it.
        mEditor.putString(record.keyCode(), record.toJson(mContext));
        mEditor.apply();
        if (needNotify) {
            LogUtils.info(TAG,
                    "updateAccount->notify Adapter change.");
            mCallback.onChange();
        }
    }

    /**
     * update account status and notify watchers.
     * @param record login record
     * @param status login status
     */
    public void updateAccountStatus(LoginRecord record, int status) {
        // Writes and notifies only when the status actually changes; for example, setting status 2
        // on a record already at 2 only logs. A null record takes the same branch.
        if (null != record && status != record.getStatus()) {
            record.setStatus(status);
            updateAccount(record, true);
        } else {
            LogUtils.warn(TAG, "updateAccountStatus->status is the same as old, return!");
        }
    }

    /**
     * update account info and notify watchers if info has changed.
     * @param oldRecord login record
     * @param address address
     * @param easUser easuser
     * @param password password
     */
    public void updateAccountInfo(LoginRecord oldRecord, String address, String easUser, String password) {
        if (null ==  oldRecord) {
            return;
        }
        // Each field is compared with TextUtils.equals, which treats two nulls as equal; any
        // difference updates the record in place, and a single notifying write follows only if at
        // least one field changed.
        boolean infoChange = false;
        if (!TextUtils.equals(address, oldRecord.getAccountName())) {
            oldRecord.setEmailAddress(address);
            infoChange = true;
        }
        if (!TextUtils.equals(easUser, oldRecord.getEasUser())) {
            oldRecord.setEasUser(easUser);
            infoChange = true;
        }
        if (!TextUtils.equals(password, oldRecord.getPassword())) {
            oldRecord.setPassword(password);
            infoChange = true;
        }

        if (infoChange) {
            updateAccount(oldRecord, true);
        }
    }

    /**
     * find whether there is another account is loginling
     *
     * @return true is there is another account logining
     */
    public boolean hasAccountLogining() {
        // Scans every stored record and stops at the first one whose isLogining is true; an empty
        // store gives false.
        LogUtils.debug(TAG, "hasAccountLogining start.");
        boolean ret = false;
        Map<String, String> values = (Map<String, String>) mSharedPreferences
                .getAll();
        if (null != values) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                LoginRecord record = LoginRecord.fromJson(entry.getValue(), mContext);
                if (record.isLogining()) {
                    LogUtils.info(TAG,
                            "find repeat account, return true."
                                    + "record: " + record.toString());
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * get the login record according to the key code.
     * @param keyCode key code
     * @return login record
     */
    private LoginRecord getLoginRecord(String keyCode) {
        // Only called from processRepeatAccount, after hasRepeatAccount has confirmed that the key
        // exists.
        LoginRecord record =
                LoginRecord.fromJson((mSharedPreferences.getString(keyCode, "")), mContext);
        return record;
    }

    /**
     * add the account to the sharedpreference
     * @param record the loginRecord to be added
     */
    public void cacheAccount(LoginRecord record) {
        if (null == record) {
            LogUtils.info(TAG, "LoginRecord is null, return!");
            return;
        }
        LogUtils.info(TAG, "cacheAccount->new record: " + record.toString());
        // A new key is stored and notified directly; an existing key goes through
        // processRepeatAccount, which may keep the stored status or write without notifying.
        if (hasRepeatAccount(record)) {
            LogUtils.info(TAG, "contains key.");
            processRepeatAccount(record);
        } else {
            LogUtils.info(TAG, "not contains key.");
            updateAccount(record, true);
        }
    }

    /**
     * Gives true only when both records exist and are not equal, so resubmitting an identical
     * record causes no write.
     */
    private boolean checkLoginRecordValid(LoginRecord recordNew, LoginRecord recordOld) {
        if (null == recordNew) {
            return false;
        }
        LogUtils.info(TAG, "checkLoginRecordValid");
        if (null ==  recordOld) {
            LogUtils.info(TAG, "checkLoginRecordValid->there's no exist record!");
            return false;
        } else if (recordOld.equals(recordNew)) {
            LogUtils.info(TAG, "checkLoginRecordValid->same account");
            return false;
        }

        LogUtils.debug(TAG, "old record: " + recordOld.toString());
        return true;
    }

    /**
     * process the repeat account in the sharedpreference.
     * @param recordNew the new login record
     */
    private void processRepeatAccount(LoginRecord recordNew) {
        LoginRecord recordOld = getLoginRecord(recordNew.keyCode());
        if (!checkLoginRecordValid(recordNew, recordOld)) {
            return;
        }
        // process different conditions
        LogUtils.debug(TAG, "GET_STATUS");
        // The stored record's status decides what happens. For status 1, the new record overwrites
        // it with a notification. For 2 and 4 to 6, the same login parameters keep the stored
        // status and write silently; different ones store the new record as it is and notify. For
        // 3, the same parameters write silently, otherwise the write is notified. For 7, the new
        // record is forced to status 1. Any other status writes nothing.
        switch (recordOld.getStatus()) {
            case 1: {
                // unlogin
                updateAccount(recordNew, true);
                break;
            }
            case 2: {
                // logining
                if (recordNew.hasSameLoginParams(recordOld)) {
                    LogUtils.debug(TAG,
                            "LOGINING->hasSameLogin");
                    // For example, a stored record at status 2 and a new one with the same login
                    // parameters at status 1 are saved as status 2, and the callback is not
                    // invoked.
                    recordNew.setStatus(recordOld.getStatus());
                    updateAccount(recordNew, false);
                } else {
                    LogUtils.info(TAG,
                            "LOGINING->!hasSameLogin");
                    updateAccount(recordNew, true);
                }
                break;
            }
            case 4:
            case 5:
            case 6: {
                // login failures
                if (recordNew.hasSameLoginParams(recordOld)) {
                    LogUtils.info(TAG,
                            "LOGIN_FAILURE->hasSameLogin");
                    // For example, stored status 5 and a new record with the same parameters are
                    // saved as 5, so the failure stays visible without a list refresh.
                    recordNew.setStatus(recordOld.getStatus());
                    updateAccount(recordNew, false);
                } else {
                    LogUtils.info(TAG,
                            "LOGIN_FAILURE->!hasSameLogin");
                    updateAccount(recordNew, true);
                }
                break;
            }
            case 3: {
                // login success
                if (recordNew.hasSameLoginParams(recordOld)) {
                    updateAccount(recordNew, false);
                    // The write happens before setAccountParams, and setAccountParams receives the
                    // new record as both target and argument.
                    recordNew.setAccountParams(recordNew, mContext);
                } else {
                    updateAccount(recordNew, true);
                }
                break;
            }
            case 7: {
                // back to unlogin
                recordNew.setStatus(1);
                updateAccount(recordNew, true);
                break;
            }
            default: {
                LogUtils.info(TAG, "processRepeatAccount->login status exception!");
            }
        }
    }

    /**
     * clear all accounts
     */
    public void clearAccountList() {
        // Removes every entry without calling the callback.
        mEditor.clear().apply();
    }

    /**
     * reset the login status of all the sharedpreference items
     */
    public final void resetLoginStatus() {
        resetLoginStatus(false);
    }

    /**
     * reset the login status of all the sharedpreference items
     *
     * @param needNotify true is need
     */
    public final void resetLoginStatus(boolean needNotify) {
        Map<String, String> values = (Map<String, String>) mSharedPreferences.getAll();
        if (null != values) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                LoginRecord record = LoginRecord.fromJson(entry.getValue(), mContext);
                LogUtils.debug(TAG, "resetLoginStatus: " + record);
                // After the reset these records read as status 1, so getFirstUnLoginAccount and
                // getUnLoginCount pick them up again.
                if (record.getStatus() == 2
                        || record.getStatus() == 7) {
                    record.setStatus(1);
                    updateAccount(record, needNotify);
                }
            }
        }
    }

    /**
     * remove all the accounts in the sharedpreference according to the mdmClient.
     * @param context context
     * @param mdmClient mdmClient name
     */
    public void removeAccountsByMdmClient(Context context, String mdmClient) {
        LogUtils.debug(TAG, "removeAccountsByMdmClient->mdmClient: " + mdmClient);
        // A null context or an empty client name makes this a no-op with no notification.
        if (context == null || TextUtils.isEmpty(mdmClient)) {
            LogUtils.warn(TAG, "removeAccountsByMdmClient->mdmClient is null!");
            return;
        }

        Map<String, String> values = (Map<String, String>) mSharedPreferences.getAll();
        if (null == values) {
            LogUtils.warn(TAG, "removeAccountsByMdmClient->preferences is null, return!");
            return;
        }
        ArrayList<LoginRecord> records = new ArrayList<>();

        // Matches are collected in full before any removal starts.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String value = entry.getValue();
            // Records are parsed with the context passed in here, not the stored mContext.
            LoginRecord record = LoginRecord.fromJson(value, context);
            if (mdmClient.equals(record.getMdmClientName())) {
                LogUtils.info(TAG,
                        "removeAccountsByMdmClient record.getMdmClientName matches mdmClient: "
                                + record.toString());
                records.add(record);
            }
        }

        int size = records.size();
        for (int i = 0; i < size; i++) {
            LoginRecord record = records.get(i);
            // Each removal is applied separately, and the callback fires once at the end, only if
            // at least one record was removed.
            mEditor.remove(record.keyCode()).apply();
        }
        if (!records.isEmpty()) {
            LogUtils.info(TAG,
                    "removeAccountsByMdmClient->notify listview change.");
            mCallback.onChange();
        }
    }

    /**
     * returning orderedmap of the sharedpreference
     * @return the orderedmap of the sharedpreference
     */
    private Map<String, LoginRecord> getOrderedMap() {
        // The map key is the parsed record's keyCode rather than the preference key; if two
        // records give the same key code, the later one put wins.
        Map<String, LoginRecord> unloginMap = new TreeMap<>();
        Map<String, String> values = (Map<String, String>) mSharedPreferences.getAll();
        if (null != values) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                String value = entry.getValue();
                LoginRecord record = LoginRecord.fromJson(value, mContext);
                unloginMap.put(record.keyCode(), record);
            }
        }
        return unloginMap;
    }

    /**
     * get the count of the unlogin accounts.
     * @return the count of the unlogin accounts
     */
    public int getUnLoginCount() {
        // Counts records with status 1; for example, stored statuses 1, 3 and 1 give 2.
        int unloginCount = 0;
        Map<String, String> values = (Map<String, String>) mSharedPreferences.getAll();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            LoginRecord record = LoginRecord.fromJson(entry.getValue(), mContext);
            LogUtils.info(TAG, "resetLoginStatus: " + record);
            if (record.getStatus() == 1) {
                ++unloginCount;
            }
        }
        return unloginCount;
    }
}
