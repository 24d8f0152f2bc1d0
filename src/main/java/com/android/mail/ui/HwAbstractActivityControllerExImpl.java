/*
 * Starts a background refresh of the account URI only when the draft-sync switch is on, the folder
 * is a draft folder and the network is reachable.
 */
package com.android.mail.ui;

import android.content.Context;
import android.net.Uri;

import com.android.mail.providers.Folder;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

public class HwAbstractActivityControllerExImpl extends HwAbstractActivityControllerEx {
    @Override
    public void triggerDraftSync(Context context, Folder folder,Uri accountUri,
            AsyncRefreshTask asyncRefreshTask) {
        if (!HwUtility.isEnableSyncDraft() || !folder.isDraft()) {
            return;
        }
        if (!HwUtils.isNetworkInfoAccessable(context)) {
            // If network is unreachable, ignore trigger draft sync.
            return;
        }
        // An earlier task passed in is cancelled, interrupting it if running, before a fresh task
        // is executed; the new task is not handed back to the caller.
        if (null != asyncRefreshTask) {
            asyncRefreshTask.cancel(true);
        }
        new AsyncRefreshTask(context, accountUri).execute();
    }
}
