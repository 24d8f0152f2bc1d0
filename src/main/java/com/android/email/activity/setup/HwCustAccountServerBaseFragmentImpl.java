package com.android.email.activity.setup;

import android.app.Activity;
import android.app.FragmentManager;

import com.android.email.HwCustUtilityImpl;
import com.android.emailcommon.provider.HostAuth;

/**
 * Extended class that adapt to huawei customization
 */
public class HwCustAccountServerBaseFragmentImpl extends HwCustAccountServerBaseFragment {

    @Override
    public void setPortAndSecurityType(int portNum, int securityType) {
        // Fields are only filled when the check is supported; otherwise they keep 0 and false, and
        // the check below exits first anyway.
        if (HwCustUtilityImpl.isUnencryptedPortCheckSupported()) {
            // Only FLAG_NONE marks the protocol as unsecured.
            this.mIsUnsecuredProtocol = (securityType == HostAuth.FLAG_NONE);
            this.mPortNum = portNum;
        }
    }

    @Override
    public boolean checkUnencryptedPortForAccountSettings(Activity activity, int position) {
        if (!HwCustUtilityImpl.isUnencryptedPortCheckSupported()
                || activity == null || !HwCustUtilityImpl.isUnencryptedPort(mPortNum,
                mIsUnsecuredProtocol)) {
            return false;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        HwCustEncryptedPortDialogFragment.newInstance(position)
                .show(fragmentManager, "HwCustEncryptedPortDialogFragment");
        if (activity instanceof AccountSetupFinal) {
            // AccountSetupInOutFragment will send an email to create the outAccount. If the account
            // server is unencrypted port, the send mail operation should not be invoked
            ((AccountSetupFinal) activity).setIsUnencryptedPortFlag(true);
        }
        // True means the warning dialog has been shown for this position.
        return true;
    }
}
