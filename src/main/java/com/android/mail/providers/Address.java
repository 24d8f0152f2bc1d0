package com.android.mail.providers;

import android.text.util.Rfc822Token;

/** A mail address with its display name, as the UI shows it. */
public class Address {
    private final String mName;
    private final String mAddress;

    public Address(String name, String address) {
        mName = name;
        mAddress = address;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    /** The first address of a stored or RFC 822 address list, or null when it holds none. */
    public static Address getEmailAddress(String rawAddress) {
        com.android.emailcommon.mail.Address a =
                com.android.emailcommon.mail.Address.firstAddress(rawAddress);
        return a == null ? null : new Address(a.getPersonal(), a.getAddress());
    }

    /** A stored address list in the form a header shows it. */
    public static String unpackToString(String packedList) {
        return com.android.emailcommon.mail.Address.unpackToString(packedList);
    }

    @Override
    public String toString() {
        return new Rfc822Token(mName, mAddress, null).toString();
    }
}
