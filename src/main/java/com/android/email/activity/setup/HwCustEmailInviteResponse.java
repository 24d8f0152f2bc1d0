/*
 * Default meeting-invite handling. No custom action is recognized, no toast is shown, clicks are
 * ignored, and a response is forwarded unchanged through sendMeetingResponse when a service proxy
 * is present. Subclasses override these hooks.
 */
package com.android.email.activity.setup;

import android.content.ContentValues;
import android.content.Context;
import android.os.RemoteException;

import com.android.emailcommon.service.EmailServiceProxy;
import com.android.mail.browse.MessageInviteView;

/**
 * Default handling of meeting invite responses
 */
public class HwCustEmailInviteResponse {
    public HwCustEmailInviteResponse(Context context) {
    }

    public boolean isEqualMeetingAction(String action) {
        return false;
    }

    public void showToastTip(int response) {
        return;
    }

    public void sendEditedMeetingResponseIfEdited(Context context, ContentValues messageToUpdate, long messageId,
            int response, EmailServiceProxy svc) throws RemoteException {
        // With a null proxy nothing is sent and nothing is reported. The message values are never
        // read here.
        if (svc != null) {
            svc.sendMeetingResponse(messageId, response);
        }
    }

    public boolean isCustEnable() {
        return false;
    }

    public void onClickId(int id, long messageId, MessageInviteView messageInviteView) {
        return;
    }
}
