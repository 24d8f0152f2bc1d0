package com.huawei.hms.network.networkkit.api;

/**
 * One account's stored values as the sign-in flow reads them. AccountSharedPreference is one; an
 * instance made here reads and writes through an AccountSharedPreference on the same file.
 */
public class v2 extends BasePreferences {
    private AccountSharedPreference delegate;

    protected v2() {
    }

    public v2(String accountSp, String userId) {
        delegate = new AccountSharedPreference(accountSp, userId);
    }

    /**
     * The preference file name of a uid.
     */
    public static String o(String uid) {
        return AccountSharedPreference.getAccountSpName(uid);
    }

    private AccountSharedPreference sp() {
        return this instanceof AccountSharedPreference ? (AccountSharedPreference) this : delegate;
    }

    public String d() {
        return sp().getMailAddr();
    }

    public String e() {
        return sp().getNickName();
    }

    public String f() {
        return sp().getAvatarUrl();
    }

    public int g() {
        return sp().getAgreementState();
    }

    public int i() {
        return sp().getUpdateAgreement();
    }

    public String j() {
        return sp().getRegCountry();
    }

    public String k() {
        return sp().getSessionId();
    }

    public String l() {
        return sp().getAccessToken();
    }

    /**
     * The site's IMAP server ("host:port"), which the sign-in result hands on as the IMAP server.
     */
    public String m() {
        return sp().getSiteImapServer();
    }

    public String n() {
        return sp().getSiteDomain();
    }

    public String o() {
        return sp().getHashUsername();
    }

    /**
     * The site's SMTP server ("host:port"), which the sign-in result hands on as the SMTP server.
     */
    public String p() {
        return sp().getSiteSmtpServer();
    }

    public String q() {
        return sp().getUid();
    }

    /**
     * Stores the mail address the user has set up.
     */
    public void g(String mailAddr) {
        sp().setMailAddr(mailAddr);
    }

    /**
     * Stores the agreement (sign) state.
     */
    public void a(int agreementState) {
        sp().setAgreementState(agreementState);
    }

    /**
     * Stores the agreement update still to be signed.
     */
    public void b(int updateAgreement) {
        sp().setUpdateAgreement(updateAgreement);
    }

    /**
     * Forgets the agreement update once it is signed.
     */
    public void b() {
        sp().clearUpdateAgreement();
    }

    public void d(String experienceImprove) {
        sp().setExperienceImprove(experienceImprove);
    }
}
