/*
 * Keeps one signed-in account's data in its own Android SharedPreferences file, using the put/get
 * helpers inherited from BasePreferences. Tokens, session id, uid, names and mail address go
 * through the encrypted helpers, while server hosts, region and flags are stored in plain form.
 * Most string setters return early on null or empty input, so for those keys an empty value does
 * not replace a stored one. Expiry times are stored on the SystemClock.elapsedRealtime scale, so
 * they can only be compared with that clock within the same boot.
 */
package com.huawei.hms.network.networkkit.api;

import android.os.SystemClock;

public class AccountSharedPreference extends BasePreferences {
    static {
        new AccountSharedPreference();
    }

    private AccountSharedPreference() {
    }

    /**
     * A null or empty user id gives ""; otherwise the name is the SHA-256 output for the id
     * followed by "_AccountSp", so the raw id does not appear in the file name.
     */
    public static String getAccountSpName(String userId) {
        if (StringUtil.isEmpty(userId)) {
            return "";
        }
        return HashUtil.sha256(userId) + "_AccountSp";
    }

    /**
     * Takes an absolute elapsedRealtime value in milliseconds, not a duration; setAccessToken
     * passes the current value plus one hour.
     */
    public void setAccessTokenExpireTime(long accessTokenExpireTime) {
        putLong("accessTokenExpireTime", accessTokenExpireTime);
    }

    public void setAccessToken(String accessToken) {
        if (StringUtil.isEmpty(accessToken)) {
            return;
        }
        // The expiry is refreshed only when a non-empty token is stored; for example, with
        // elapsedRealtime at 5,000 ms the stored expiry becomes 3,605,000.
        putEncryptedString("accessToken", accessToken);
        //access的过期时间默认为1小时
        setAccessTokenExpireTime(SystemClock.elapsedRealtime() + 60 * 60 * 1000);
    }

    /**
     * 清空特定账号下同账号相关的缓存
     */
    public void clear3() {
        clear();
    }

    public String getAccessToken() {
        return getDecryptedString("accessToken", "");
    }

    public int getAgreementState() {
        return getInt("agreementState", 0);
    }

    public String getAvatarUrl() {
        return getDecryptedString("avatarUrl", "");
    }

    public String getHaUrl() {
        return getString("haUrl", "");
    }

    public String getHashUsername() {
        return getDecryptedString("hashUsername", "");
    }

    public String getMailAddr() {
        return getDecryptedString("mailAddr", "");
    }

    public String getNickName() {
        return getDecryptedString("nickName", "");
    }

    public String getRegCountry() {
        return getString("regCountry", "");
    }

    public String getSessionId() {
        return getDecryptedString("sessionId", "");
    }

    public String getSiteDomain() {
        return getString("siteDomain", "");
    }

    public String getSiteImapServer() {
        return getString("siteIMAPServer", "");
    }

    public String getSiteSmtpServer() {
        return getString("siteSMTPServer", "");
    }

    public String getUid() {
        try {
            // A NumberFormatException raised while reading the uid is logged and turned into "",
            // so callers get the same result as for a missing uid.
            return getDecryptedString("uid", "");
        } catch (NumberFormatException unused) {
            NetworkLogger.logError("AccountSharedPreference", "decrypt uid failed or uid is null", true);
            return "";
        }
    }

    /**
     * 初始化相关属性
     */
    public AccountSharedPreference(String accountSp, String userId) {
        // An explicit file name wins over the user id, and with both empty no file is opened or
        // passed to AppSpPreferences.addAccount; otherwise the chosen name is registered there.
        if (!StringUtil.isEmpty(accountSp)) {
            preferences = AppContextHolder.getInstance().getContext().getSharedPreferences(accountSp, 0);
            AppSpPreferences.getInstance().addAccount(accountSp);
        } else if (!StringUtil.isEmpty(userId)) {
            String account = getAccountSpName(userId);
            preferences = AppContextHolder.getInstance().getContext().getSharedPreferences(account, 0);
            AppSpPreferences.getInstance().addAccount(account);
        }
    }

    public void setAgreementState(int agreementState) {
        putInt("agreementState", agreementState);
    }

    public void setAvatarUrl(String avatarUrl) {
        if (StringUtil.isEmpty(avatarUrl)) {
            return;
        }
        putEncryptedString("avatarUrl", avatarUrl);
    }

    public void setExperienceImprove(String experienceImprove) {
        putString("ExperienceImprove", experienceImprove);
    }

    public void setHaUrl(String haUrl) {
        putString("haUrl", haUrl);
    }

    public void setHashUsername(String hashUsername) {
        if (StringUtil.isEmpty(hashUsername)) {
            return;
        }
        putEncryptedString("hashUsername", hashUsername);
    }

    public void setMailAddr(String firstData) {
        if (StringUtil.isEmpty(firstData)) {
            return;
        }
        putEncryptedString("mailAddr", firstData);
    }

    public void setNickName(String nickName) {
        if (StringUtil.isEmpty(nickName)) {
            return;
        }
        putEncryptedString("nickName", nickName);
    }

    public void setRegCountry(String regCountry) {
        if (StringUtil.isEmpty(regCountry)) {
            return;
        }
        putString("regCountry", regCountry);
    }

    /**
     * Takes the server's lifetime in seconds and stores an absolute deadline; with elapsedRealtime
     * at 10,000 ms and 7,200 s, the stored value is 7,210,000.
     */
    public void setSessionExpireTime(long sessionExpireTime) {
        //从服务器返回的时间为秒，需要*1000转成毫秒
        putLong("sessionExpireTime", SystemClock.elapsedRealtime() + sessionExpireTime * 1000);
    }

    public void setSessionId(String sessionId) {
        if (StringUtil.isEmpty(sessionId)) {
            return;
        }
        putEncryptedString("sessionId", sessionId);
    }

    public void setSiteDomain(String siteDomain) {
        if (StringUtil.isEmpty(siteDomain)) {
            return;
        }
        putString("siteDomain", siteDomain);
    }

    public void setSiteImapServer(String siteImapServer) {
        if (StringUtil.isEmpty(siteImapServer)) {
            return;
        }
        putString("siteIMAPServer", siteImapServer);
    }

    public void setSiteSmtpServer(String siteSmtpServer) {
        if (StringUtil.isEmpty(siteSmtpServer)) {
            return;
        }
        putString("siteSMTPServer", siteSmtpServer);
    }

    public void setUid(String uid) {
        // An empty uid is logged and skipped, and any exception thrown while encrypting or writing
        // is caught and logged instead of reaching the caller.
        try {
            if (StringUtil.isEmpty(uid)) {
                NetworkLogger.logError("AccountSharedPreference", "uid is null", true);
                return;
            }
            putEncryptedString("uid", String.valueOf(uid));
        } catch (Exception e) {
            NetworkLogger.logError("AccountSharedPreference", " uid saveClientConfig error ", true);
        }
    }

    public void setNewMailRemindSwitch(boolean isOn) {
        putBoolean("newMailRemindSwitch", isOn);
    }

    public int getUpdateAgreement() {
        // The default -1 marks a value that was never set, distinct from a stored 0;
        // clearUpdateAgreement removes the key so this getter returns -1 again.
        return getInt("updateAgreement", -1);
    }

    public void setUpdateAgreement(int agreement) {
        putInt("updateAgreement", agreement);
    }

    public void clearUpdateAgreement() {
        remove("updateAgreement");
    }
}
