/*
 * Forwards device policy change broadcasts to the singleton EmailMDMBroadcastService by wrapping
 * the received intent in a new intent; every other action, and a null context or intent, is
 * ignored.
 */
package com.huawei.emailmdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.baseutils.LogUtils;

public class EmailMDMBroadcastReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        if(null == context || null == intent){
            LogUtils.warn("HwEmailMDM->EmailMDMBroadcastReceiver->", "onReceive->context or intent is null");
            return;
        }
        LogUtils.debug("HwEmailMDM->EmailMDMBroadcastReceiver->", "onReceive->action:" + intent.getAction());
        if ("com.huawei.devicepolicy.action.POLICY_CHANGED".equals(intent.getAction())) {
            Intent mdmintent = new Intent(context, EmailMDMBroadcastService.class);
            // The service reads the original intent back from this same extra key, so both sides
            // must use it.
            mdmintent.putExtra("android.intent.extra.INTENT", intent);
            EmailMDMBroadcastService.getInstance().sendIntent(mdmintent);
        } else {
            return;
        }
    }
}
