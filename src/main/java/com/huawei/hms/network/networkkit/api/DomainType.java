/*
 * Constants that alias each of the four MailHostType values under the DomainType name, so callers
 * can name a mail host type through this class.
 */
package com.huawei.hms.network.networkkit.api;

/**
 * Names of the host types of MailHostType.
 */
public final class DomainType {
    public static final MailHostType MAIL_DOMAIN = MailHostType.MAIL_DOMAIN;
    public static final MailHostType MAIL_GLOBAL_DOMAIN = MailHostType.MAIL_GLOBAL_DOMAIN;
    public static final MailHostType MAIL_IMAP_DOMAIN = MailHostType.MAIL_IMAP_DOMAIN;
    public static final MailHostType MAIL_SMTP_DOMAIN = MailHostType.MAIL_SMTP_DOMAIN;

    private DomainType() {
    }
}
