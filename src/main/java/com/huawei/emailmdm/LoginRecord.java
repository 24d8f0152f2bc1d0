/*
 * Holds one account-provisioning request, either an Exchange account ("eas") or an IMAP/POP3
 * account ("imap-pop3"), together with a numeric login status, and applies it to the stored
 * Account rows. The type string picks which of the two account holders every getter, setter and
 * query forwards to. A record goes to text through toJson and comes back through fromJson.
 * processRepeatAccount and setAccountParams copy the record's names, signature, default flag and
 * Exchange sync settings onto an existing Account. Those writes find the row through mId, so setId
 * or processRepeatAccount must run before the single-account setters that take no Account
 * argument.
 */
package com.huawei.emailmdm;

import android.content.Context;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.huawei.email.R;
import com.huawei.email.utils.SignatureHelper;
import com.huawei.emailcommon.encrypt.PasswordUtil;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRecord {
    private static final String TAG = "HwEmailMDM->LoginRecord->";

    /**
     * Either "eas" or "imap-pop3" in every object built by the two typed constructors; null only
     * for the no-argument constructor. Any other value makes the accessors log and return null,
     * false or an empty string.
     */
    private String mType;
    /**
     * Both account holders start non-null, so a record of one type still holds an empty object of
     * the other type, and fromJson can leave either one unset without causing null access.
     */
    private EmailAccount mEmailAccount = new EmailAccount();
    private ExchangeAccount mEasAccount = new ExchangeAccount();
    /**
     * Login progress code; getLoginStatusString maps values 1 to 6 to messages, and isLogining
     * treats 2 as in progress.
     */
    private int mStatus;
    /**
     * Row id of the matching stored Account; -1 until setId or processRepeatAccount assigns it,
     * and the setters without an Account argument look the row up by this value.
     */
    private long mId = -1;
    /**
     * 签名或加密证书出块类型
     */
    private volatile int mAliasBlockType = -1;

    public LoginRecord() {
    }

    //构造方法：email协议账户
    public LoginRecord(EmailAccount emailAccount, int status) {
        this.mType = "imap-pop3";
        this.mEmailAccount = emailAccount;
        this.mStatus = status;
    }

    //构造方法：exchange协议账户
    public LoginRecord(ExchangeAccount easAccount, int status) {
        this.mType = "eas";
        this.mEasAccount = easAccount;
        this.mStatus = status;
    }

    /**
     * LoginRecord 的序列化方法
     * @return 序列化处理后的LoginRecord
     * */
    public String toJson(Context context) {
        // Output keys are "type", "acct" (the nested account JSON text) and "status", which are
        // the same keys fromJson reads back.
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("type", mType);
            if ("eas".equals(mType)) {
                jObject.put("acct", mEasAccount.toJson());
            } else if ("imap-pop3".equals(mType)) {
                jObject.put("acct", mEmailAccount.toJson());
            } else {
                LogUtils.info(TAG, "toJson->mType equal other value");
            }
            jObject.put("status", mStatus);
            // The whole JSON string passes through PasswordUtil.plainText2FlagPswd, so stored text
            // must be read with fromJson, which first calls pswd2PlainText; parsing it directly as
            // JSON is not assumed to work.
            return PasswordUtil.plainText2FlagPswd(jObject.toString(), context);
        } catch (JSONException e) {
            // A JSONException here becomes an unchecked IllegalArgumentException, so callers see a
            // runtime failure rather than a null result as fromJson gives.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * LoginRecord 的反序列化方法
     * @param jsonStr 序列化处理后的LoginRecord
     * @return 反序列化处理后的LoginRecord对象
     * */
    public static LoginRecord fromJson(String jsonStr, Context context) {
        try {
            // Reverses the transform applied in toJson before any JSON parsing.
            jsonStr = PasswordUtil.pswd2PlainText(jsonStr, context);
            JSONObject jObject = new JSONObject(jsonStr);
            LoginRecord result = new LoginRecord();
            // getString and getInt throw when "type" or "status" is missing, and the catch below
            // turns that into a null result.
            result.mType = jObject.getString("type");
            if ("eas".equals(result.mType)) {
                result.mEasAccount = ExchangeAccount.fromJson(jObject.getString("acct"));
            } else if ("imap-pop3".equals(result.mType)) {
                result.mEmailAccount = EmailAccount.fromJson(jObject.getString("acct"));
            } else {
                LogUtils.info(TAG, "fromJson->mType equal other value");
            }
            result.mStatus = jObject.getInt("status");
            return result;
        } catch (JSONException e) {
            LogUtils.debug(TAG, "Exception while deserializing LoginRecord JSONException");
        }
        // Callers must handle null for any malformed input.
        return null;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * 获取帐号登录是否正在登录中
     *
     * */
    public boolean isLogining() {
        // Status 2 is the value getLoginStatusString shows as the incoming-settings check message.
        return mStatus == 2;
    }

    /**
     * 获取用户邮箱的别名
     *
     * */
    public String getAccountName() {
        LogUtils.info(TAG,"getAccountName->mType: " + mType);
        if ("eas".equals(mType)) {
            return mEasAccount.getEmailAddress();
        } else if ("imap-pop3".equals(mType)) {
            return mEmailAccount.getEmailAddress();
        } else {
            LogUtils.info(TAG, "getAccountName->mType equal other value");
            return null;
        }
    }

    /**
     * 获取邮箱帐号密码
     *
     * */
    public String getPassword() {
        if ("eas".equals(mType)) {
            return mEasAccount.getServerPassword();
        } else if ("imap-pop3".equals(mType)) {
            return mEmailAccount.getServerPassword();
        } else {
            LogUtils.info(TAG, "getPassword->mType equal other value");
            return null;
        }
    }

    /**
     * 判断邮箱类型是否为EAS.
     *
     * @return true is EAS account, else false.
     */
    public boolean isEasAccount() {
        LogUtils.debug(TAG, "isEasAccount->mType: " + mType);
        return "eas".equals(mType);
    }

    /**
     * 判断邮箱类型是否为IMAP/POP3.
     *
     * @return true is IMAP/POP3 account, else false.
     */
    private boolean isImapOrPop3Account() {
        return "imap-pop3".equals(mType);
    }

    /**
     * Get login status string.
     *
     * @param context the context.
     * @return login status string.
     */
    public String getLoginStatusString(Context context) {
        // Preset to the waiting message, so status 1, 0 or any code outside 1 to 6 all yield that
        // same text.
        String statusString = context.getString(R.string.mdm_waiting_add_account);
        switch (mStatus) {
            case 1:
                statusString = context.getString(R.string.mdm_waiting_add_account);
                break;
            case 2:
                statusString = context.getString(R.string.account_setup_check_settings_check_incoming_msg);
                break;
            case 3:
                statusString = context.getString(R.string.mdm_add_account_seccess);
                break;
            case 4:
                statusString = context.getString(R.string.mdm_add_account_username_password_error);
                break;
            case 5:
                statusString = context.getString(R.string.mdm_add_account_error);
                break;
            case 6:
                statusString = context.getString(R.string.account_setup_failed_dlg_server_message);
                break;
            default:
                break;
        }
        return statusString;
    }

    /**
     * 设置登录状态
     *
     * */
    public void setStatus(int status) {
        LogUtils.info(TAG, "setStatus->status: " + status);
        mStatus = status;
    }

    /**
     * 设置eas用户
     *
     * */
    public void setEasUser(String easUser) {
        // Non-Exchange records ignore the call; IMAP/POP3 accounts hold no separate user name.
        if (!"eas".equals(mType)) {
            LogUtils.debug(TAG, "setEasUser->not eas, return!");
            return;
        }
        mEasAccount.setEasUser(easUser);
    }

    /**
     * 获取eas用户
     *
     * */
    public String getEasUser() {
        if (!isEasAccount()) {
            LogUtils.debug(TAG, "getEasUser->not eas, return!");
            return null;
        }
        return mEasAccount.getEasUser();
    }

    /**
     * 邮箱登录时的地址（邮箱别名）
     *
     * @param emailAddress 邮箱别名
     * */
    public void setEmailAddress(String emailAddress) {
        if (isEasAccount()) {
            mEasAccount.setEmailAddress(emailAddress);
        } else if (isImapOrPop3Account()) {
            mEmailAccount.setEmailAddress(emailAddress);
        } else {
            LogUtils.info(TAG, "setEmailAddress->is other agreement account ");
        }
    }

    /**
     * 设置邮箱密码
     *
     * @param password 邮箱密码
     * */
    public void setPassword(String password) {
        if (isEasAccount()) {
            mEasAccount.setServerPassword(password);
        } else if (isImapOrPop3Account()) {
            mEmailAccount.setPassword(password);
        } else {
            LogUtils.info(TAG, "setPassword->is other agreement password");
        }
    }

    /**
     * 获取ExchangeAccount对象
     *
     * @return result ExchangeAccount对象
     * */
    public ExchangeAccount getEasAccount() {
        return mEasAccount;
    }

    /**
     * 获取EmailAccount对象
     *
     * @return result EmailAccount对象
     * */
    public EmailAccount getEmailAccount() {
        return mEmailAccount;
    }

    /**
     * 获取是否同步日历
     *
     * @return true:同步, false:不同步
     * */
    public boolean isSyncCalendar() {
        // IMAP/POP3 and unknown types never sync calendar, contacts, tasks or notes; the four
        // methods below share this rule.
        if (isEasAccount()) {
            return mEasAccount.isSyncCalendar();
        }
        return false;
    }

    /**
     * 获取是否同联系人
     *
     * @return true:同步, false:不同步
     * */
    public boolean isSyncContacts() {
        if (isEasAccount()) {
            return mEasAccount.isSyncContacts();
        }
        return false;
    }

    /**
     * 获取是否同步任务
     *
     * @return true:同步, false:不同步
     * */
    public boolean isSyncTasks() {
        if (isEasAccount()) {
            return mEasAccount.isSyncTasks();
        }
        return false;
    }

    /**
     * 获取是否同步便签
     *
     * @return true:同步, false:不同步
     * */
    public boolean isSyncNotes() {
        if (isEasAccount()) {
            return mEasAccount.isSyncNotes();
        }
        return false;
    }

    /**
     * Compares this record's active account against the other record's account of the same kind;
     * the other record's type is not itself checked.
     */
    public boolean hasSameLoginParams(LoginRecord record) {
        if (record == null) {
            return false;
        }
        if (isEasAccount()) {
            return mEasAccount.hasSameLoginParams(record.mEasAccount);
        } else if (isImapOrPop3Account()) {
            return mEmailAccount.hasSameLoginParams(record.mEmailAccount);
        } else {
            LogUtils.info(TAG, "hasSameLoginParams->no same login record");
            return false;
        }
    }

    /**
     * Checks the stored Account row against the login settings of this record's account holder;
     * used by processRepeatAccount to decide between updating and deleting.
     */
    private boolean hasSameLoginParams(Account account, Context context) {
        if (isEasAccount()) {
            return mEasAccount.hasSameLoginParams(account, context);
        } else if (isImapOrPop3Account()) {
            return mEmailAccount.hasSameLoginParams(account, context);
        } else {
            LogUtils.info(TAG, "hasSameLoginParams->is other agreement account");
            return false;
        }
    }

    /**
     * 判断LoginRecord是否相等
     *
     * @param o 比较的目标
     *
     * @return true:相等, false:不相等
     * */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Requires exactly LoginRecord, so subclasses never compare equal, which keeps the
        // relation symmetric.
        if (o == null || o.getClass() != LoginRecord.class) {
            return false;
        }
        // Check whether obj's class is LoginRecord, if is return this object, if not create object.
        LoginRecord pObj = o instanceof LoginRecord ? (LoginRecord) o : new LoginRecord();
        // TextUtils.equals treats two null types as equal.
        if (!TextUtils.equals(mType, pObj.mType)) {
            return false;
        }
        if (isEasAccount()) {
            return mEasAccount.equals(pObj.mEasAccount);
        }
        // Any type that is not "eas", including null, is compared through the IMAP/POP3 holders.
        return mEmailAccount.equals(pObj.mEmailAccount);
    }

    @Override
    public int hashCode() {
        // Uses only the type; records that are equal always share a type, so they also share a
        // hash, and the many records of one type fall into the same bucket.
        return mType != null ? mType.hashCode() : 0;
    }

    /**
     * 用于缓存登录广播的key值
     * */
    public String keyCode() {
        LogUtils.info(TAG, "keyCode->record.toString: " + toString());
        // The key is the active account's address with the type appended, so address A gives
        // "Aeas" for Exchange and "Aimap-pop3" for IMAP/POP3. The same address under the two
        // protocols therefore gets two separate keys.
        StringBuilder key = new StringBuilder();
        if (isEasAccount()) {
            key.append(mEasAccount.getEmailAddress()).append("eas");
            return key.toString();
        } else if (isImapOrPop3Account()) {
            key.append(mEmailAccount.getEmailAddress()).append("imap-pop3");
            return key.toString();
        } else {
            LogUtils.info(TAG, "keyCode->is other agreement account");
            // An unknown type returns an empty key, so all such records share one key.
            return key.toString();
        }
    }

    @Override
    public String toString() {
        // Only the active account is printed; null type falls into the IMAP/POP3 branch.
        if (isEasAccount()) {
            return "LoginRecord{" + "mType:" + mType + ";" + "mExchangeAccount: " +
                (mEasAccount != null ? mEasAccount.toString() : "") + ";" + "mStatus: " + mStatus + "}";
        } else {
            return "LoginRecord{" + "mType:" + mType + ";" + "mEmailAccount: " +
                (mEmailAccount != null ? mEmailAccount.toString() : "") + ";" + "mStatus: "
                + mStatus + "}";
        }
    }

    /**
     * LoginRecord 转换到 Account
     *
     * @return Account
     * */
    public Account toAccount() {
        // The null checks matter only after the holders are replaced by null, since the field
        // initializers start them non-null.
        if (isEasAccount() && mEasAccount != null) {
            return mEasAccount.toAccount();
        } else if (isImapOrPop3Account() && mEmailAccount != null) {
            return mEmailAccount.toAccount();
        } else {
            LogUtils.info(TAG, "toAccount->is other agreement account");
            return null;
        }
    }

    /**
     * 获取邮箱类型
     *
     * @return String
     * */
    public String getType() {
        // Never returns null, unlike the mType field.
        return mType != null ? mType : "";
    }

    /**
     * 设置邮箱参数
     *
     * @param loginRecord login record.
     * @param context the context.
     */
    public void setAccountParams(LoginRecord loginRecord, final Context context) {
        // This record is the one already applied, and loginRecord is the incoming one. Each field
        // is written only when it differs, and each setter below looks the Account up by this
        // record's mId.
        if (loginRecord == null) {
            return;
        }
        if ("eas".equals(mType)) {
            // The incoming EAS user becomes the display name, and setDisplayName falls back to the
            // account address when it is empty.
            if (!mEasAccount.getEasUser().equals(loginRecord.getEasUser())) {
                setDisplayName(loginRecord.getEasUser(), context);
            }
            if (!mEasAccount.getSenderName().equals(loginRecord.getEasAccount().getSenderName())) {
                setSenderName(loginRecord.getEasAccount().getSenderName(), context);
            }
            if (!mEasAccount.getSignature().equals(loginRecord.getEasAccount().getSignature())) {
                setSignature(loginRecord.getEasAccount().getSignature(), context);
            }
            // The default flag is the string "1". Only a value of "1" marks the account as
            // default; any other value leaves the current default unchanged.
            if (TextUtils.equals("1", loginRecord.mEasAccount.isDefault())) {
                setAsDefaultAccount(context);
            }
            // The incoming record's sync choices are written to the Account row found by this
            // record's id.
            loginRecord.updateEasSyncParams(context, Account.restoreAccountWithId(context, mId));
        } else {
            // The branch also covers unknown types, and it has no display-name step, matching
            // updateAccountParams.
            if (!mEmailAccount.getSenderName().equals(loginRecord.getEmailAccount().getSenderName())) {
                setSenderName(loginRecord.getEmailAccount().getSenderName(), context);
            }
            if (!mEmailAccount.getSignature().equals(loginRecord.getEmailAccount().getSignature())) {
                setSignature(loginRecord.getEmailAccount().getSignature(), context);
            }
            if (TextUtils.equals("1", loginRecord.mEmailAccount.isDefault())) {
                setAsDefaultAccount(context);
            }
        }
    }

    /**
     * set a new account as default account.
     *
     * @param context the context.
     * @param account Account
     */
    public void setAsDefaultAccount(Context context, Account account) {
        if (account == null) {
            return;
        }
        account.setDefaultAccount(true);
        // Persists at once through the content values, so each setter call is a separate database
        // update.
        account.update(context, account.getAccountContentValues(true, true));
    }

    /**
     * set a new account as default account.
     *
     * @param context the context.
     */
    public void setAsDefaultAccount(Context context) {
        // Relies on mId; when no row is found the overload below returns without change.
        Account account = Account.restoreAccountWithId(context, mId);
        setAsDefaultAccount(context, account);
    }

    /**
     * Set display name.
     *
     * @param displayName the display name.
     * @param context the context.
     */
    public void setDisplayName(String displayName, Context context) {
        setDisplayName(displayName, context, Account.restoreAccountWithId(context, mId));
    }

    /**
     * Set display name.
     *
     * @param displayName the display name.
     * @param context the context.
     * @param account Account
     */
    public void setDisplayName(String displayName, Context context, Account account) {
        if (account == null) {
            return;
        }
        String bindedEmailId = getAccountName();
        // An empty or null name falls back to the account's address. The chosen text is passed
        // through MdmUtils.getStringInMaxLenth before it is stored.
        account.setDisplayName(MdmUtils.getStringInMaxLenth(TextUtils.isEmpty(displayName)
            ? bindedEmailId : displayName));
        account.update(context, account.getAccountContentValues(true, true));

    }

    /**
     * Set sender name.
     *
     * @param senderName the sender name.
     * @param context the context.
     */
    public void setSenderName(String senderName, Context context) {
        setSenderName(senderName, context, Account.restoreAccountWithId(context, mId));
    }

    /**
     * Set sender name.
     *
     * @param senderName the sender name.
     * @param context the context.
     * @param account Account
     */
    public void setSenderName(String senderName, Context context, Account account) {
        if (account == null) {
            LogUtils.info(TAG, " setSenderName account == null");
            return;
        }
        String bindedEmailId = getAccountName();
        // Same fallback and length step as the display name: empty input uses the account address.
        account.setSenderName(MdmUtils.getStringInMaxLenth(TextUtils.isEmpty(senderName) ? bindedEmailId : senderName));
        account.update(context, account.getAccountContentValues(true, true));
    }

    /**
     * Set signature.
     *
     * @param signature the signature.
     * @param context the context.
     */
    public void setSignature(String signature, Context context) {
        setSignature(signature, context, Account.restoreAccountWithId(context, mId));
    }

    /**
     * Set signature.
     *
     * @param signature the signature.
     * @param context the context.
     * @param account Account
     */
    public void setSignature(String signature, Context context, Account account) {
        if (account == null) {
            LogUtils.info(TAG, " setSignature account == null");
            return;
        }
        // An empty signature is replaced with the app's default signature, not left blank; the
        // result is length-limited like the names.
        String defaultSignature = SignatureHelper.getEmailDefaultSignature(context);
        account.setSignature(MdmUtils.getStringInMaxLenth(
                TextUtils.isEmpty(signature) ? defaultSignature : signature));
        account.update(context, account.getAccountContentValues(true, true));
    }

    /**
     * Get id.
     *
     * @return the id.
     */
    public long getId() {
        return mId;
    }

    /**
     * Set the id.
     *
     * @param id the id.
     */
    public void setId(long id) {
        this.mId = id;
    }

    /**
     * Get exchange account or email account from component name.
     *
     * @return Component name.
     */
    public String getMdmClientName() {
        // Returns "" rather than null for an unknown type, so callers can compare it directly.
        if (isEasAccount()) {
            return mEasAccount.getFromComponentName();
        } else if (isImapOrPop3Account()) {
            return mEmailAccount.getFromComponentName();
        } else {
            LogUtils.warn(TAG, "getMdmClientName--> current account is error!");
            return "";
        }
    }

    /**
     * if the current account has already been added.
     *
     * @param context the context.
     * @return true if repeat added, else false.
     */
    public boolean hasRepeatAccount(Context context) {
        // Looks up the stored Account by this record's address.
        Account account = Account.restoreAccountWithAddress(context, getAccountName());
        if (account == null) {
            LogUtils.warn(TAG, "deleteExistAccount->account is not exist.");
            return false;
        }
        // A stored account counts as a repeat only when its protocol family (Exchange or not)
        // matches this record's. The same address under the other protocol returns false and is
        // left in place.
        return (HwUtils.isEasAccount(account.getProtocol(context)) == isEasAccount());
    }

    /**
     * if the current account has already been added, update it when the login params are the same,
     * otherwise delete it.
     *
     * @param context the context.
     * @return true if the existing account was kept and updated, else false.
     */
    public boolean processRepeatAccount(Context context) {
        if (!hasRepeatAccount(context)) {
            return false;
        }

        // Fetched again because hasRepeatAccount does not return the Account it found.
        Account account = Account.restoreAccountWithAddress(context, getAccountName());
        if (account == null) {
            return false;
        }
        // With unchanged login settings the existing row is kept and only its profile fields are
        // refreshed. Otherwise it is deleted and false is returned, the same result as when there
        // was no repeat.
        if (hasSameLoginParams(account, context)) {
            LogUtils.info(TAG, " processRepeatAccount hasSameLoginParams");
            updateAccountParams(account, context);
            return true;
        } else {
            LogUtils.info(TAG, " processRepeatAccount don't same delete");
            deleteAccount(account, context, isEasAccount());
            return false;
        }
    }

    /**
     * Delete account.
     *
     * @param account the Account.
     * @param context the context.
     * @param isEasAccount  is eas account.
     */
    public void deleteAccount(Account account, Context context, boolean isEasAccount) {
        // The single account is wrapped in a list to match the batch delete helper.
        LinkedList<Account> deletedAccountList = new LinkedList<Account>();
        deletedAccountList.add(account);
        MdmUtils.deleteAccountWithoutKillProcess(deletedAccountList, context, isEasAccount);
    }

    private void updateAccountParams(Account account, Context context) {
        // Set first so that later calls which look the row up by mId, such as setAccountParams,
        // address this row.
        setId(account.getId());
        if (isEasAccount()) {
            // Each setter writes the row separately; empty values get the fallbacks described in
            // the setters.
            setDisplayName(mEasAccount.getDisplayName(), context, account);
            setSenderName(mEasAccount.getSenderName(), context, account);
            setSignature(mEasAccount.getSignature(), context, account);
            if (TextUtils.equals("1", mEasAccount.isDefault())) {
                setAsDefaultAccount(context, account);
            }
            // Exchange only: copies the sync flags into the Account object, then stores just the
            // sync-related columns.
            updateEasSyncParams(context, account);
        } else {
            setSenderName(mEmailAccount.getSenderName(), context, account);
            setSignature(mEmailAccount.getSignature(), context, account);
            if (TextUtils.equals("1", mEmailAccount.isDefault())) {
                setAsDefaultAccount(context, account);
            }
        }
    }

    private void updateEasSyncParams(Context context, Account account) {
        if (context == null || account == null) {
            LogUtils.info(TAG, "updateEasSyncParams account == null");
            return;
        }
        // The Account object is changed in memory first; the update below builds its content
        // values from that changed state.
        mEasAccount.updateSyncParams(account);
        account.update(context, account.getMdmEasSyncParamsContentValues(context));
    }

    /**
     * An unknown type reports false, so a record with no usable account is not treated as missing
     * a password.
     */
    public boolean isPasswordEmpty() {
        if (isEasAccount()) {
            return mEasAccount.isPasswordEmpty();
        } else if (isImapOrPop3Account()) {
            return mEmailAccount.isPasswordEmpty();
        } else {
            LogUtils.info(TAG, "isPasswordEmpty->is other agreement account");
            return false;
        }
    }

    /**
     * 获取CA签名证书别名
     *
     * @return String
     * */
    public String getSignAlias() {
        // Certificate aliases and force flags exist only for Exchange; other types get "" or
        // false.
        if (isEasAccount()) {
            return mEasAccount.getSignAlias();
        }
        return "";
    }

    /**
     * 获取是否强制签名
     *
     * @return true:强制, false:不强制
     * */
    public boolean isForceSign() {
        if (isEasAccount()) {
            // The force flags are held as strings, and only "1" counts as true.
            return "1".equals(mEasAccount.isForceSign());
        }
        return false;
    }

    /**
     * 获取CA校验证书别名
     *
     * @return String
     * */
    public String getEncAlias() {
        if (isEasAccount()) {
            return mEasAccount.getEncAlias();
        }
        return "";
    }

    /**
     * 获取是否强制加密
     *
     * @return true:强制, false:不强制
     * */
    public boolean isForceEnc() {
        if (isEasAccount()) {
            return "1".equals(mEasAccount.isForceEnc());
        }
        return false;
    }

    /**
     * 设置签名或加密证书出块类型
     *
     * @param aliasBlockType 出块类型
     * */
    public void setAliasBlockType(int aliasBlockType) {
        this.mAliasBlockType = aliasBlockType;
    }

    /**
     * 获取签名或加密证书出块类型
     *
     * */
    public int getAliasBlockType() {
        return mAliasBlockType;
    }
}
