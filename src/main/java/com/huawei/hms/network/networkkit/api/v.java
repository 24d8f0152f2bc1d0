package com.huawei.hms.network.networkkit.api;

/**
 * Service addresses of a country's site (GrsUtil): d account, a global, c IMAP, f SMTP, e terms.
 */
public final class v {
    private static final v INSTANCE = new v();

    private v() {
    }

    public static v a() {
        return INSTANCE;
    }

    public String a(String countryCode) {
        return GrsUtil.getInstance().getGlobalDomainUrl(countryCode);
    }

    public String c(String countryCode) {
        return GrsUtil.getInstance().getImapDomainUrl(countryCode);
    }

    public String d(String countryCode) {
        return GrsUtil.getInstance().getAccountDomainUrl(countryCode);
    }

    public String e(String countryCode) {
        return GrsUtil.getInstance().getTermsDomainUrl(countryCode);
    }

    public String f(String countryCode) {
        return GrsUtil.getInstance().getSmtpDomainUrl(countryCode);
    }
}
