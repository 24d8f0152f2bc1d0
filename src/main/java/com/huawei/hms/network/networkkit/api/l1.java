package com.huawei.hms.network.networkkit.api;

/**
 * Rules of the hosted mail addresses (EmailAddressUtil).
 */
public class l1 extends EmailAddressUtil {
    /**
     * The domain part of the addresses, e.g. "@" and the service's domain.
     */
    public static String a() {
        return getEmailDomainSuffix();
    }

    /**
     * 0 for a valid name part, else one of the INVALID_ codes (-1 to -5).
     */
    public static int a(String name) {
        return validateEmailAddress(name);
    }
}
