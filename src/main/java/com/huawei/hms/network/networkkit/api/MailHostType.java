package com.huawei.hms.network.networkkit.api;

/**
 * Which host of the mail service to look up.
 */
public enum MailHostType {
    MAIL_DOMAIN,
    MAIL_GLOBAL_DOMAIN,
    MAIL_IMAP_DOMAIN,
    MAIL_SMTP_DOMAIN
}
