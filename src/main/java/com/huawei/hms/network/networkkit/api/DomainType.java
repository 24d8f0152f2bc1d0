package com.huawei.hms.network.networkkit.api;

/**
 * Names of the host types of c.
 */
public final class DomainType {
    public static final c MAIL_DOMAIN = c.MAIL_DOMAIN;
    public static final c MAIL_GLOBAL_DOMAIN = c.MAIL_GLOBAL_DOMAIN;
    public static final c MAIL_IMAP_DOMAIN = c.MAIL_IMAP_DOMAIN;
    public static final c MAIL_SMTP_DOMAIN = c.MAIL_SMTP_DOMAIN;

    private DomainType() {
    }
}
