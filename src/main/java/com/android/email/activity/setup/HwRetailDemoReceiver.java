/*
 * Ends the app's own process when a preset-database device receives the recovery status broadcast
 * and DemoUtil reports that a restore is needed. In every other case it only logs.
 */
package com.android.email.activity.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.android.baseutils.LogUtils;
import com.huawei.email.utils.DemoUtil;

public class HwRetailDemoReceiver extends BroadcastReceiver {

    private static final String TAG = "HwRetailDemoReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is checked first because the log line below reads its action.
        if (null == intent) {
            return;
        }
        LogUtils.info(TAG, "onReceive->action is " + LogUtils.getActionFromIntent(intent));
        if (null == context) {
            return;
        }
        if (DemoUtil.isPresetDBDevice()
                && "com.huawei.retail.assistant.RECOVERY_STATUS_CHANGED".equals(intent.getAction())) {
            LogUtils.info(TAG, "onReceive->get restore broadcast");
            if (DemoUtil.needRestore(context)) {
                LogUtils.info(TAG, "onReceive->get restore broadcast and kill self");
                // This kills only the process running this receiver, taken from its own process
                // id.
                Process.killProcess(Process.myPid());
            } else {
                LogUtils.info(TAG, "onReceive->get restore broadcast but no need restore");
            }
        }
    }

}
