package com.android.email.activity.setup;

import android.app.Activity;

/**
 * Base class that adapt to huawei customization
 */
public class HwCustAccountServerBaseFragment {

    /**
     * the port number
     */
    protected int mPortNum;

    /**
     * is unencrypted port flag
     */
    protected boolean mIsUnsecuredProtocol;

    /**
     * check the unencrypted port for account settings
     *
     * @param activity activity
     * @param position position
     * @return true if the unencrypted port dialog was shown, otherwise return false
     */
    public boolean checkUnencryptedPortForAccountSettings(Activity activity, int position) {
        // Base never shows the warning dialog, so it always answers false whatever the activity or
        // position.
        return false;
    }

    /*
     * define the portNum and security type
     */
    public void setPortAndSecurityType(int portNum, int securityType) {
    }
}
