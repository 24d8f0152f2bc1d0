/*
 * Default hook that returns the provisioning status unchanged.
 */
package com.android.exchange.eas;

import android.content.Context;

import com.android.emailcommon.provider.Policy;

public class HwCustEasProvision {
    public String getStatus(Context contex, String status, Policy p, int ret) {
        return status;
    }
}
