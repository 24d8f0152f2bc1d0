/*
 * Relays the system app-lock broadcast to the email package's form ability. onReceive reacts only
 * to the lock-change action, and only when the form preferences ask for a refresh. It then reads
 * the current lock state and passes it to notifyFaFormChange, which builds an explicit intent
 * carrying that state and starts the ability.
 */
package com.huawei.email.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.android.baseutils.LogUtils;
import com.android.mail.widget.WidgetService;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.preferences.FaFormPreferences;
import com.huawei.ohos.localability.AbilityUtils;

public class AppLockChangeReceiver extends BroadcastReceiver {
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.debug("AppLockChangeReceiver", "AppLockChangeReceiver onReceiver");
        if ("com.huawei.systemmanager.LOCKCHANGE".equals(intent.getAction())) {
            // Must be stored before notifyFaFormChange runs, because that method starts the
            // ability with this field rather than with a parameter.
            mContext = context;
            if (!FaFormPreferences.get(mContext).isNeedRefresh()) {
                return;
            }
            notifyFaFormChange(WidgetService.isAppLocked(context));
        }
    }

    /**
     * Notify this change to FaForm.
     *
     * @param appLockStatus whether app is in lock(true) or unlock(false) status.
     */
    private void notifyFaFormChange(boolean appLockStatus) {
        Intent intent = new Intent();
        ComponentName component = new ComponentName(
                HwUtils.getEmailPackageName(), "com.huawei.email.FormMainServiceAbility");
        intent.setComponent(component);
        intent.setAction("com.huawei.systemmanager.LOCKCHANGE");
        intent.putExtra("app_lock_status", appLockStatus);
        try {
            // Permission, state and argument failures are logged and swallowed, so onReceive never
            // throws because of them.
            AbilityUtils.startAbility(mContext, intent);
        } catch (SecurityException | IllegalStateException | IllegalArgumentException e) {
            LogUtils.error("AppLockChangeReceiver", "notifyFaFormChange -> exception " + e);
        }
    }
}
