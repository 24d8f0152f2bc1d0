package com.huawei.hms.network.networkkit.api;

/**
 * The account calls of the sign-in flow (AccountApiImpl).
 */
public final class e {
    private static final e INSTANCE = new e();

    private e() {
    }

    public static e a() {
        return INSTANCE;
    }

    /**
     * Exchanges an authorization code for a token; success gives an h.
     */
    public void a(String transId, String authCode, j callback) {
        AccountApiImpl.getInstance().getAtFromAuthCode(transId, authCode, callback);
    }

    /**
     * Refreshes the access token of the account.
     */
    public void a(String transId, f accountInfo, j callback) {
        AccountApiImpl.getInstance().refreshAccessToken(transId, accountInfo, callback);
    }

    /**
     * Fetches the account's info; success gives an f.
     */
    public void a(String transId, String accessToken, String countryCode, String uid, String siteDomain, j callback) {
        AccountApiImpl.getInstance().getAccountInfo(transId, accessToken, countryCode, uid, siteDomain, callback);
    }
}
