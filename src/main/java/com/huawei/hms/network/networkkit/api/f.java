package com.huawei.hms.network.networkkit.api;

/**
 * Account values as the sign-in flow reads and fills them (AccountInfo), plus the agreement states
 * and the login type.
 */
public class f extends AccountInfo {
    private int agreementState;

    private int updateAgreement = -1;

    private int loginType;

    public String a() {
        return getAccessToken();
    }

    public int c() {
        return agreementState;
    }

    public int d() {
        return updateAgreement;
    }

    public String e() {
        return getAnonymousInfo();
    }

    public String f() {
        return getHashUsername();
    }

    public int g() {
        return getChildRefuse();
    }

    public String h() {
        return getMailAddr();
    }

    public int i() {
        return getNeedBirthday();
    }

    public int j() {
        return getNeedPetalMail();
    }

    public String k() {
        return getRegCountry();
    }

    public String m() {
        return getSessionTicket();
    }

    public String p() {
        return getUid();
    }

    public void a(String mailAddr) {
        setMailAddr(mailAddr);
    }

    public void a(int loginType) {
        this.loginType = loginType;
    }

    public void b(String nickName) {
        setNickName(nickName);
    }

    public void c(int agreementState) {
        this.agreementState = agreementState;
    }

    public void c(String avatarUrl) {
        setAvatarUrl(avatarUrl);
    }

    public void d(int updateAgreement) {
        this.updateAgreement = updateAgreement;
    }

    public void e(String regCountry) {
        setRegCountry(regCountry);
    }

    /**
     * The session id, which refreshing the token sends (read back through getTransId).
     */
    public void f(String sessionId) {
        setTransId(sessionId);
    }

    public void g(String accessToken) {
        setAccessToken(accessToken);
    }

    public void h(String siteDomain) {
        setSiteDomain(siteDomain);
    }

    /**
     * The site domain that requests go to (read back through getSessionTicket).
     */
    public void i(String siteDomain) {
        setSessionTicket(siteDomain);
    }

    public void j(String hashUsername) {
        setHashUsername(hashUsername);
    }

    public void k(String sessionId) {
        setSessionId(sessionId);
    }

    public void m(String uid) {
        setUid(uid);
    }
}
