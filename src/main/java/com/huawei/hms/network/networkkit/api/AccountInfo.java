/*
 * Holds account and session fields that AccountApiImpl fills from an account-info response and
 * reads when refreshing a token. String getters return "" in place of null, except
 * getAnonymousInfo, which returns the stored value as it is, and int fields start at 0.
 * setNickName, setAvatarUrl and setTransIdCompat store nothing in this class.
 */
package com.huawei.hms.network.networkkit.api;

public class AccountInfo {
    private String uid;

    private String hashUsername;

    private String mailAddr;

    private String sessionId;

    private String siteDomain;

    /**
     * Read by AccountApiImpl.refreshAccessToken for the token request.
     */
    private String sessionTicket;

    /**
     * AccountApiImpl.refreshAccessToken passes this value as the serviceName argument of the token
     * request.
     */
    private String transId;

    private String regCountry;

    /**
     * needPetalMail, needBirthday and childRefuse are filled from int response fields in
     * buildAccountInfo.
     */
    private int needPetalMail;

    private int needBirthday;

    private int childRefuse;

    private int ucsFlag;

    /**
     * The only String field whose getter can return null.
     */
    private String anonymousInfo;

    private int code;

    private int status;

    private String accessToken;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setNickName(String nickName) {
        // no impl
    }

    public void setChildRefuse(int childRefuse) {
        this.childRefuse = childRefuse;
    }

    public void setAvatarUrl(String avatarUrl) {
        // no impl
    }

    public void setMailAddr(String mailAddr) {
        this.mailAddr = mailAddr;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setRegCountry(String regCountry) {
        this.regCountry = regCountry;
    }

    public void setTransIdCompat(String transIdCompat) {
        // no impl
    }

    /**
     * Every String getter here except getAnonymousInfo substitutes "" for null, so callers can
     * compare or concatenate without null checks.
     */
    public String getSiteDomain() {
        return siteDomain == null ? "" : siteDomain;
    }

    public String getSessionId() {
        return sessionId == null ? "" : sessionId;
    }

    public int getChildRefuse() {
        return childRefuse;
    }

    public String getMailAddr() {
        return mailAddr == null ? "" : mailAddr;
    }

    public String getUid() {
        return uid == null ? "" : uid;
    }

    public String getRegCountry() {
        return regCountry == null ? "" : regCountry;
    }

    public String getTransId() {
        return transId == null ? "" : transId;
    }

    public void setHashUsername(String hashUsername) {
        this.hashUsername = hashUsername;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSiteDomain(String siteDomain) {
        this.siteDomain = siteDomain;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public void setNeedPetalMail(int needPetalMail) {
        this.needPetalMail = needPetalMail;
    }

    public void setNeedBirthday(int needBirthday) {
        this.needBirthday = needBirthday;
    }

    public int getNeedBirthday() {
        return needBirthday;
    }

    public int getNeedPetalMail() {
        return needPetalMail;
    }

    public void setSessionTicket(String sessionTicket) {
        this.sessionTicket = sessionTicket;
    }

    public String getSessionTicket() {
        return sessionTicket == null ? "" : sessionTicket;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getHashUsername() {
        return hashUsername == null ? "" : hashUsername;
    }

    public String getAccessToken() {
        return accessToken == null ? "" : accessToken;
    }

    public void setUcsFlag(int ucsFlag) {
        this.ucsFlag = ucsFlag;
    }

    public int getUcsFlag() {
        return ucsFlag;
    }

    public String getAnonymousInfo() {
        return anonymousInfo;
    }

    public void setAnonymousInfo(String anonymousInfo) {
        this.anonymousInfo = anonymousInfo;
    }
}
