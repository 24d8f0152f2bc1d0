/*
 * Default hooks for the final account-setup step. Every check reports no custom behaviour (false,
 * or true for isEncryptedPort) and every action does nothing, so setup runs unchanged unless a
 * subclass overrides them. mIsUnencryptedPortFlag is declared here for subclasses to set and
 * consume.
 */
package com.android.email.activity.setup;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;

import com.android.emailcommon.VendorPolicyLoader;

public class HwCustAccountSetupFinal {
    protected boolean mIsUnencryptedPortFlag;

    public boolean isCustDomain(Context context, String emailAddress) {
        return false;
    }

    public void getProtocolType(Intent intent) {
    }

    public boolean restoreTemplate(VendorPolicyLoader.Provider provider) {
        return false;
    }

    public boolean checkUnencryptedPortForPreConfigAutoSetup(Context context, FragmentManager fragmentManager,
            VendorPolicyLoader.Provider provider, SetupDataFragment setupDataFragment, int unencryptedDialogId) {
        return false;
    }

    public void setCustIsUnencryptedPortFlag(boolean isUnencryptedPortFlag) {
    }

    public boolean isEncryptedPort() {
        // Reporting encrypted means callers take no warning path by default.
        return true;
    }

    /**
     * Write manual in roaming setting
     *
     * @param appContext
     *            the context
     * @param setupDataFragment
     *            To get the account
     */
    public void checkAndUpdateManualInRoamingSetting(Context appContext, SetupDataFragment setupDataFragment) {
        return;
    }
}
