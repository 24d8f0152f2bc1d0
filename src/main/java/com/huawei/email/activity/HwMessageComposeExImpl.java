/*
 * Extends the compose hooks so that reopening an unread draft for editing marks it read and saves
 * it. This happens only when draft sync is enabled.
 */
package com.huawei.email.activity;

import android.app.Activity;
import android.content.Intent;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.email.utils.ComposeUtil;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.mail.compose.EditableWebView;

public class HwMessageComposeExImpl extends HwMessageComposeEx {
    private static final String TAG = "HwMessageComposeExImpl";

    @Override
    public void initHtmlContentView(EditableWebView mEditableWebView) {
        if (HwUtility.isEnableSyncDraft()) {
        }
    }

    @Override
    public void markDraftRead(Activity activity,EmailContent.Message message) {
        // Does nothing unless draft sync is on and both the activity and the message exist.
        if (HwUtility.isEnableSyncDraft() && activity != null  && message != null){
            Intent intent = activity.getIntent();
            if (intent == null) {
                LogUtils.warn(TAG, "intent is null");
                return;
            }
            // Only the EDIT_DRAFT action on an unread message qualifies; the flag is set before
            // ComposeUtil.callUpdateDraft, so the saved draft carries it, and a draft that is
            // already read is not saved again.
            if ("com.android.email.intent.action.EDIT_DRAFT".equals(intent.getAction()) && !message.mFlagRead) {
                message.mFlagRead = true;
                ComposeUtil.callUpdateDraft(activity, message);
            }
        }
    }

}
