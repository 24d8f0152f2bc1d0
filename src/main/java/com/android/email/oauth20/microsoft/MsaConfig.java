/*
 * Holds the OAuth scopes that LiveSessionManager joins with spaces for token refresh requests.
 */
package com.android.email.oauth20.microsoft;

/**
 * microsoft配置文件.
 */
public class MsaConfig {
    /**
     * 权限范围
     */
    public static final String[] SCOPES = new String[]{
            "openID",
            "profile",
            "wl.imap",
            "wl.emails",
            "wl.offline_access"
    };

    private MsaConfig() {

    }
}
