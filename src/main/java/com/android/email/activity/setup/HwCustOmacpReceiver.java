/*
 * Default hooks for the Omacp receiver: nothing is convertible, no existing account is found, and
 * the given security flag comes back unchanged.
 */
package com.android.email.activity.setup;

import android.content.Context;

import com.android.emailcommon.provider.Account;

public class HwCustOmacpReceiver {

    public boolean isConvertable() {
        return false;
    }

    public Account getExistingAccountCustom(Context context, String serverPhoneNumber) {
        return null;
    }

    public int getAuthFlag(String protocol, String portNumber, int defaultTag) {
        return defaultTag;
    }
}
