/*
 * Default hooks for the invite view. Every void method does nothing, the constructor ignores its
 * context, and isCustEnable returns false, which HwCustMessageInviteViewImpl overrides to true.
 */
package com.android.mail.browse;

import android.content.Context;
import android.net.Uri;

import com.android.mail.providers.Message;
import com.android.mail.ui.ActivityController;

public class HwCustMessageInviteView {
    public void showDeleteDialog() {
    }

    public boolean isCustEnable() {
        return false;
    }

    public HwCustMessageInviteView(Context context) {
    }

    public void onClickId(int id, Uri messageUri, MessageInviteView inviteView, ActivityController controller) {
    }

    public void onClickInviteResponse(int id, MessageInviteView messageInviteView, Message message) {
    }

    public void inflateViewExtend(MessageInviteView messageInviteView) {
    }

    public void initViewExtend(Message message) {
    }
}
