/*
 * Exposes security-policy operations over an IPolicyService binder. Each binder method first
 * passes a permission check through HwUtils, then forwards to the SecurityPolicy instance or to a
 * static SecurityPolicy call. Most of them log any RuntimeException and rethrow it, so the remote
 * caller still sees the failure. The context and SecurityPolicy that the stub uses are filled in
 * by onBind before the binder is returned, so every stub call depends on onBind having run.
 */
package com.android.email.service;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.baseutils.LogUtils;
import com.android.email.SecurityPolicy;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.service.IPolicyService;
import com.huawei.emailcommon.utility.HwUtils;

public class PolicyService extends Service {
    private final IPolicyService.Stub mBinder = new IPolicyService.Stub() {
        public boolean isActive(Policy policy) {
            boolean isActive;
            try {
                HwUtils.checkAidlPermission(PolicyService.this.mContext.getPackageManager(), "PolicyService.isActive()");
                isActive = PolicyService.this.mSecurityPolicy.isActive(policy);
            } catch (RuntimeException e) {
                LogUtils.error("PolicyService", e, "Exception thrown during call to SecurityPolicy#isActive", new Object[0]);
                throw e;
            }
            return isActive;
        }

        public boolean isActiveEx(Bundle options) {
            boolean isActive;
            try {
                HwUtils.checkAidlPermission(PolicyService.this.mContext.getPackageManager(), "PolicyService.isActiveEx()");
                // The Bundle is turned back into a Policy with Policy.restoreBundleToPolicy, so it
                // is checked by the same SecurityPolicy.isActive path as the Policy-argument form.
                isActive = PolicyService.this.mSecurityPolicy.isActive(Policy.restoreBundleToPolicy(options));
            } catch (RuntimeException e) {
                LogUtils.error("PolicyService", e, "Exception thrown during call to SecurityPolicy#isActiveEx", new Object[0]);
                throw e;
            }
            return isActive;
        }

        public void setAccountHoldFlag(long accountId, boolean newState) {
            // Here the permission check and the flag update run outside any log-and-rethrow
            // wrapper, so their exceptions propagate without being logged.
            HwUtils.checkAidlPermission(PolicyService.this.mContext.getPackageManager(), "PolicyService.setAccountHoldFlag()");
            SecurityPolicy.setAccountHoldFlag(PolicyService.this.mContext, accountId, newState);
        }

        public void remoteWipe() {
            try {
                // Wiping goes through its own permission check, separate from the one the other
                // calls use.
                HwUtils.checkAidlPermissionForWipeData(PolicyService.this.mContext.getPackageManager(), "PolicyService.remoteWipe()");
                PolicyService.this.mSecurityPolicy.remoteWipe();
            } catch (RuntimeException e) {
                LogUtils.error("PolicyService", e, "Exception thrown during call to SecurityPolicy#remoteWipe", new Object[0]);
                throw e;
            }
        }

        public void setAccountPolicy(long accountId, Policy policy, String password) {
            try {
                HwUtils.checkAidlPermission(PolicyService.this.mContext.getPackageManager(), "PolicyService.setAccountPolicy()");
                PolicyService.this.mSecurityPolicy.setAccountPolicy(accountId, policy, password, true);
            } catch (RuntimeException e) {
                LogUtils.error("PolicyService", e, "Exception thrown from call to SecurityPolicy#setAccountPolicy", new Object[0]);
                throw e;
            }
        }

        public void setAccountPolicyEx(long accountId, String password, Bundle policyBundle) {
            try {
                HwUtils.checkAidlPermission(PolicyService.this.mContext.getPackageManager(), "PolicyService.setAccountPolicyEx()");
                // The restored Policy then takes exactly the same SecurityPolicy.setAccountPolicy
                // call as setAccountPolicy.
                PolicyService.this.mSecurityPolicy.setAccountPolicy(accountId, Policy.restoreBundleToPolicy(policyBundle), password, true);
            } catch (RuntimeException e) {
                LogUtils.error("PolicyService", e, "Exception thrown from call to SecurityPolicy#setAccountPolicyEx", new Object[0]);
                throw e;
            }
        }

        // Reports whether this app's device admin may disable the camera. When the camera is
        // already disabled by this admin it answers true at once, which also keeps the probe below
        // from re-enabling it.
        public boolean canDisableCamera() {
            HwUtils.checkAidlPermission(PolicyService.this.mContext.getPackageManager(), "PolicyService.canDisableCamera()");
            DevicePolicyManager dpm = (DevicePolicyManager) PolicyService.this.mContext.getSystemService("device_policy");
            ComponentName admin = new ComponentName(PolicyService.this.mContext, SecurityPolicy.PolicyAdmin.class);
            if (dpm.getCameraDisabled(admin)) {
                return true;
            }
            try {
                // Probes by disabling and then immediately re-enabling the camera. A
                // SecurityException from the device policy manager means the admin lacks that
                // power and yields false, while success leaves the camera enabled, as it was
                // found.
                dpm.setCameraDisabled(admin, true);
                dpm.setCameraDisabled(admin, false);
                return true;
            } catch (SecurityException e) {
                LogUtils.warn("PolicyService", "SecurityException checking camera disabling.", new Object[0]);
                return false;
            }
        }
    };
    /**
     * Both fields stay null until onBind runs, and mContext is simply the service itself.
     */
    private Context mContext;
    private SecurityPolicy mSecurityPolicy;

    public IBinder onBind(Intent intent) {
        LogUtils.info("PolicyService", "onBind->action is " + LogUtils.getActionFromIntent(intent), new Object[0]);
        // These assignments must happen before the binder is returned, because every stub method
        // reads mContext and most also read mSecurityPolicy.
        this.mContext = this;
        this.mSecurityPolicy = SecurityPolicy.getInstance(this);
        return this.mBinder;
    }

    public void onCreate() {
        LogUtils.debug("PolicyService", "onCreate", new Object[0]);
        super.onCreate();
    }

    /**
     * Only logs, then defers to the default unbind result.
     */
    public boolean onUnbind(Intent intent) {
        LogUtils.debug("PolicyService", "onUnbind->action is " + LogUtils.getActionFromIntent(intent), new Object[0]);
        return super.onUnbind(intent);
    }

    public void onDestroy() {
        LogUtils.debug("PolicyService", "onDestroy", new Object[0]);
        super.onDestroy();
    }
}
