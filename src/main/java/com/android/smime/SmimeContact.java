/*
 * Plain Contact holding an email address and a flag marking it as the account's own address;
 * fields start as null and false and change only through the setters.
 */
package com.android.smime;

public class SmimeContact implements Contact {
    private boolean mIsAccountAddress;

    private String mEmail;

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public void setEmail(String email) {
        mEmail = email;
    }

    @Override
    public boolean isAccountAddress() {
        return mIsAccountAddress;
    }

    @Override
    public void setAccountAddress(boolean isAccountAddress) {
        this.mIsAccountAddress = isAccountAddress;
    }
}
