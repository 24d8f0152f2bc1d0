/*
 * Default signature customisation that does nothing: every check reports false or 0 and every
 * setter leaves the account unchanged, for HwCustSignatureHelperImpl to override with behaviour
 * driven by device settings.
 */
package com.huawei.email.utils;

import android.content.Context;

import com.android.emailcommon.provider.Account;

/**
 * Customization for setting signature.
 *
 */
public class HwCustSignatureHelper {
    public HwCustSignatureHelper(Context context) {

    }

    public boolean isCustSignatureByMccMnc() {
        return false;
    }

    public boolean isCustSignatureWithProductName() {
        return false;
    }

    /**
     * Returns an int rather than a boolean; 0 matches the default that the subclass uses when the
     * setting is absent.
     */
    public int isEmailSignatureWithLanguage() {
        return 0;
    }

    public void setSignatureWithProductName(Account account) {
    }

    public boolean isSignatureWithGlobalCustom() {
        return false;
    }

    public void setSignatureWithGlobalCustom(Account account) {
    }

    public void removeSignatureFlag(Context context, long accountId, String emailAddress) {
    }

    public void updateGlobalSignature(Context context, Account account,
            String currentSignature, boolean cloudSignature) {
    }

    public void setSignatureWithCanada(Account account) {
    }
}
