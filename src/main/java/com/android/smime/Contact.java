package com.android.smime;

/** A recipient of an encrypted message: an address, and whether it is the account's own. */
public interface Contact {
    String getEmail();

    void setEmail(String email);

    boolean isAccountAddress();

    void setAccountAddress(boolean isAccountAddress);
}
