/*
 * Provides default policy hooks that do nothing: methods that take a value return it unchanged,
 * and the roaming method returns false. A subclass overrides these hooks to add behavior. The
 * constructor ignores its context.
 */
package com.android.email;

import android.content.ComponentName;
import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;

public class HwCustSecurityPolicy {

    public HwCustSecurityPolicy(Context context) {
    }

    public void setActivePoliciesExtend() {
    }

    public void showSecurityNotification(Context context, Account account) {
    }

    public void setActivePolicyAllowSimplePassword(ComponentName adminName, Policy policy) {
    }

    public String[] checkAndUpdateContentProjection(String[] projection) {
        return projection;
    }

    public void updateAggregatePolicy(Policy policy, Policy accountPolicy) {
    }

    public int updateInactiveReasons(Policy policy, ComponentName adminName, int reason) {
        return reason;
    }

    public boolean setRoamingSettingToManualForAll(Context context) {
        return false;
    }
}
