package com.android.email.activity.setup;

import android.content.Context;

/**
 * Customization of account names corresponding to mcc mnc
 */
public class HwCustAccountSetupNames {

    /**
     * The defaults are off, and each getter returns the value it was given.
     */
    public boolean isCustEnable() {
        return false;
    }

    /**
     * Get description corresponding to mcc mnc
     */
    public String getDescriptionBasedOnMncMcc(Context context, String defaultDescription) {
        return defaultDescription;
    }

    /**
     * Get mail id corresponding to mcc mnc
     */
    public String getMailIdBasedOnMncMcc(Context context, String defaultMailId) {
        return defaultMailId;
    }
}
